/*
 * Persists login credentials, driver identity, push token and user settings in one private
 * SharedPreferences file, with a typed setter and getter per key. Every method is synchronized on
 * the helper, so calls through one instance never interleave, and each getter supplies its own
 * default when the key was never written. Login, driver and push-token setters write with apply,
 * which returns before the disk write finishes, while the settings setters use commit, which
 * blocks until the write is done.
 */
package com.jalberix.mobile.office.data.local;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    public static final String PREF_NAME = "office_pref_file";
    
    private static final String KEY_PHONE = "key_phone";
    private static final String KEY_CODE = "key_code";
    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_RESOURCE_ID = "key_resource_id";

    private static final String KEY_FIREBASE_TOKEN = "key_firebase_token";
    private static final String KEY_DRIVER_NAME = "key_driver_name";
    private static final String KEY_DRIVER_ID = "key_driver_id";
    private static final String KEY_IMAGE_QUALITY = "key_image_quality";
    private static final String KEY_NIGHT_MODE = "key_night_mode";
    private static final String KEY_SMS_MODE = "key_sms_mode";
    private static final String KEY_SAVE_PHOTO_TO_GALLERY = "key_save_photo_to_gallery";
    private static final String KEY_MODEM_NUMBER = "key_modem_number";
    
    private final SharedPreferences preferences;
    /**
     * Created once in the constructor and reused by every setter instead of calling edit() for
     * each write.
     */
    private SharedPreferences.Editor editor;

    public PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public synchronized void clear() {
        // Uses a fresh editor rather than the shared one, and wipes every key in the file,
        // settings included, not only the login data.
        preferences.edit().clear().apply();
    }

    /**
     * All four login values go into one apply, so they reach the file as a single change.
     */
    public synchronized void setLoginData(String phone, String code, String token, long resourceId)
    {
        editor.putString(KEY_PHONE, phone)
                .putString(KEY_CODE, code)
                .putString(KEY_TOKEN, token)
                .putLong(KEY_RESOURCE_ID, resourceId)
                .apply();
    }

    public synchronized void setDriverNameAndId(String driverName, long driverId)
    {
        editor.putString(KEY_DRIVER_NAME, driverName)
                .putLong(KEY_DRIVER_ID, driverId)
                .apply();
    }

    public synchronized void setFirebaseToken(String firebaseToken)
    {
        editor.putString(KEY_FIREBASE_TOKEN, firebaseToken)
                .apply();
    }

    public synchronized String getFirebaseToken()
    {
        return preferences.getString(KEY_FIREBASE_TOKEN, null);
    }

    public synchronized String getDriverName() {
        return preferences.getString(KEY_DRIVER_NAME, null);
    }

    public synchronized long getDriverId() {
        // Returns 0 when no driver has been stored, the same default getResourceId uses.
        return preferences.getLong(KEY_DRIVER_ID, 0);
    }

    public synchronized String getPhone() {
        return preferences.getString(KEY_PHONE, null);
    }

    public synchronized String getCode() {
        return preferences.getString(KEY_CODE, null);
    }

    public synchronized String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public synchronized void setImageQuality(int imageQuality) {
        editor.putInt(KEY_IMAGE_QUALITY, imageQuality).commit();
    }

    public synchronized int getImageQuality() {
        // Reads 3 until setImageQuality has been called.
        return preferences.getInt(KEY_IMAGE_QUALITY, 3);
    }

    public synchronized int getNightMode() {
        return preferences.getInt(KEY_NIGHT_MODE, 0);
    }

    public synchronized boolean getSmsMode() {
        return preferences.getBoolean(KEY_SMS_MODE, false);
    }

    public synchronized void setSmsMode(boolean smsMode) {
        editor.putBoolean(KEY_SMS_MODE, smsMode).commit();
    }

    public synchronized void setNightMode(int nightMode) {
        editor.putInt(KEY_NIGHT_MODE, nightMode).commit();
    }

    public synchronized void setSavePhotoToGallery(boolean save) {
        editor.putBoolean(KEY_SAVE_PHOTO_TO_GALLERY, save).commit();
    }

    public synchronized boolean isSavePhotoToGallery() {
        // Unlike the other flags this one defaults to true, so photos go to the gallery until it
        // is set to false.
        return preferences.getBoolean(KEY_SAVE_PHOTO_TO_GALLERY, true);
    }

    public synchronized long getResourceId() {
        return preferences.getLong(KEY_RESOURCE_ID, 0);
    }

    public synchronized void setModemNumber(String modemNumber) {
        editor.putString(KEY_MODEM_NUMBER, modemNumber).commit();
    }

    public synchronized String getModemNumber() {
        // Returns an empty string instead of null when unset, so callers can pass it straight on
        // without a null check.
        return preferences.getString(KEY_MODEM_NUMBER, "");
    }
}
