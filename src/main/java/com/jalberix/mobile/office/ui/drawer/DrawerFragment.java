/*
 * Drawer settings screen. onCreateView inflates and binds the layout, attaches itself to
 * DrawerPresenter and calls loadSettings, which calls back setDriverName, selectImageQuality,
 * selectNightMode, setSmsMode and setSavePhotoToGallery. User changes to the two radio groups, the
 * SMS switch and the check box are saved through the presenter; night mode and SMS mode changes
 * are also posted on the app event bus. The fields smsModeEnabled and nightMode are read by the
 * recoloring methods, so each caller updates them before recoloring. Logout goes through the
 * presenter, which calls back openLogin.
 */
package com.jalberix.mobile.office.ui.drawer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.ui.login.LoginActivity;
import com.jalberix.mobile.office.ui.mvp.MvpFragment;
import com.jalberix.mobile.office.ui.support.SupportUtils;
import com.jalberix.mobile.office.util.AttachmentUtils;
import com.jalberix.mobile.office.util.AppEvents.NightModeEvent;
import com.jalberix.mobile.office.util.AppEvents.SmsModeEvent;
import com.jalberix.wiachat.R;

public class DrawerFragment extends MvpFragment implements DrawerView {


    @BindView(R.id.photoGroup)
    RadioGroup imagesQualityGroup;
    @BindView(R.id.nightModeGroup)
    RadioGroup mNightModeGroup;
    @BindView(R.id.image)
    ImageView mImage;
    @BindView(R.id.driverNameTextView)
    TextView mDriverName;
    @BindView(R.id.smsModeSwitch)
    SwitchCompat mSmsModeSwitch;
    @BindView(R.id.scrollView)
    ViewGroup mScrollView;
    @BindView(R.id.photoQualityLabel)
    TextView mPhotoQualityLabel;
    @BindView(R.id.nightModeLabel)
    TextView mNightModeLabel;
    @BindView(R.id.multimediaLabel)
    TextView mMultimediaLabel;
    @BindView(R.id.savePhotoToGallery)
    AppCompatCheckBox mSavePhotoToGallery;
    @BindView(R.id.drawerHeader)
    View mHeaderBackground;
    @BindView(R.id.logoutButton)
    View mLogoutButton;
    /**
     * Receives every saved setting and the logout; it must be set before onCreateView calls
     * attachView.
     */
    DrawerPresenter presenter;
    /**
     * The SMS mode last applied to the drawer. tintRadioGroup and updateNightColors read it for
     * the checked tint, and onSmsModeSwitch reads it to decide whether a denied permission must
     * switch a stored mode off.
     */
    private boolean smsModeEnabled;
    /**
     * Whether the current night mode setting resolves to night through
     * AttachmentUtils.isNightMode; it chooses the text, divider and unchecked tint colors.
     */
    private boolean nightMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in hasSmsPermission, and an empty grantResults is
        // ignored. Checking the switch fires onSmsModeSwitch(true) again, which now finds the
        // permission and stores SMS mode.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSmsModeSwitch.setChecked(true);
            }
        }
    }

    /**
     * Requests the SMS permission when it is missing.
     * @return true if SMS sending is already allowed
     */
    private boolean hasSmsPermission() {
        // Below API 23 permissions are granted at install, so the method returns true there
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in onRequestPermissionsResult with request code 1;
            // returning false makes the caller leave SMS mode off until then.
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = SupportUtils.inflateDetached(getContext(), R.layout.fragment_drawer);
        // Injection has to happen before presenter.attachView below.
        getComponent().inject(this);
        ButterKnife.bind(this, view);

        // The radio groups get their listeners here because the view binder wires none for them.
        imagesQualityGroup.setOnCheckedChangeListener(new PhotoQualityListener());
        mNightModeGroup.setOnCheckedChangeListener(new NightModeListener());

        // attachView calls setDriverName at once, so the views must already be bound. loadSettings
        // then checks buttons and switches, which can fire the listeners wired above; for example,
        // checking the quality button runs PhotoQualityListener, which stores the same quality
        // again.
        presenter.attachView(this);
        presenter.loadSettings();

        // 500 is the size passed to getDriverImageUrl; the avatar placeholder is shown until a
        // bitmap is delivered.
        Glide.with(this).load(presenter.getDriverImageUrl(500))
                .asBitmap()
                .centerCrop()
                .placeholder(AppCompatDrawableManager.get().getDrawable(getActivity(), R.drawable.ic_avatar))
                .into(new BitmapImageViewTarget(mImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(DrawerFragment.this.getResources(), resource);

                        circularBitmapDrawable.setCircular(true);
                        // With DST_ATOP, the photo keeps its opaque pixels and its transparent
                        // pixels are filled with app_yellow.
                        circularBitmapDrawable.setColorFilter(DrawerFragment.this.getResources().getColor(R.color.app_yellow), PorterDuff.Mode.DST_ATOP);
                        mImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
        return view;
    }

    /**
     * Header and logout button switch between the SMS and primary colors. Both radio groups are
     * re-tinted because tintRadioGroup takes the checked tint from the field smsModeEnabled, not
     * from this parameter, so callers set the field first.
     */
    private void updateSmsColors(boolean smsModeEnabled) {
        mHeaderBackground.setBackgroundResource(smsModeEnabled ? R.color.primary_sms : R.color.primary);
        mLogoutButton.setBackgroundResource(!smsModeEnabled ? R.color.primary : R.color.primary_sms);

        tintRadioGroup(imagesQualityGroup, imagesQualityGroup.getCheckedRadioButtonId());
        tintRadioGroup(mNightModeGroup, mNightModeGroup.getCheckedRadioButtonId());
        // In night mode, the text is white when checked and the night text color otherwise; in day
        // mode it is always menu_text_color.
        mSavePhotoToGallery.setTextColor(getResources().getColor(nightMode ?
                mSavePhotoToGallery.isChecked() ?
                        R.color.white : R.color.menu_text_color_night :
                R.color.menu_text_color));

        mSavePhotoToGallery.setSupportButtonTintList(new ColorStateList(DrawerColors.checkedStates, DrawerColors.checkboxTint(getResources(), nightMode, smsModeEnabled)));
        // Schedules a redraw 200 ms later so that the new button tint gets drawn.
        mSavePhotoToGallery.postInvalidateDelayed(200);

        // tint the switch thumb
        Drawable thumb = DrawableCompat.wrap(mSmsModeSwitch.getThumbDrawable());
        // Thumb tint: white when unchecked, the SMS or primary color when checked.
        DrawableCompat.setTintList(thumb, new ColorStateList(DrawerColors.checkedStates, DrawerColors.radioTint(getResources(), smsModeEnabled)));
        // the wrapper may be a new drawable, so the switch is given it back
        mSmsModeSwitch.setThumbDrawable(thumb);

    }

    /**
     * Called only after the field nightMode has been set to the same value, because tintRadioGroup
     * and the check box colors read the field.
     */
    private void updateNightColors(boolean nightModeEnabled) {

        mScrollView.setBackgroundResource(nightModeEnabled ? R.color.chat_background_night : R.color.chat_background);
        tintRadioGroup(imagesQualityGroup, imagesQualityGroup.getCheckedRadioButtonId());
        tintRadioGroup(mNightModeGroup, mNightModeGroup.getCheckedRadioButtonId());

        mSavePhotoToGallery.setTextColor(getResources().getColor(nightMode ?
                mSavePhotoToGallery.isChecked() ?
                        R.color.white : R.color.menu_text_color_night :
                R.color.menu_text_color));

        mSavePhotoToGallery.setSupportButtonTintList(new ColorStateList(DrawerColors.checkedStates, DrawerColors.checkboxTint(getResources(), nightMode, smsModeEnabled)));
        mSavePhotoToGallery.postInvalidateDelayed(200);

        mNightModeLabel.setTextColor(getResources().getColor(nightModeEnabled ?
                R.color.menu_text_color_night :
                R.color.menu_text_color));
        mPhotoQualityLabel.setTextColor(getResources().getColor(nightModeEnabled ?
                R.color.menu_text_color_night :
                R.color.menu_text_color));
        mMultimediaLabel.setTextColor(getResources().getColor(!nightModeEnabled ?
                R.color.menu_text_color :
                R.color.menu_text_color_night));

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching makes the presenter's isViewAttached checks skip callbacks, such as openLogin,
        // once the views are gone.
        presenter.detachView();
    }

    @OnClick(R.id.logoutButton)
    void onLogoutButtonClick() {
        presenter.logout();
    }


    @Override
    public void openLogin(String phoneNumber) {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.putExtra("extra_phone_number_key", phoneNumber);
        startActivity(intent);
        // Finishing the hosting activity keeps Back from returning to the logged-out screen.
        getActivity().finish();
    }

    @Override
    public void setSmsMode(boolean smsMode) {
        // The field is set before setChecked because setChecked may fire onSmsModeSwitch, which
        // reads it. For example, with SMS mode stored as on but no permission, setChecked(true)
        // requests the permission, unchecks the switch, stores false and leaves the field false.
        smsModeEnabled = smsMode;
        mSmsModeSwitch.setChecked(smsMode);
        updateSmsColors(smsModeEnabled);
    }

    @Override
    public void setSavePhotoToGallery(boolean savePhotoToGallery) {
        // The value is stored again through onSavePhotoToGallerySwitch when this changes the check
        // state.
        mSavePhotoToGallery.setChecked(savePhotoToGallery);
    }

    /**
     * imageQuality must equal the tag string of one of the group's radio buttons, e.g. 2 finds tag
     * "2"; with no match, findViewWithTag returns null and the cast call throws
     * NullPointerException.
     */
    @Override
    public void selectImageQuality(int imageQuality) {
        ((RadioButton) imagesQualityGroup.findViewWithTag(String.valueOf(imageQuality))).setChecked(true);
    }

    @Override
    public void setDriverName(String driverName) {
        mDriverName.setText(driverName);
    }

    @Override
    public void selectNightMode(int nightModeQuality) {
        // nightMode is computed before the button is checked, so the NightModeListener that
        // checking fires sees no change and posts no NightModeEvent; it only stores the value
        // again.
        nightMode = AttachmentUtils.isNightMode(getResources(), nightModeQuality);
        updateNightColors(nightMode);
        ((RadioButton) mNightModeGroup.findViewWithTag(String.valueOf(nightModeQuality))).setChecked(true);
    }

    @OnCheckedChanged(R.id.savePhotoToGallery)
    void onSavePhotoToGallerySwitch(boolean checked) {
        mSavePhotoToGallery.setTextColor(getResources().getColor(nightMode ?
                checked ?
                        R.color.white : R.color.menu_text_color_night :
                R.color.menu_text_color));

        presenter.saveSavePhotoToGallery(checked);
    }

    @OnCheckedChanged(R.id.smsModeSwitch)
    void onSmsModeSwitch(boolean checked) {
        // event stays null when the permission is missing and SMS mode was already off, so nothing
        // is posted or recolored.
        SmsModeEvent event = null;
        if (checked) {
            if (hasSmsPermission()) {
                presenter.saveSmsMode(true);
                event = new SmsModeEvent(true);
            } else {
                // Unchecking runs this method again with false, which stores false, posts
                // SmsModeEvent(false) and sets smsModeEnabled to false before the test below runs.
                mSmsModeSwitch.setChecked(false);
                if (smsModeEnabled) {
                    presenter.saveSmsMode(false);
                    event = new SmsModeEvent(false);
                }
            }
        } else {
            presenter.saveSmsMode(false);
            event = new SmsModeEvent(false);
        }
        if (event != null) {
            OfficeApp.get(getContext()).getComponent().eventBus().post(event);
            // The field is updated before recoloring because tintRadioGroup reads it.
            smsModeEnabled = event.enabled;
            updateSmsColors(smsModeEnabled);
        }
    }

    private class PhotoQualityListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            tintRadioGroup(group, checkedId);

            // The checked button's tag is parsed as the quality, e.g. tag "1" gives 1; a tag that
            // is not a number throws NumberFormatException.
            Integer quality = Integer.valueOf(group.findViewById(checkedId).getTag().toString());
            presenter.saveImageQuality(quality);
        }
    }

    /**
     * If checkedId matches no child, e.g. -1 from a cleared group, view is null and every button
     * is drawn in the unchecked style.
     */
    public void tintRadioGroup(RadioGroup group, int checkedId) {

        View view = group.findViewById(checkedId);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            // Every RadioButton child is also cast to AppCompatRadioButton, so the layout must use
            // that class for them.
            if (child instanceof RadioButton) {

                ((RadioButton) child).setTextColor(getResources().getColor(nightMode ?
                        child.equals(view) ?
                                R.color.white : R.color.menu_text_color_night :
                        R.color.menu_text_color));
                ((RadioButton) child).setTypeface(null,child.equals(view) ? Typeface.BOLD : Typeface.NORMAL);
                ((AppCompatRadioButton)child).setSupportButtonTintList(new ColorStateList(DrawerColors.checkedStates,
                        DrawerColors.checkboxTint(getResources(), nightMode, smsModeEnabled)));

                child.postInvalidateDelayed(200);

            } else {
                // plain View children are the dividers
                if (child.getClass().equals(View.class))
                    child.setBackgroundResource(nightMode ? R.color.divider_night : R.color.divider);
            }
        }
    }

    /**
     * Each tint array lines up with checkedStates: index 0 is the unchecked color and index 1 is
     * the checked color.
     */
    private static class DrawerColors {
        /**
         * A negative attribute matches when the state is absent, so the first entry means "not
         * checked".
         */
        static final int[][] checkedStates = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        };

        static int[] checkboxTint(Resources resources, boolean nightModeEnabled, boolean smsModeEnabled) {
            return new int[]{
                    resources.getColor(nightModeEnabled ? R.color.not_checked_night : R.color.not_checked),
                    resources.getColor(smsModeEnabled ? R.color.primary_sms : R.color.checked)
            };
        }

        static int[] radioTint(Resources resources, boolean smsModeEnabled) {
            return new int[]{
                    resources.getColor(R.color.white),
                    resources.getColor(smsModeEnabled ? R.color.primary_sms : R.color.primary)
            };
        }
    }

    /**
     * Stores every selection, but only when the resolved night or day value flips does it update
     * nightMode, post a NightModeEvent and recolor; switching between two values that both resolve
     * to night posts nothing.
     */
    private class NightModeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // This tint still uses the old nightMode; if the mode flips, updateNightColors
            // re-tints both groups with the new value.
            tintRadioGroup(group, checkedId);

            Integer nightModeQuality = Integer.valueOf(group.findViewById(checkedId).getTag().toString());
            presenter.saveNightMode(nightModeQuality);

            boolean nightModeEnabled = AttachmentUtils.isNightMode(group.getResources(), nightModeQuality);
            if (nightMode != nightModeEnabled) {
                nightMode = nightModeEnabled;
                OfficeApp.get(group.getContext()).getComponent().eventBus().post(new NightModeEvent(nightMode));
                updateNightColors(nightMode);
            }
        }
    }
}
