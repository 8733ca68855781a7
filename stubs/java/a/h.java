// Stand-in for an obfuscated copy of the Bolts tasks library (not rebuilt here): a task that hands
// on to bolts.Task (com.parse.bolts:bolts-tasks). h.a(Callable, Executor) runs a task,
// task.a(f, Executor) continues it, task.e() is its result; a_4 runs in the background, b on the
// UI thread.
package a;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import bolts.Continuation;
import bolts.Task;

public class h<T> {
    /** Background executor. */
    public static final Executor a_4 = Task.BACKGROUND_EXECUTOR;
    /** UI-thread executor. */
    public static final Executor b = Task.UI_THREAD_EXECUTOR;

    private final Task<T> task;

    private h(Task<T> task) {
        this.task = task;
    }

    /** Runs callable on executor. */
    public static <V> h<V> a(Callable<V> callable, Executor executor) {
        return new h<V>(Task.call(callable, executor));
    }

    /** Runs continuation on executor once this task has finished. */
    public <R> h<R> a(final f<T, R> continuation, Executor executor) {
        return new h<R>(task.continueWith(new Continuation<T, R>() {
            @Override
            public R then(Task<T> finished) {
                return continuation.a(new h<T>(finished));
            }
        }, executor));
    }

    /** The result; null while running or when the task failed. */
    public T e() {
        return task.getResult();
    }
}
