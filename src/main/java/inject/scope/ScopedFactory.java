package inject.scope;

/**
 * Marker interface for providers.
 */
public interface ScopedFactory extends i3.a_2 {

}
