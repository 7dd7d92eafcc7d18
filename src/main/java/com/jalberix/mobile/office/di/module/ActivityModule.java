/*
 * Stores the Activity passed in; nothing in this class reads it back.
 */
package com.jalberix.mobile.office.di.module;

import android.app.Activity;

public class ActivityModule {
    private Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }
}
