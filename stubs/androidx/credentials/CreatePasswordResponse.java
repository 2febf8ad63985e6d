package androidx.credentials;

/**
 * Stands for androidx.credentials CreatePasswordResponse: a password was saved.
 */
public final class CreatePasswordResponse extends CreateCredentialResponse {
}
