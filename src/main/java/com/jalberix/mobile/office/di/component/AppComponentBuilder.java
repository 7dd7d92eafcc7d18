/*
 * Builds the app-wide object graph from an AppModule. The constructor chains providers from the
 * context through the database, the preferences and the two remote services into DataManager.
 * Shared objects are wrapped in DoubleCheck, so each is created on its first get and reused after
 * that. The three services are filled through members injectors bound to that same DataManager
 * provider, and dataManager() and eventBus() hand out the cached instances.
 */
package com.jalberix.mobile.office.di.component;

import android.content.Context;

import com.jalberix.mobile.office.data.BgSyncService;
import com.jalberix.mobile.office.data.BgSyncService_MembersInjector;
import com.jalberix.mobile.office.data.ConnectivityService;
import com.jalberix.mobile.office.data.ConnectivityService_MembersInjector;
import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.data.DataManager_Factory;
import com.jalberix.mobile.office.data.SyncService;
import com.jalberix.mobile.office.data.SyncService_MembersInjector;
import com.jalberix.mobile.office.data.local.DatabaseHelper;
import com.jalberix.mobile.office.data.local.DbOpenHelper;
import com.jalberix.mobile.office.data.local.DbOpenHelper_Factory;
import com.jalberix.mobile.office.data.local.PreferencesHelper;
import com.jalberix.mobile.office.di.module.AppModule;
import com.jalberix.mobile.office.di.module.ContextFactory;
import com.jalberix.mobile.office.di.module.RibotsServiceFactory;
import com.jalberix.mobile.office.di.module.WialonServiceFactory;
import com.jalberix.mobile.office.util.RxBus;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import javax.inject.Provider;

/**
 * The app component, written by hand as dagger would generate it: one DataManager, DatabaseHelper,
 * PreferencesHelper and event bus for the whole app.
 */
public final class AppComponentBuilder implements AppComponent {
  private final Provider<DataManager> dataManagerProvider;

  private final Provider<RxBus> eventBusProvider;

  private final MembersInjector<BgSyncService> bgSyncServiceMembersInjector;

  private final MembersInjector<ConnectivityService> connectivityServiceMembersInjector;

  private final MembersInjector<SyncService> syncServiceMembersInjector;

  private AppComponentBuilder(Builder builder) {
    // The DbOpenHelper provider is not cached itself, but here it is called only from the cached
    // DatabaseHelper factory below, so one open helper is made.
    final Provider<Context> contextProvider = ContextFactory.create(builder.appModule);
    final Provider<DbOpenHelper> dbOpenHelperProvider =
        DbOpenHelper_Factory.create(MembersInjectors.<DbOpenHelper>noOp(), contextProvider);
    // With DoubleCheck, the first get builds the object and later gets return it, with locking so
    // two threads cannot build two.
    Provider<PreferencesHelper> preferencesHelperProvider = DoubleCheck.provider(
        new Factory<PreferencesHelper>() {
          @Override
          public PreferencesHelper get() {
            return new PreferencesHelper(contextProvider.get());
          }
        });
    Provider<DatabaseHelper> databaseHelperProvider = DoubleCheck.provider(
        new Factory<DatabaseHelper>() {
          @Override
          public DatabaseHelper get() {
            return new DatabaseHelper(dbOpenHelperProvider.get());
          }
        });
    // Because the DataManager provider is cached, every injector below and every dataManager()
    // call share the first DataManager built.
    this.dataManagerProvider = DoubleCheck.provider(DataManager_Factory.create(
        WialonServiceFactory.create(builder.appModule),
        RibotsServiceFactory.create(builder.appModule),
        preferencesHelperProvider,
        databaseHelperProvider));
    // One RxBus serves every caller, so events posted by one part reach subscribers that got the
    // bus elsewhere.
    this.eventBusProvider = DoubleCheck.provider(
        new Factory<RxBus>() {
          @Override
          public RxBus get() {
            return new RxBus();
          }
        });
    // The injectors take the cached provider, so the services hold the same DataManager that
    // dataManager() returns.
    this.bgSyncServiceMembersInjector = BgSyncService_MembersInjector.create(dataManagerProvider);
    this.connectivityServiceMembersInjector = ConnectivityService_MembersInjector.create(dataManagerProvider);
    this.syncServiceMembersInjector = SyncService_MembersInjector.create(dataManagerProvider);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(BgSyncService service) {
    bgSyncServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(ConnectivityService service) {
    connectivityServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(SyncService service) {
    syncServiceMembersInjector.injectMembers(service);
  }

  @Override
  public DataManager dataManager() {
    return dataManagerProvider.get();
  }

  @Override
  public RxBus eventBus() {
    return eventBusProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // Null is rejected at once; build then only needs to catch a setter that was never called.
      this.appModule = dagger.internal.Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Without an AppModule there is no context or remote services to build from, so build
      // refuses with IllegalStateException.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new AppComponentBuilder(this);
    }
  }
}
