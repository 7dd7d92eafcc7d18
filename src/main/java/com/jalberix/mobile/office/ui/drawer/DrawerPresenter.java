/*
 * Sits between DrawerView and DataManager. attachView pushes the driver name. loadSettings, when a
 * view is attached, pushes the stored image quality, night mode, SMS mode and save-to-gallery flag
 * in that order. The save methods each write one value back. logout starts the remote logout, then
 * at once clears local authorization and opens the login screen.
 */
package com.jalberix.mobile.office.ui.drawer;

import com.google.gson.JsonElement;
import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.ui.mvp.MvpPresenter;
import com.jalberix.mobile.office.util.RxUtils;

import rx.Subscriber;
import rx.Subscription;

public class DrawerPresenter extends MvpPresenter<DrawerView> {

    private final DataManager dataManager;

    public DrawerPresenter(DataManager dataManager) {

        this.dataManager = dataManager;
    }

    @Override
    public void attachView(DrawerView view) {
        super.attachView(view);
        // Runs right after super.attachView, so getView() is the view just passed in.
        getView().setDriverName(dataManager.getDriverName());
    }

    public String getDriverImageUrl(int size) {
        return dataManager.getDriverImageUrl(size);
    }

    private Subscription logoutSubscription;
    void logout() {
        // The logout result is not used; every callback only unsubscribes.
        logoutSubscription = dataManager.logout()
                .compose(RxUtils.applySchedulers())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        RxUtils.unsubscribe(logoutSubscription);
                    }

                    @Override
                    public void onError(Throwable e) {
                        RxUtils.unsubscribe(logoutSubscription);
                    }

                    @Override
                    public void onNext(Object o) {
                        onLogoutResult((JsonElement) o);
                    }

                    public void onLogoutResult(JsonElement logoutResult){
                        RxUtils.unsubscribe(logoutSubscription);
                    }
                });

        // The phone number is read before clearAuthorizationData and handed to openLogin; none of
        // this waits for the logout request to finish.
        String phoneNumber = dataManager.getLoginData().first;
        dataManager.clearAuthorizationData();

        if (isViewAttached()) {
            getView().openLogin(phoneNumber);
        }
    }

    void loadSettings() {
        // Without an attached view, nothing is read or pushed.
        if (!isViewAttached()) return;
        int quality = dataManager.getImageQuality();
        getView().selectImageQuality(quality);

        int nightModeQuality = dataManager.getNightMode();
        getView().selectNightMode(nightModeQuality);

        boolean smsMode = dataManager.getSmsMode();
        getView().setSmsMode(smsMode);

        getView().setSavePhotoToGallery(dataManager.isSavePhotoToGallery());
    }

    void saveNightMode(int nightModeQuality) {
        dataManager.storeNightMode(nightModeQuality);
    }

    void saveImageQuality(int quality) {
        dataManager.storeImageQuality(quality);
    }

    void saveSmsMode(boolean mode) {
        dataManager.storeSmsMode(mode);
    }

    void saveSavePhotoToGallery(boolean save) {
        dataManager.storeSavePhotoToGallery(save);
    }
}
