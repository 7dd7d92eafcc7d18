/*
 * Runs the login request for a LoginView and can hand a held request to a newly attached view.
 * Each request lives in a PendingRequest. The login observable feeds an AsyncSubject through
 * sourceSubscription, and a LoginSubscriber listens to that subject through resultSubscription, so
 * a later subscriber still gets the single final result. terminateAction clears the request once
 * its subscriber finishes. LoginSubscriber turns an error code of zero into onLoginSuccess and any
 * other code into showError.
 */
package com.jalberix.mobile.office.ui.login;

import android.util.Pair;

import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.data.remote.WialonService;
import com.jalberix.mobile.office.ui.mvp.MvpPresenter;
import com.jalberix.mobile.office.util.RxUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;

public class LoginPresenter extends MvpPresenter<LoginView> {

        private final DataManager dataManager;

        /**
         * Null when no login is pending; each new login replaces it, and terminateAction clears
         * it.
         */
        private RxUtils.PendingRequest<WialonService.Response> loginSubscription;

        // Releases the pending request once its result subscriber has terminated.
        private Action0 terminateAction = new Action0() {
                @Override
                public void call() {
                        if (loginSubscription != null) {
                                RxUtils.unsubscribe(loginSubscription.sourceSubscription,
                                                loginSubscription.resultSubscription);
                                loginSubscription = null;
                        }
                }
        };

        public LoginPresenter(DataManager dataManager) {
                this.dataManager = dataManager;
        }

        @Override
        public void attachView(LoginView view) {
                super.attachView(view);
                // A request still held from before gets a new result subscriber, and the
                // AsyncSubject delivers its final value even if it completed while no subscriber
                // was listening.
                if (loginSubscription != null) {
                        view.showProgress();
                        loginSubscription.resultSubscription = loginSubscription.subject.doAfterTerminate(terminateAction)
                                        .subscribe(new LoginSubscriber());
                } else {
                        // With stored authorization data and no pending request, a token login
                        // starts without any input from the user.
                        if (dataManager.hasAuthorizationData()) {
                                view.showProgress();
                                if (loginSubscription != null) {
                                        RxUtils.unsubscribe(loginSubscription.sourceSubscription,
                                                        loginSubscription.resultSubscription);
                                }
                                loginSubscription = new RxUtils.PendingRequest<WialonService.Response>();
                                loginSubscription.subject = rx.subjects.AsyncSubject.create();
                                loginSubscription.sourceSubscription = dataManager.loginToken(null)
                                                .compose(RxUtils.applySchedulers())
                                                .onErrorResumeNext(new Func1<Throwable, Observable<? extends WialonService.LoginResult>>() {
                                                        // A failed token login still opens the main screen.
                                                        @Override
                                                        public Observable<? extends WialonService.LoginResult> call(Throwable o) {
                                                                if (isViewAttached()) {
                                                                        getView().onLoginSuccess();
                                                                }
                                                                // The empty observable completes the subject with no
                                                                // value, so LoginSubscriber gets neither onNext nor
                                                                // onError, only onCompleted.
                                                                return Observable.empty();
                                                        }
                                                }).subscribe(loginSubscription.subject);
                                loginSubscription.resultSubscription = loginSubscription.subject.doAfterTerminate(terminateAction)
                                                .subscribe(new LoginSubscriber());
                        }
                }
        }

        @Override
        public void detachView() {
                super.detachView();
                RxUtils.unsubscribeRequest(loginSubscription);
        }

        public void login(String phone, String code, String appName) {
                checkViewAttached();
                getView().showProgress();
                // The earlier request is unsubscribed before it is replaced, so its result can no
                // longer reach the view.
                if (loginSubscription != null) {
                        RxUtils.unsubscribe(loginSubscription.sourceSubscription, loginSubscription.resultSubscription);
                }
                loginSubscription = new RxUtils.PendingRequest<WialonService.Response>();
                loginSubscription.subject = rx.subjects.AsyncSubject.create();
                loginSubscription.sourceSubscription = dataManager.login(phone, code, appName)
                                .compose(RxUtils.applySchedulers())
                                .subscribe(loginSubscription.subject);
                // The subscriber can attach after the source, because an AsyncSubject emits only
                // when its source completes.
                loginSubscription.resultSubscription = loginSubscription.subject.doAfterTerminate(terminateAction)
                                .subscribe(new LoginSubscriber());
        }

        /**
         * Returns null when no authorization data is stored; showError uses the pair to refill the
         * phone and code fields.
         */
        Pair<String, String> getSavedCredentials() {
                if (dataManager.hasAuthorizationData()) {
                        return dataManager.getLoginData();
                }
                return null;
        }

        private class LoginSubscriber extends Subscriber<WialonService.Response> {
                @Override
                public void onNext(WialonService.Response response) {
                        handleResponse(response);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                        timber.log.Timber.e(e, "Error performing login");
                        // Every exception maps to -1, which LoginActivity shows as the
                        // no-connection message.
                        getView().showError(-1);
                }

                void handleResponse(WialonService.Response response) {
                        // Zero means success; any other code goes on unchanged, so for example 7
                        // selects the access-denied text in LoginActivity.
                        if (response.error == 0) {
                                getView().onLoginSuccess();
                        } else {
                                getView().showError(response.error);
                        }
                }
        }
}
