package game.scheduling;

/**
 * The one shared scheduler (Dispatchers.Default); IoScheduler hands its blocking tasks to it too.
 */
final class SharedScheduler extends SchedulerDispatcher {
    static final SharedScheduler instance = new SharedScheduler();

    private SharedScheduler() {
        super(SchedulerSettings.CORE_POOL_SIZE, SchedulerSettings.MAX_POOL_SIZE, SchedulerSettings.IDLE_WORKER_KEEP_ALIVE_NS, SchedulerSettings.DEFAULT_SCHEDULER_NAME);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
