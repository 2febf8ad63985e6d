package androidx.credentials;

/**
 * Stands for androidx.credentials Credential: the base type of a found credential.
 */
public abstract class Credential {
}
