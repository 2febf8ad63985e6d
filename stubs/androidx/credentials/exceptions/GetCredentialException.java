package androidx.credentials.exceptions;

/**
 * Stands for androidx.credentials GetCredentialException: a credential request failed.
 */
public abstract class GetCredentialException extends Exception {
    private final String type;

    protected GetCredentialException(String type, String errorMessage) {
        super(errorMessage);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
