/*
 * Base fragment that lazily builds a FragmentComponent from a FragmentModule for itself plus the
 * application's component, and then returns the same instance on later calls.
 */
package com.jalberix.mobile.office.ui.mvp;

import android.support.v4.app.Fragment;

import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.di.component.FragmentComponent;
import com.jalberix.mobile.office.di.component.FragmentComponentBuilder;
import com.jalberix.mobile.office.di.module.FragmentModule;

public class MvpFragment extends Fragment {
    private FragmentComponent component;

    /**
     * Builds the fragment component on first use and caches it.
     */
    public FragmentComponent getComponent() {
        // The build uses getActivity(), so the first call must come while the fragment is
        // attached; DrawerFragment makes it in onCreateView.
        if (component == null) {

            component =
                    FragmentComponentBuilder.builder()
                            .fragmentModule(new FragmentModule(this))
                            .appComponent(OfficeApp.get(getActivity()).getComponent())
                            .build();

            return component;
        } else {
            return component;
        }
    }

}
