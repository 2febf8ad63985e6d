/*
 * Lacks UMP's getErrorCode and getMessage accessors.
 */
package com.google.android.ump;

/**
 * Stands for the User Messaging Platform error (FormError): an error code and message.
 */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FormError{code=" + errorCode + ", message=" + message + "}";
    }
}
