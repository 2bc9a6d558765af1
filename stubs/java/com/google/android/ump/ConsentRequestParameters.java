// Stand-in for Google's User Messaging Platform ConsentRequestParameters (com.google.android.ump): nothing is asked
// of the user here, so the parameters change nothing.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
