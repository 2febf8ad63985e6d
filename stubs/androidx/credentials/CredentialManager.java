package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stands for androidx.credentials CredentialManager with the device's password provider behind
 * it: saved passwords are kept in this process; a password request answers with the one saved
 * last, or NoCredentialException when none is saved. Results go to the callback on the executor.
 */
public final class CredentialManager {
    private static final Map<String, String> passwords = new LinkedHashMap<>();

    private CredentialManager() {
    }

    /**
     * The context is ignored in this stub, while the library uses it to reach the device's
     * providers.
     */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * The cancellation signal is ignored in this stub, so a cancelled request still gets its
     * result; in the library the signal cancels the call.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        PasswordCredential found = null;
        synchronized (passwords) {
            for (CredentialOption option : request.getCredentialOptions())
                if (option instanceof GetPasswordOption)
                    for (Map.Entry<String, String> entry : passwords.entrySet())
                        found = new PasswordCredential(entry.getKey(), entry.getValue());
        }
        PasswordCredential credential = found;
        if (credential == null)
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
        else
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    public void createCredentialAsync(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Only password requests are saved in this stub; any other request type, which the library
        // hands to the providers, gets an error here.
        if (request instanceof CreatePasswordRequest) {
            CreatePasswordRequest password = (CreatePasswordRequest) request;
            synchronized (passwords) {
                // Saved again under the same id, it moves to the end: the last saved answers first.
                passwords.remove(password.getId());
                passwords.put(password.getId(), password.getPassword());
            }
            executor.execute(() -> callback.onResult(new CreatePasswordResponse()));
        } else {
            executor.execute(() -> callback.onError(new CreateCredentialException("android.credentials.CreateCredentialException.TYPE_UNKNOWN", "Only passwords can be saved")));
        }
    }
}
