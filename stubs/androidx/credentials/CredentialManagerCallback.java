package androidx.credentials;

/**
 * Stands for androidx.credentials CredentialManagerCallback: the result or the error of a request.
 */
public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
