package com.jalberix.mobile.office.ui.drawer;

import com.jalberix.mobile.office.data.DataManager;

/**
 * Each get() builds a new DrawerPresenter with the current DataManager and returns it through
 * MembersInjectors.injectMembers together with presenterProvider.
 */
public final class DrawerPresenter_Factory implements dagger.internal.Factory<DrawerPresenter> {
  private final dagger.MembersInjector<DrawerPresenter> presenterProvider;

  private final javax.inject.Provider<DataManager> dataManagerProvider;

  public DrawerPresenter_Factory(dagger.MembersInjector<DrawerPresenter> presenterProvider, javax.inject.Provider<DataManager> dataManagerProvider) {  
    // Asserts only run when assertions are enabled. Otherwise a null provider fails later, in
    // get() or in MembersInjectors.injectMembers.
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;  
    assert dataManagerProvider != null;
    this.dataManagerProvider = dataManagerProvider;
  }

  @Override
  public DrawerPresenter get() {  
    return dagger.internal.MembersInjectors.injectMembers(presenterProvider, new DrawerPresenter(dataManagerProvider.get()));
  }

  public static dagger.internal.Factory<DrawerPresenter> create(dagger.MembersInjector<DrawerPresenter> presenterProvider, javax.inject.Provider<DataManager> dataManagerProvider) {  
    return new DrawerPresenter_Factory(presenterProvider, dataManagerProvider);
  }
}
