/*
 * Fills a DrawerFragment's injected fields through a members injector made once in the
 * constructor. Its presenter factory takes DataManager from the app component. The Builder needs a
 * FragmentModule and an AppComponent before build, and the component keeps reading the app
 * component through that builder afterwards.
 */
package com.jalberix.mobile.office.di.component;

import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.di.module.FragmentModule;
import com.jalberix.mobile.office.ui.drawer.DrawerFragment;
import com.jalberix.mobile.office.ui.drawer.DrawerFragmentMembersInjector;
import com.jalberix.mobile.office.ui.drawer.DrawerPresenter;
import com.jalberix.mobile.office.ui.drawer.DrawerPresenter_Factory;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

/**
 * The fragment component, written by hand as dagger would generate it.
 */
public final class FragmentComponentBuilder implements FragmentComponent {
  private final MembersInjector<DrawerFragment> drawerFragmentMembersInjector;

  private FragmentComponentBuilder(final Builder builder) {
    // The noOp presenter injector adds nothing after construction, so the presenter gets only
    // DataManager.
    this.drawerFragmentMembersInjector = DrawerFragmentMembersInjector.create(
        DrawerPresenter_Factory.create(MembersInjectors.<DrawerPresenter>noOp(),
            new Factory<DataManager>() {
              @Override
              public DataManager get() {
                return Preconditions.checkNotNull(builder.appComponent.dataManager(),
                    "Cannot return null from a non-@Nullable component method");
              }
            }));
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(DrawerFragment fragment) {
    drawerFragmentMembersInjector.injectMembers(fragment);
  }

  public static final class Builder {
    private FragmentModule fragmentModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder fragmentModule(FragmentModule fragmentModule) {
      // Setters reject null at once, so build only checks for calls that never happened.
      this.fragmentModule = Preconditions.checkNotNull(fragmentModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    /**
     * Throws IllegalStateException naming the first missing input, with FragmentModule checked
     * before AppComponent.
     */
    public FragmentComponent build() {
      if (fragmentModule == null) {
        throw new IllegalStateException(FragmentModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new FragmentComponentBuilder(this);
    }
  }
}
