// Stand-in for Google's User Messaging Platform FormError (com.google.android.ump): a consent step that failed.
package com.google.android.ump;

public class FormError {

    FormError() {
    }
}
