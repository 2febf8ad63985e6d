package androidx.credentials;

/**
 * Stands for androidx.credentials CreatePasswordRequest: a request to save an id and password.
 */
public final class CreatePasswordRequest extends CreateCredentialRequest {
    private final String id;
    private final String password;

    public CreatePasswordRequest(String id, String password) {
        if (id == null || id.isEmpty() || password == null || password.isEmpty())
            throw new IllegalArgumentException("id and password should not be empty");
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
