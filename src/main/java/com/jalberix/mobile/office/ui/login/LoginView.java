/*
 * Callbacks LoginPresenter uses to drive progress, errors and success on screen.
 */
package com.jalberix.mobile.office.ui.login;

import com.jalberix.mobile.office.ui.mvp.MvpView;

public interface LoginView extends MvpView {
    void showProgress();

    void showError(int errorCode);

    void onLoginSuccess();
}
