package com.google.android.gms.ads;

/**
 * Stands for the Google Mobile Ads load failure (LoadAdError): an error code and message.
 */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
