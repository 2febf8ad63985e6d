package androidx.credentials;

/**
 * Stands for androidx.credentials CreateCredentialResponse: the base type of a save result.
 */
public abstract class CreateCredentialResponse {
}
