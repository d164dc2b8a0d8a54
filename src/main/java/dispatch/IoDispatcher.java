package dispatch;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;



/**
 * Runs every coroutine on the shared default scheduler and tags it with the blocking task context.
 */
public final class IoDispatcher extends CoroutineDispatcher {
    public static final IoDispatcher instance = new IoDispatcher();

    @Override // coroutines.CoroutineDispatcher
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        SchedulerDispatcher schedulerDispatcher;
        TaskContext taskContext;
        schedulerDispatcher = SchedulerHolder.defaultScheduler;
        taskContext = SchedulerConfig.blockingContext;
        // The final false marks a normal dispatch. dispatchYield passes true instead.
        schedulerDispatcher.scheduler.dispatch(runnable, taskContext, false);
    }

    @Override // coroutines.CoroutineDispatcher
    public final void dispatchYield(CoroutineContext context, Runnable runnable) {
        SchedulerDispatcher schedulerDispatcher;
        TaskContext taskContext;
        schedulerDispatcher = SchedulerHolder.defaultScheduler;
        taskContext = SchedulerConfig.blockingContext;
        schedulerDispatcher.scheduler.dispatch(runnable, taskContext, true);
    }

    @Override // coroutines.CoroutineDispatcher
    public final CoroutineDispatcher limitedParallelism(int i) {
        // Invalid counts are rejected here, before the pool-size shortcut below can return this.
        LimitedDispatcherKt.checkParallelism(i);
        // The shared pool already allows this much parallelism.
        if (i >= SchedulerConfig.maxPoolSize) {
            return this;
        }
        return super.limitedParallelism(i);
    }
}
