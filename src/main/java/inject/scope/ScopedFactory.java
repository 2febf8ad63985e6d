package inject.scope;

/**
 * Marker interface for providers.
 */
public interface ScopedFactory extends javax.inject.Provider {

}
