/*
 * Builds a LoginPresenter for the dependency graph. createPresenter constructs one with a
 * DataManager taken from the provider and runs the members injector on it before returning it. get
 * delegates to createPresenter, so each call yields a new presenter.
 */
package com.jalberix.mobile.office.ui.login;

import com.jalberix.mobile.office.data.DataManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import javax.inject.Provider;

public final class LoginPresenterFactory implements Factory {
  private final MembersInjector<LoginPresenter> membersInjector;
  /**
   * Queried once for each presenter created.
   */
  private final Provider<DataManager> dataManagerProvider;

  public LoginPresenterFactory(MembersInjector<LoginPresenter> membersInjector, Provider<DataManager> dataManagerProvider) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert dataManagerProvider != null;
    this.dataManagerProvider = dataManagerProvider;
  }

  public static Factory<LoginPresenter> create(MembersInjector<LoginPresenter> membersInjector, Provider<DataManager> dataManagerProvider) {       
    return new LoginPresenterFactory(membersInjector, dataManagerProvider);
  }

  public LoginPresenter createPresenter() {    
    return MembersInjectors.injectMembers(membersInjector,
    		new LoginPresenter(dataManagerProvider.get())
    );
  }

  @Override
  public Object get() {    
    // Each call builds a separate presenter, and none is cached here.
    return createPresenter();  
  }

}
