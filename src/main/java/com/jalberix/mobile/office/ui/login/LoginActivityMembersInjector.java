/*
 * Supplies a LoginActivity with its presenter: injectMembers throws a NullPointerException for a
 * null activity and otherwise sets the presenter field from the provider.
 */
package com.jalberix.mobile.office.ui.login;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class LoginActivityMembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<LoginPresenter> provider;

  public LoginActivityMembersInjector(Provider<LoginPresenter> provider) {  
    assert provider != null;
    this.provider = provider;
  }

  public static MembersInjector<LoginActivity> create(Provider<LoginPresenter> provider) {       
    return new LoginActivityMembersInjector(provider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {  
    if (instance == null) {  
      throw new NullPointerException("Cannot inject members into a null reference");  
    }
    // A fresh provider lookup on each call, so sharing between activities depends on how the
    // provider is scoped.
    instance.presenter = provider.get();  
  }  

}
