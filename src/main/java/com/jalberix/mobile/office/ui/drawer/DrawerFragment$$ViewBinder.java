/*
 * Binds DrawerFragment's views. bind looks up each required view by id in source, casts it to the
 * field's type and stores it into the fragment. For the SMS switch, the save-photo check box and
 * the logout button, it also wires a listener that forwards to the fragment's handler method.
 * Those three views are recorded in a ViewBinding, whose unbind removes their listeners and drops
 * the target. The description string passed with each lookup names the field, and any method, for
 * the error raised when a view is missing.
 */
package com.jalberix.mobile.office.ui.drawer;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import com.jalberix.wiachat.R;

public class DrawerFragment$$ViewBinder<T extends DrawerFragment> implements butterknife.internal.ViewBinder<T> {
  @Override public Unbinder bind(butterknife.internal.Finder finder,
      T target, Object source) {
    // The binding is created first so that each listener-carrying view can be recorded in it as
    // soon as it is found.
    ViewBinding<T> viewBinding = createBinding(target);
    View view;
    view = finder.castView(finder.findRequiredView(source, R.id.photoGroup, "field 'imagesQualityGroup'"), R.id.photoGroup, "field 'imagesQualityGroup'");
    target.imagesQualityGroup = (RadioGroup)view;
    view = finder.castView(finder.findRequiredView(source, R.id.nightModeGroup, "field 'mNightModeGroup'"), R.id.nightModeGroup, "field 'mNightModeGroup'");
    target.mNightModeGroup = (RadioGroup)view;
    view = finder.castView(finder.findRequiredView(source, R.id.image, "field 'mImage'"), R.id.image, "field 'mImage'");
    target.mImage = (ImageView)view;
    view = finder.castView(finder.findRequiredView(source, R.id.driverNameTextView, "field 'mDriverName'"), R.id.driverNameTextView, "field 'mDriverName'");
    target.mDriverName = (TextView)view;
    view = finder.castView(finder.findRequiredView(source, R.id.smsModeSwitch, "field 'mSmsModeSwitch' and method 'onSmsModeSwitch'"), R.id.smsModeSwitch, "field 'mSmsModeSwitch'");
    target.mSmsModeSwitch = (SwitchCompat)view;
    viewBinding.switchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1) {
          // p1 is the new checked state. The listener also fires when code calls setChecked with a
          // different state, so DrawerFragment.setSmsMode and onRequestPermissionsResult end up
          // running onSmsModeSwitch as well.
          target.onSmsModeSwitch(p1);
        }
      });
    view = finder.castView(finder.findRequiredView(source, R.id.scrollView, "field 'mScrollView'"), R.id.scrollView, "field 'mScrollView'");
    target.mScrollView = (ViewGroup)view;
    view = finder.castView(finder.findRequiredView(source, R.id.photoQualityLabel, "field 'mPhotoQualityLabel'"), R.id.photoQualityLabel, "field 'mPhotoQualityLabel'");
    target.mPhotoQualityLabel = (TextView)view;
    view = finder.castView(finder.findRequiredView(source, R.id.nightModeLabel, "field 'mNightModeLabel'"), R.id.nightModeLabel, "field 'mNightModeLabel'");
    target.mNightModeLabel = (TextView)view;
    view = finder.castView(finder.findRequiredView(source, R.id.multimediaLabel, "field 'mMultimediaLabel'"), R.id.multimediaLabel, "field 'mMultimediaLabel'");
    target.mMultimediaLabel = (TextView)view;
    view = finder.castView(finder.findRequiredView(source, R.id.savePhotoToGallery, "field 'mSavePhotoToGallery' and method 'onSavePhotoToGallerySwitch'"), R.id.savePhotoToGallery, "field 'mSavePhotoToGallery'");
    target.mSavePhotoToGallery = (AppCompatCheckBox)view;
    viewBinding.savePhotoView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1) {
          // Like the switch, a programmatic setChecked that changes the state, such as the one in
          // DrawerFragment.setSavePhotoToGallery, reaches onSavePhotoToGallerySwitch and stores
          // the value again.
          target.onSavePhotoToGallerySwitch(p1);
        }
      });
    // No cast is needed because mHeaderBackground is declared as a plain View.
    view = finder.findRequiredView(source, R.id.drawerHeader, "field 'mHeaderBackground'");
    target.mHeaderBackground = view;
    view = finder.findRequiredView(source, R.id.logoutButton, "field 'mLogoutButton' and method 'onLogoutButtonClick'");
    target.mLogoutButton = view;
    viewBinding.logoutView = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0) {
          target.onLogoutButtonClick();
        }
      });
    return viewBinding;
  }

  /**
   * Protected so that a subclass of this binder can supply its own ViewBinding.
   */
  protected ViewBinding<T> createBinding(T target) {
    return new ViewBinding<>(target);
  }


  /**
   * Holds the target and the three views that carry listeners, so that unbind can detach exactly
   * those.
   */
  protected static class ViewBinding<T extends DrawerFragment> implements Unbinder {
    private T target;

    View switchView;
    View savePhotoView;
    View logoutView;

    protected ViewBinding(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // A null target marks the binding as already unbound, so a second unbind call does nothing.
      if (this.target == null) return;
      ((CompoundButton) this.switchView).setOnCheckedChangeListener(null);
      ((CompoundButton) this.savePhotoView).setOnCheckedChangeListener(null);
      this.logoutView.setOnClickListener(null);
      this.target = null;
    }
  }
}
