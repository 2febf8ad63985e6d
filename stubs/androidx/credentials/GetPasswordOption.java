package androidx.credentials;

/**
 * Stands for androidx.credentials GetPasswordOption: asks for a saved password.
 */
public class GetPasswordOption extends CredentialOption {
}
