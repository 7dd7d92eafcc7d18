/*
 * Builds DataManager objects for Dagger from four providers. The WialonService, RibotsService,
 * PreferencesHelper and DatabaseHelper providers are stored once in the constructor. Each get()
 * call takes one value from every provider and passes them to the DataManager constructor in that
 * order. get() always constructs a new DataManager, so whether callers share one depends on how
 * this factory is scoped.
 */
package com.jalberix.mobile.office.data;

import dagger.internal.Factory;

import com.jalberix.mobile.office.data.local.DatabaseHelper;
import com.jalberix.mobile.office.data.local.PreferencesHelper;
import com.jalberix.mobile.office.data.remote.RibotsService;
import com.jalberix.mobile.office.data.remote.WialonService;

import javax.inject.Provider;

public final class DataManager_Factory implements Factory<DataManager> {
  private final Provider<WialonService> wialonServiceProvider;

  private final Provider<RibotsService> ribotsServiceProvider;

  private final Provider<PreferencesHelper> preferencesHelperProvider;

  private final Provider<DatabaseHelper> databaseHelperProvider;

  public DataManager_Factory(
      Provider<WialonService> wialonServiceProvider,
      Provider<RibotsService> ribotsServiceProvider,
      Provider<PreferencesHelper> preferencesHelperProvider,
      Provider<DatabaseHelper> databaseHelperProvider) { 
    // These null checks are Java asserts, so they run only when assertions are enabled; otherwise
    // a null provider fails later, inside get().
    assert wialonServiceProvider != null;
    this.wialonServiceProvider = wialonServiceProvider;
    assert ribotsServiceProvider != null;
    this.ribotsServiceProvider = ribotsServiceProvider;
    assert preferencesHelperProvider != null;
    this.preferencesHelperProvider = preferencesHelperProvider;
    assert databaseHelperProvider != null;
    this.databaseHelperProvider = databaseHelperProvider;
  }

  @Override
  public DataManager get() {  
    // Each provider's get() runs once per call, left to right, so each DataManager gets values as
    // fresh or as shared as those providers make them.
    return new DataManager(
        wialonServiceProvider.get(), ribotsServiceProvider.get(), preferencesHelperProvider.get(), databaseHelperProvider.get());
  }

  public static Factory<DataManager> create(
      Provider<WialonService> wialonServiceProvider,
      Provider<RibotsService> ribotsServiceProvider,
      Provider<PreferencesHelper> preferencesHelperProvider,
      Provider<DatabaseHelper> databaseHelperProvider) {  
    return new DataManager_Factory(
        wialonServiceProvider, ribotsServiceProvider, preferencesHelperProvider, databaseHelperProvider);
  }
}
