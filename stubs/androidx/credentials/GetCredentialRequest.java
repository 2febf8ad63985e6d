package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands for androidx.credentials GetCredentialRequest: the options a credential request asks for,
 * built with its Builder.
 */
public class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = Collections.unmodifiableList(new ArrayList<>(credentialOptions));
    }

    public List<CredentialOption> getCredentialOptions() {
        return credentialOptions;
    }

    public static final class Builder {
        private final List<CredentialOption> credentialOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption credentialOption) {
            credentialOptions.add(credentialOption);
            return this;
        }

        /**
         * An empty option list is accepted here, while the library's request throws
         * IllegalArgumentException when it has no options.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(credentialOptions);
        }
    }
}
