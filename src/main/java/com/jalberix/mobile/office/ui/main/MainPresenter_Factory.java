/*
 * Builds MainPresenter for the activity component: get() makes one from the DataManager provider,
 * then runs the members injector on it.
 */
package com.jalberix.mobile.office.ui.main;

import com.jalberix.mobile.office.data.DataManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import javax.inject.Provider;

/**
 * Each get() builds a new MainPresenter with the current DataManager.
 */
public final class MainPresenter_Factory implements Factory<MainPresenter> {
  private final MembersInjector<MainPresenter> presenterProvider;

  private final Provider<DataManager> dataManagerProvider;

  public MainPresenter_Factory(MembersInjector<MainPresenter> presenterProvider, Provider<DataManager> dataManagerProvider) {
    // Java asserts run only when assertions are enabled; otherwise a null provider gets through
    // and fails later in get().
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert dataManagerProvider != null;
    this.dataManagerProvider = dataManagerProvider;
  }

  @Override
  public MainPresenter get() {
    // DataManager is fetched on every get, so each presenter holds whatever the provider returns
    // at that moment, and no presenter is reused.
    return MembersInjectors.injectMembers(presenterProvider, new MainPresenter(dataManagerProvider.get()));
  }

  public static Factory<MainPresenter> create(MembersInjector<MainPresenter> presenterProvider, Provider<DataManager> dataManagerProvider) {
    return new MainPresenter_Factory(presenterProvider, dataManagerProvider);
  }
}
