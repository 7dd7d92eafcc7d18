/*
 * Supplies application-wide objects: the Application itself, the same object again as a Context,
 * and the two remote service clients built by their Creator factories. The factories in this
 * package call these package-private methods each time a value is requested.
 */
package com.jalberix.mobile.office.di.module;

import android.app.Application;
import android.content.Context;

import com.jalberix.mobile.office.data.remote.RibotsService;
import com.jalberix.mobile.office.data.remote.WialonService;

public class AppModule {
    protected final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    Context provideContext() {
        return application;
    }

    Application getApplication(){
        return this.application;
    }

    WialonService provideWialonService(){
        return WialonService.Creator.newWialonService();
    }

    RibotsService provideRibotsService(){
        return RibotsService.Creator.newRibotsService();
    }
}
