package com.google.android.gms.ads;

/**
 * Stands for a Google Mobile Ads ad request (AdRequest), built with its Builder; it carries no
 * targeting here.
 */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
