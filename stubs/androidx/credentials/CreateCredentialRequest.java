package androidx.credentials;

/**
 * Stands for androidx.credentials CreateCredentialRequest: the base type of a request to save a
 * credential.
 */
public abstract class CreateCredentialRequest {
}
