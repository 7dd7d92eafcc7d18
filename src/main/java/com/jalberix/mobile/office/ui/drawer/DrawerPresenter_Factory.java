package com.jalberix.mobile.office.ui.drawer;

import com.jalberix.mobile.office.data.DataManager;

/**
 * Each get() builds a new DrawerPresenter with the current DataManager and returns it through
 * a.a.b_2.a together with presenterProvider.
 */
public final class DrawerPresenter_Factory implements a.a.a_2<DrawerPresenter> {
  private final a.a_2<DrawerPresenter> presenterProvider;

  private final javax.a.a_2<DataManager> dataManagerProvider;

  public DrawerPresenter_Factory(a.a_2<DrawerPresenter> presenterProvider, javax.a.a_2<DataManager> dataManagerProvider) {  
    // Asserts only run when assertions are enabled. Otherwise a null provider fails later, in
    // get() or in a.a.b_2.a.
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;  
    assert dataManagerProvider != null;
    this.dataManagerProvider = dataManagerProvider;
  }

  @Override
  public DrawerPresenter get() {  
    return a.a.b_2.a(presenterProvider, new DrawerPresenter(dataManagerProvider.get()));
  }

  public static a.a.a_2<DrawerPresenter> create(a.a_2<DrawerPresenter> presenterProvider, javax.a.a_2<DataManager> dataManagerProvider) {  
    return new DrawerPresenter_Factory(presenterProvider, dataManagerProvider);
  }
}
