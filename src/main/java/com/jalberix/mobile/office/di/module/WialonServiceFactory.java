/*
 * Wraps AppModule.provideWialonService as a Factory<WialonService>, so each get goes through the
 * module method again, and a null result raises a NullPointerException with a fixed message.
 */
package com.jalberix.mobile.office.di.module;

import com.jalberix.mobile.office.data.remote.WialonService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WialonServiceFactory implements Factory<WialonService> {
  private final AppModule appModule;

  public WialonServiceFactory(AppModule appModule) {  assert appModule != null;
    this.appModule = appModule;
  }

  @Override public WialonService get() {  return Preconditions.checkNotNull(
        appModule.provideWialonService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WialonService> create(AppModule appModule) {  return new WialonServiceFactory(appModule);
  }
}
