/*
 * Sends coroutine tasks to the shared default scheduler tagged with the blocking task context, so
 * they run as blocking work. One shared instance is exposed. dispatch and dispatchYield differ
 * only in the tail-dispatch flag passed to the scheduler.
 */
package dispatch;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.scheduling.DefaultScheduler;
import kotlinx.coroutines.scheduling.SchedulerCoroutineDispatcher;
import kotlinx.coroutines.scheduling.TaskContext;
import kotlinx.coroutines.scheduling.TasksKt;



public final class IoDispatcher extends CoroutineDispatcher {
    public static final IoDispatcher instance = new IoDispatcher();

    @Override // coroutines.CoroutineDispatcher
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        SchedulerCoroutineDispatcher schedulerDispatcher;
        TaskContext taskContext;
        schedulerDispatcher = DefaultScheduler.INSTANCE;
        taskContext = TasksKt.BlockingContext;
        // false asks for a normal dispatch, which may run the task ahead of already queued work.
        schedulerDispatcher.dispatchWithContext$kotlinx_coroutines_core(runnable, taskContext, false);
    }

    @Override // coroutines.CoroutineDispatcher
    public final void dispatchYield(CoroutineContext context, Runnable runnable) {
        SchedulerCoroutineDispatcher schedulerDispatcher;
        TaskContext taskContext;
        schedulerDispatcher = DefaultScheduler.INSTANCE;
        taskContext = TasksKt.BlockingContext;
        // true marks a yield, asking the scheduler to queue the task behind others rather than run
        // it next.
        schedulerDispatcher.dispatchWithContext$kotlinx_coroutines_core(runnable, taskContext, true);
    }

    @Override // coroutines.CoroutineDispatcher
    public final CoroutineDispatcher limitedParallelism(int i) {
        // Rejects a parallelism below 1 by throwing IllegalArgumentException.
        LimitedDispatcherKt.checkParallelism(i);
        // The shared pool already allows this much parallelism.
        if (i >= TasksKt.MAX_POOL_SIZE) {
            return this;
        }
        // For smaller limits the base class wraps this dispatcher in a view that runs at most i
        // tasks at once.
        return super.limitedParallelism(i);
    }
}
