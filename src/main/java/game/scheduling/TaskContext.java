package game.scheduling;

/**
 * What a task runs in; told after each of its tasks has run.
 */
public interface TaskContext {
    void afterTask();
}
