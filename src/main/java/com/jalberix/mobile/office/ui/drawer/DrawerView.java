/*
 * Callbacks that DrawerPresenter uses to push stored settings and the driver name into the drawer
 * screen, and to switch it to login.
 */
package com.jalberix.mobile.office.ui.drawer;

import com.jalberix.mobile.office.ui.mvp.MvpView;

public interface DrawerView extends MvpView{
    void setSmsMode(boolean smsMode);

    void openLogin(String phoneNumber);

    void setSavePhotoToGallery(boolean savePhotoToGallery);

    void selectImageQuality(int imageQuality);

    void setDriverName(String driverName);

    void selectNightMode(int nightModeQuality);
}
