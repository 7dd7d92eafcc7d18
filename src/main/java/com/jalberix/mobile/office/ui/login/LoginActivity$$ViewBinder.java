/*
 * Binds LoginActivity's views by resource id. bind looks up each required view in the source and
 * casts the edit texts and the button to their field types. The other views are stored as plain
 * views, and the help button is wired to onHelpButtonClick through a debouncing click listener.
 * The returned holder keeps the help button so that unbind can later detach that listener.
 */
package com.jalberix.mobile.office.ui.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalberix.wiachat.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The holder is made first so the help button can be stored in it as soon as it is found.
    ViewBindingHolder<T> viewBinding = createHolder(target);
    View view;
    view = finder.castView(finder.findRequiredView(source, R.id.phoneEditText, "field 'mPhone'"), R.id.phoneEditText, "field 'mPhone'");
    target.mPhone = (EditText) view;
    view = finder.castView(finder.findRequiredView(source, R.id.codeEditText, "field 'mCode'"), R.id.codeEditText, "field 'mCode'");
    target.mCode = (EditText) view;
    view = finder.castView(finder.findRequiredView(source, R.id.loginButton, "field 'mLogin'"), R.id.loginButton, "field 'mLogin'");
    target.mLogin = (Button) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = view;
    view = finder.findRequiredView(source, R.id.contentContainer, "field 'mContentContainer'");
    target.mContentContainer = view;
    view = finder.findRequiredView(source, R.id.logoImage, "field 'mLogoImage'");
    target.mLogoImage = view;
    // The description names a method rather than a field, so a missing help button is reported as
    // a missing method binding.
    view = finder.findRequiredView(source, R.id.helpButton, "method 'onHelpButtonClick'");
    viewBinding.helpButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpButtonClick();
      }
    });
    return viewBinding;
  }

  protected ViewBindingHolder<T> createHolder(T target) {
    return new ViewBindingHolder<T>(target);
  }

  /**
   * Holds the bound target and the help button view so that both references can be released
   * once unbinding is explicitly requested.
   */
  protected static class ViewBindingHolder<T extends LoginActivity> implements Unbinder {
    View helpButton;
    private T target;

    protected ViewBindingHolder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // A second unbind returns at once, because the first one cleared target.
      if (this.target == null) return;
      this.helpButton.setOnClickListener(null);
      this.target = null;
    }
  }
}
