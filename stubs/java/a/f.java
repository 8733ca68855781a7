// Stand-in for an obfuscated copy of the Bolts tasks library (not rebuilt here): the continuation
// handed to h.a(f, Executor). It receives the finished task and returns the next task's result.
package a;

public interface f<T, R> {
    R a(h<T> task);
}
