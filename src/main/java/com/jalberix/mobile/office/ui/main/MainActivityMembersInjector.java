/*
 * Fills the presenter and adapter fields of a MainActivity from two providers held since
 * construction. create only wraps the constructor, and injectMembers draws one fresh instance from
 * each provider on every call.
 */
package com.jalberix.mobile.office.ui.main;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {
  private final Provider<MainPresenter> presenterProvider;

  private final Provider<MessagesAdapter> adapterProvider;

  public MainActivityMembersInjector(
      Provider<MainPresenter> presenterProvider, Provider<MessagesAdapter> adapterProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later at get().
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert adapterProvider != null;
    this.adapterProvider = adapterProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<MainPresenter> presenterProvider, Provider<MessagesAdapter> adapterProvider) {
    return new MainActivityMembersInjector(presenterProvider, adapterProvider);
  }


  @Override
  public void injectMembers(MainActivity target) {
    // A null target fails at once with a NullPointerException, before either provider is asked for
    // an instance.
    if (target == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    target.presenter = presenterProvider.get();
    target.adapter = adapterProvider.get();
  }
}
