// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin): the account fields
// the app reads. No account is ever made here.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public abstract class GoogleSignInAccount {
    public abstract String getGivenName();

    public abstract String getFamilyName();

    public abstract String getEmail();

    public abstract String getId();

    public abstract Uri getPhotoUrl();
}
