/*
 * Wraps AppModule.provideContext as a Factory<Context>, calling the module on every get and
 * throwing a NullPointerException with a fixed message when the result is null.
 */
package com.jalberix.mobile.office.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final AppModule appModule;

  public ContextFactory(AppModule appModule) {  assert appModule != null;
    this.appModule = appModule;
  }

  @Override public Context get() {  return Preconditions.checkNotNull(
        appModule.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(AppModule appModule) {  return new ContextFactory(appModule);
  }
}
