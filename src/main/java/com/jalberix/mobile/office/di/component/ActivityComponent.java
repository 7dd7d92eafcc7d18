/*
 * Lists the activities whose fields the activity component can fill.
 */
package com.jalberix.mobile.office.di.component;

import com.jalberix.mobile.office.ui.login.LoginActivity;
import com.jalberix.mobile.office.ui.main.MainActivity;

public interface ActivityComponent {
    void inject(LoginActivity activity);

    void inject(MainActivity activity);
}
