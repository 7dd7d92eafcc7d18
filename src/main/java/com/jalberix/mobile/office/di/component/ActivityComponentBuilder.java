/*
 * Fills the injected fields of LoginActivity and MainActivity through members injectors built once
 * in the constructor. Their presenter factories ask the app component for DataManager on each
 * request. MainActivity also gets a fresh MessagesAdapter each time. Builder needs both of its
 * inputs set before build.
 */
package com.jalberix.mobile.office.di.component;

import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.di.module.ActivityModule;
import com.jalberix.mobile.office.ui.login.LoginActivity;
import com.jalberix.mobile.office.ui.login.LoginActivityMembersInjector;
import com.jalberix.mobile.office.ui.login.LoginPresenter;
import com.jalberix.mobile.office.ui.login.LoginPresenterFactory;
import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.mobile.office.ui.main.MainActivityMembersInjector;
import com.jalberix.mobile.office.ui.main.MainPresenter;
import com.jalberix.mobile.office.ui.main.MainPresenter_Factory;
import com.jalberix.mobile.office.ui.main.MessagesAdapter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The activity component, written by hand as dagger would generate it; each injection gets a new
 * presenter over the app's one DataManager.
 */
public final class ActivityComponentBuilder implements ActivityComponent {
  private final MembersInjector<LoginActivity> loginActivityMembersInjector;

  private final MembersInjector<MainActivity> mainActivityMembersInjector;

  private ActivityComponentBuilder(final Builder builder) {
    // Asks the app component for dataManager() on every get instead of keeping one; a null result
    // fails at once with this message and never reaches a presenter.
    Provider<DataManager> dataManagerProvider = new Factory<DataManager>() {
      @Override
      public DataManager get() {
        return Preconditions.checkNotNull(builder.appComponent.dataManager(),
            "Cannot return null from a non-@Nullable component method");
      }
    };
    // The presenter injector is noOp, so a presenter gets only its constructor argument.
    this.loginActivityMembersInjector = LoginActivityMembersInjector.create(
        LoginPresenterFactory.create(MembersInjectors.<LoginPresenter>noOp(), dataManagerProvider));
    this.mainActivityMembersInjector = MainActivityMembersInjector.create(
        MainPresenter_Factory.create(MembersInjectors.<MainPresenter>noOp(), dataManagerProvider),
        new Factory<MessagesAdapter>() {
          @Override
          public MessagesAdapter get() {
            return new MessagesAdapter();
          }
        });
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(LoginActivity activity) {
    loginActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MainActivity activity) {
    mainActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private ActivityModule activityModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder activityModule(ActivityModule activityModule) {
      // Null is rejected here, so build only has to check for a setter that was never called.
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    /**
     * Throws IllegalStateException naming the first missing input, with ActivityModule checked
     * before AppComponent.
     */
    public ActivityComponent build() {
      if (activityModule == null) {
        throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      // The component keeps this builder, and its DataManager factory reads builder.appComponent
      // on each get, so calling appComponent on the builder after build changes what later
      // injections use.
      return new ActivityComponentBuilder(this);
    }
  }
}
