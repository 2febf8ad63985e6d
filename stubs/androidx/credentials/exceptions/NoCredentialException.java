package androidx.credentials.exceptions;

/**
 * Stands for androidx.credentials NoCredentialException: no saved credential matches the request.
 */
public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage);
    }
}
