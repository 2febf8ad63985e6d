package inject.scope;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScopedProvider implements Provider {

  /**
   * Sentinel distinct from null, so a provider that returns null still has its result cached.
   */
  private static final Object UNSET = new Object();

  private volatile Object value = UNSET;
  private volatile Provider provider;

  private ScopedProvider(Provider provider) {
    this.provider = provider;
  }

  /**
   * Create a provider within the scope.
   * If parameter {@code provider} is already scoped it will be returned as is.
   *
   * @param provider provider to be scoped.
   */
  public static Provider of(Provider provider) {
    Preconditions.checkNotNull(provider);
    // Wrapping an already scoped provider would add a second cache level for nothing.
    if (provider instanceof ScopedProvider) {
      return provider;
    }
    return new ScopedProvider(provider);
  }

  public static Object checkResult(Object result, Object inner) {
    // A recursive call on the same thread may already have stored a value; any different instance
    // means two scoped objects were created.
    if (result != UNSET && result != inner) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + result
              + " & "
              + inner
              + ". This is likely due to a circular dependency.");
    }
    return inner;
  }

  /**
   * Return a scoped instance.
   */
  @Override
  public Object get() {
    // double-check idiom for lazy initialization of instance fields
    Object result = value;
    // The volatile read lets callers skip the lock once a value is stored.
    if (result == UNSET) {
      synchronized (this) {
        result = value;
        if (result == UNSET) {
          result = provider.get();
          value = checkResult(value, result);
          // Dropped once the value is cached; provider is read only while value is still UNSET.
          provider = null;
        }
      }
    }
    return result;
  }

}
