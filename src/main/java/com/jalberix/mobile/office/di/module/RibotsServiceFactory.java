/*
 * Wraps AppModule.provideRibotsService as a Factory<RibotsService>, so each get goes through the
 * module method again, and a null result raises a NullPointerException with a fixed message.
 */
package com.jalberix.mobile.office.di.module;

import com.jalberix.mobile.office.data.remote.RibotsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RibotsServiceFactory implements Factory<RibotsService> {
  private final AppModule appModule;

  public RibotsServiceFactory(AppModule appModule) {  assert appModule != null;
    this.appModule = appModule;
  }

  @Override public RibotsService get() {  return Preconditions.checkNotNull(
        appModule.provideRibotsService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RibotsService> create(AppModule appModule) {  return new RibotsServiceFactory(appModule);
  }
}
