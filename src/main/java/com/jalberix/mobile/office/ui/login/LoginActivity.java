/*
 * Login screen that collects a phone number and code, hands them to LoginPresenter and reacts to
 * the presenter through the LoginView callbacks. onCreate injects the presenter, binds the views
 * and then attaches itself, so the presenter may call showProgress or start a token login straight
 * away; onDestroy detaches it again. showProgress locks the inputs, showError shows a message
 * dialog and unlocks them, and onLoginSuccess opens MainActivity and closes this screen. A layout
 * listener hides the logo when the content area becomes short.
 */
package com.jalberix.mobile.office.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.mobile.office.ui.mvp.MvpActivity;
import com.jalberix.mobile.office.ui.support.DialogUtils;
import com.jalberix.wiachat.R;

import java.util.Locale;

public class LoginActivity extends MvpActivity implements LoginView {

        /**
         * Filled by LoginActivityMembersInjector when onCreate runs the component's inject call,
         * and null before that.
         */
        LoginPresenter presenter;

        @BindView(R.id.phoneEditText)
        EditText mPhone;
        @BindView(R.id.codeEditText)
        EditText mCode;
        @BindView(R.id.loginButton)
        Button mLogin;
        @BindView(R.id.progress)
        View mProgress;
        @BindView(R.id.contentContainer)
        View mContentContainer;
        @BindView(R.id.logoImage)
        View mLogoImage;

        /**
         * The error dialog on screen, if any, kept so the next error or a successful login can
         * cancel it first.
         */
        private Dialog dialog;

        View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                int oldTop, int oldRight, int oldBottom) {
                        // Process layout changes only if the view really was resized.
                        if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
                                // Show the logo only if the view's height in DP is above the threshold value.
                                float height = ((bottom - top) / v.getResources().getDisplayMetrics().density);
                                // For example, a container 1260 px tall at density 3.0 is exactly
                                // 420 dp and hides the logo, while 1263 px gives 421 dp and shows
                                // it.
                                boolean tall = (height > 420.0f);
                                mLogoImage.setVisibility(tall ? View.VISIBLE : View.GONE);
                        }
                }
        };

        @Override
        protected void onCreate(Bundle savedState) {
                super.onCreate(savedState);
                // Injection must come before attachView below, which dereferences presenter.
                getComponent().inject(this);
                setContentView(R.layout.activity_login);
                // Binding has to follow setContentView, because the views are looked up in the
                // inflated layout.
                ButterKnife.bind(this);
                mContentContainer.addOnLayoutChangeListener(layoutChangeListener);
                mLogin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // If either field is empty, no request is made, and code -2 makes
                                // showError prompt for the authorization data.
                                if (!mPhone.getText().toString().isEmpty() && !mCode.getText().toString().isEmpty()) {
                                        presenter.login(mPhone.getText().toString(), mCode.getText().toString(),
                                                        getString(R.string.app_name));
                                } else {
                                        showError(-2);
                                }
                        }
                });
                // Attaching may call showProgress or start a token login at once, so the views
                // must already be bound.
                presenter.attachView(this);
                // A phone number passed in the launching intent fills the phone field after the
                // presenter is attached.
                if (getIntent().getStringExtra("extra_phone_number_key") != null) {
                        mPhone.setText(getIntent().getStringExtra("extra_phone_number_key"));
                }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                presenter.detachView();
        }

        @Override
        public void showProgress() {
                mProgress.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift while the progress indicator shows.
                mLogin.setVisibility(View.INVISIBLE);
                mCode.setEnabled(false);
                mPhone.setEnabled(false);
        }

        @Override
        public void showError(int errorCode) {
                dismissDialog();
                String errorMessage;

                // Codes -1 and -2 come from this app: -1 from the presenter's onError and -2 from
                // the empty-field check. Other values are the response's error field, with 4 and 8
                // sharing one message and any unlisted code getting the unknown-error text.
                switch (errorCode) {
                case -1:
                        errorMessage = getString(R.string.login_error_no_connection);
                        break;
                case 4:
                case 8:
                        errorMessage = getString(R.string.login_error_invalid_credentials);
                        break;
                case 7:
                        errorMessage = getString(R.string.login_error_access_denied);
                        break;
                case -2:
                        errorMessage = getString(R.string.enter_authorization_data);
                        break;
                default:
                        errorMessage = getString(R.string.login_error_unknown);
                }

                dialog = DialogUtils.createMessageDialog(this, getString(R.string.app_name), errorMessage);
                dialog.show();

                // The inputs are unlocked only if progress was showing, so the empty-field case,
                // which locked nothing, skips this.
                if (mProgress.getVisibility() == View.VISIBLE) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mLogin.setVisibility(View.VISIBLE);
                        mCode.setEnabled(true);
                        mPhone.setEnabled(true);
                }

                // Saved credentials, when the presenter has any, replace whatever the user typed.
                Pair<String, String> credentials = presenter.getSavedCredentials();
                if (credentials != null) {
                        mPhone.setText(credentials.first);
                        mCode.setText(credentials.second);
                }
        }

        @Override
        public void onLoginSuccess() {
                dismissDialog();
                // finish removes the login screen, so pressing Back in MainActivity does not
                // return here.
                startActivity(new Intent(this, MainActivity.class));
                finish();
        }

        private void dismissDialog() {
                if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                }
        }

        @OnClick(R.id.helpButton)
        void onHelpButtonClick() {
                // Only a Russian locale gets the Russian help page; every other language gets the
                // English one.
                final String language = Locale.getDefault().getLanguage();
                startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(String.format("http://apps.docs.example/docs/%s/chat.html",
                                                                language.equals("ru") ? "ru" : "en"))));
        }
}
