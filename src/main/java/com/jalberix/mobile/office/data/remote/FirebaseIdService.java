/*
 * Listens for push-token refreshes and passes each new token to the data manager, reached through
 * the app's component, so the stored token stays current.
 */
package com.jalberix.mobile.office.data.remote;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalberix.mobile.office.OfficeApp;

public class FirebaseIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("", "Refreshed token");
        OfficeApp.get(this).getComponent().dataManager().storeFirebaseToken(firebaseToken);
    }
}
