/*
 * Fills the BgSyncService field mDataManager with a value taken from a DataManager provider,
 * assigning the field directly from within the same package.
 */
package com.jalberix.mobile.office.data;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BgSyncService_MembersInjector implements MembersInjector<BgSyncService> {
  private final Provider<DataManager> mDataManagerProvider;

  public BgSyncService_MembersInjector(Provider<DataManager> mDataManagerProvider) {  assert mDataManagerProvider != null;
    this.mDataManagerProvider = mDataManagerProvider;
  }

  public static MembersInjector<BgSyncService> create(Provider<DataManager> mDataManagerProvider) {
      return new BgSyncService_MembersInjector(mDataManagerProvider);
  }

  @Override
  public void injectMembers(BgSyncService instance) {
    // A null target fails here, before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection calls get once; whether the instances are shared depends on the provider.
    instance.mDataManager = mDataManagerProvider.get();
  }

  /**
   * Same assignment as injectMembers but without the null check.
   */
  public static void injectMDataManager(BgSyncService instance, Provider<DataManager> mDataManagerProvider) {
    instance.mDataManager = mDataManagerProvider.get();
  }
}
