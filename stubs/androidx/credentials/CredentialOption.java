package androidx.credentials;

/**
 * Stands for androidx.credentials CredentialOption: one kind of credential a request asks for.
 */
public abstract class CredentialOption {
}
