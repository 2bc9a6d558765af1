// Stand-in for Google's User Messaging Platform (com.google.android.ump.UserMessagingPlatform): one consent
// information for the process, and no consent form to load.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final ConsentInformation sConsentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        onFailure.onConsentFormLoadFailure(new FormError());
    }
}
