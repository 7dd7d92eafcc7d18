/*
 * Names the services the app-wide component can inject, and the two shared objects, DataManager
 * and the event bus, that other components read from it.
 */
package com.jalberix.mobile.office.di.component;

import com.jalberix.mobile.office.data.BgSyncService;
import com.jalberix.mobile.office.data.ConnectivityService;
import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.data.SyncService;
import com.jalberix.mobile.office.util.RxBus;

public interface AppComponent {
    void inject(BgSyncService service);

    void inject(ConnectivityService service);

    void inject(SyncService service);

    DataManager dataManager();

    RxBus eventBus();
}
