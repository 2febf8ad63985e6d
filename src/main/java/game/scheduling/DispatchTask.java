/*
 * Wraps a Runnable as a coroutine scheduler Task that carries its submission time and task
 * context.
 */
package game.scheduling;

import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.scheduling.Task;
import kotlinx.coroutines.scheduling.TaskContext;

/**
 * A task that runs a block and then notifies its task context.
 */
public final class DispatchTask extends Task
{
    public final Runnable block;

    public DispatchTask(Runnable runnable, long submissionTime, TaskContext taskContext) {
        super(submissionTime, taskContext);
        this.block = runnable;
    }

    @Override
    public void run() {
		// afterTask sits in finally, so the context learns the task ended even when the block
		// throws.
		try
		{

			this.block.run();
		}
		finally
		{
			taskContext.afterTask();
		}

    }

    @Override
    public String toString() {
        // Debug text joins the block's simple class name, its hex address, the submission time and
        // the context.
        return "Task[" + DebugStringsKt.getClassSimpleName(this.block) + '@' + DebugStringsKt.getHexAddress(this.block) + ", " + submissionTime + ", " + taskContext + ']';
    }
}
