package com.jalberix.mobile.office.di.module;

import android.support.v4.a.i;

/**
 * Keeps a reference to the fragment it is constructed with; nothing here reads it.
 */
public class FragmentModule {
    private i fragment;

    public FragmentModule(i fragment) {
        this.fragment = fragment;
    }
}
