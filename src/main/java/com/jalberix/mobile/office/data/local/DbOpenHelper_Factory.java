/*
 * Supplies DbOpenHelper objects for Dagger. get() builds a new helper from the current value of
 * the Context provider, passes it to the members injector, and returns that same instance once its
 * fields are filled. Each call makes a new helper unless scoping around this factory caches it.
 */
package com.jalberix.mobile.office.data.local;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import android.content.Context;

import javax.inject.Provider;

public final class DbOpenHelper_Factory implements Factory<DbOpenHelper> {
  private final MembersInjector<DbOpenHelper> dbOpenHelperMembersInjector;

  private final Provider<Context> contextProvider;

  public DbOpenHelper_Factory(
      MembersInjector<DbOpenHelper> dbOpenHelperMembersInjector,
      Provider<Context> contextProvider) { 
    // These are Java asserts, so the null checks run only when assertions are enabled.
    assert dbOpenHelperMembersInjector != null;
    this.dbOpenHelperMembersInjector = dbOpenHelperMembersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public DbOpenHelper get() {  
    return MembersInjectors.injectMembers(
        dbOpenHelperMembersInjector, new DbOpenHelper(contextProvider.get()));
  }

  public static Factory<DbOpenHelper> create(
      MembersInjector<DbOpenHelper> dbOpenHelperMembersInjector,
      Provider<Context> contextProvider) {  
    return new DbOpenHelper_Factory(dbOpenHelperMembersInjector, contextProvider);
  }
}
