package androidx.credentials;

/**
 * Stands for androidx.credentials PasswordCredential: a saved id and password.
 */
public final class PasswordCredential extends Credential {
    private final String id;
    private final String password;

    /**
     * Unlike the library, this stub does not reject an empty password.
     */
    public PasswordCredential(String id, String password) {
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
