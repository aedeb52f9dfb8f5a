/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest), which this build
 * cannot reach: the error codes and a builder whose settings go nowhere, since no ad is ever served.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tagForChildDirectedTreatment) {
            return this;
        }

        /**
         * Gives an empty request: the extras and the child-directed flag are dropped, which the
         * library's builder would keep.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
