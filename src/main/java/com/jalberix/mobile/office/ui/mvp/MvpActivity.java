/*
 * Base activity that lazily builds an ActivityComponent from an ActivityModule for itself plus the
 * application's component. The first getComponent call builds it, and later calls return the same
 * instance.
 */
package com.jalberix.mobile.office.ui.mvp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.di.component.ActivityComponent;
import com.jalberix.mobile.office.di.component.ActivityComponentBuilder;
import com.jalberix.mobile.office.di.module.ActivityModule;

public class MvpActivity extends AppCompatActivity {

    private ActivityComponent component;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the activity component on first use and caches it.
     */
    public ActivityComponent getComponent() {
        // The component is built on the first call only, so each activity instance keeps one
        // component.
        if (component == null) {


            component = ActivityComponentBuilder.builder()
                    .activityModule(new ActivityModule(this))
                    .appComponent(OfficeApp.get(this).getComponent())
                    .build();

            return component;
        } else {
            return component;
        }
    }

}
