/*
 * Stores the support-library Fragment passed in; nothing in this class reads it back.
 */
package com.jalberix.mobile.office.di.module;

import android.support.v4.app.Fragment;

public class FragmentModule {
    private Fragment fragment;

    public FragmentModule(Fragment fragment) {
        this.fragment = fragment;
    }
}
