package androidx.credentials;

/**
 * Stands for androidx.credentials GetCredentialResponse: the credential a request found.
 */
public final class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
