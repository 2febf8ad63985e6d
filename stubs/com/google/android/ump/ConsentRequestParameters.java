package com.google.android.ump;

/**
 * Stands for the User Messaging Platform request parameters (ConsentRequestParameters), built with
 * its Builder; no debug geography or age tag is set here.
 */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
