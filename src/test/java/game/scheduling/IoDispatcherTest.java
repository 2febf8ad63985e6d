/*
 * Checks that IoDispatcher.instance.execute runs a task on a thread other than the caller's. The
 * task records its thread and releases a latch, and the test compares the two threads once the
 * latch opens.
 */
package game.scheduling;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class IoDispatcherTest {
    @Test
    public void executeRunsWorkOnAnotherThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        IoDispatcher.instance.execute(() -> {
            worker.set(Thread.currentThread());
            done.countDown();
        });
        // Waiting at most ten seconds fails the test instead of hanging it, and a true result also
        // makes the thread stored by the task visible here.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), worker.get());
    }
}
