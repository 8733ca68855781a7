// Stand-in for a small task helper library (not rebuilt here): Task.execute(Callable, Executor)
// runs the callable on the executor, handing on to bolts.Task (com.parse.bolts:bolts-tasks).
package task;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class Task {
    /** Background pool. */
    public static final Executor THREAD_POOL = bolts.Task.BACKGROUND_EXECUTOR;

    public static <T> void execute(Callable<T> callable, Executor executor) {
        bolts.Task.call(callable, executor);
    }
}
