/*
 * Lists the fragment whose fields the fragment component can fill.
 */
package com.jalberix.mobile.office.di.component;

import com.jalberix.mobile.office.ui.drawer.DrawerFragment;

public interface FragmentComponent {
    void inject(DrawerFragment fragment);
}
