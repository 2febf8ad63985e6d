package game.scheduling;

/**
 * A unit of work for the Scheduler: when it was submitted and the context told once it has run.
 */
public abstract class Task implements Runnable {
    public long submissionTime;
    public TaskContext taskContext;

    public Task(long submissionTime, TaskContext taskContext) {
        this.submissionTime = submissionTime;
        this.taskContext = taskContext;
    }
}
