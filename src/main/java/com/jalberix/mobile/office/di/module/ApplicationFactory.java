/*
 * Wraps AppModule.getApplication as a Factory<Application>, calling the module on every get and
 * throwing a NullPointerException with a fixed message if it returns null.
 */
package com.jalberix.mobile.office.di.module;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationFactory implements Factory<Application> {
  private final AppModule appModule;

  public ApplicationFactory(AppModule appModule) {  assert appModule != null;
    this.appModule = appModule;
  }

  @Override public Application get() {  return Preconditions.checkNotNull(
        appModule.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(AppModule appModule) {  return new ApplicationFactory(appModule);
  }
}
