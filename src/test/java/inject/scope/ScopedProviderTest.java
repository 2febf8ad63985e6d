/*
 * Checks that ScopedProvider.of caches the factory's first result, and that it returns an already
 * scoped provider as it is instead of wrapping it again. The count of one shows the factory ran
 * once across both get calls and the rewrap.
 */
package inject.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class ScopedProviderTest {
    @Test
    public void handsOutOneInstance() {
        AtomicInteger created = new AtomicInteger();
        Provider scoped = ScopedProvider.of(() -> {
            created.incrementAndGet();
            return new Object();
        });
        Object first = scoped.get();
        assertSame(first, scoped.get());
        assertSame(scoped, ScopedProvider.of(scoped));
        assertEquals(1, created.get());
    }
}
