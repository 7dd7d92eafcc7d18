/*
 * Supplies a DrawerFragment with its presenter: injectMembers rejects a null fragment with a
 * NullPointerException, then writes the provider's value into the fragment's presenter field.
 */
package com.jalberix.mobile.office.ui.drawer;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class DrawerFragmentMembersInjector implements MembersInjector<DrawerFragment> {
  private final Provider<DrawerPresenter> provider;

  public DrawerFragmentMembersInjector(Provider<DrawerPresenter> provider) {  
    assert provider != null;
    this.provider = provider;
  }

  public static MembersInjector<DrawerFragment> create(Provider<DrawerPresenter> provider) {       
    return new DrawerFragmentMembersInjector(provider);
  }

  @Override
  public void injectMembers(DrawerFragment instance) {  
    if (instance == null) {  
      throw new NullPointerException("Cannot inject members into a null reference");  
    }
    // The provider is asked again on each call, so whether fragments share one presenter depends
    // on that provider's scope.
    instance.presenter = provider.get();  
  }  

}
