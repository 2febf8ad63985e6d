package androidx.credentials.exceptions;

/**
 * Stands for androidx.credentials CreateCredentialException: saving a credential failed.
 */
public class CreateCredentialException extends Exception {
    private final String type;

    public CreateCredentialException(String type, String errorMessage) {
        super(errorMessage);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
