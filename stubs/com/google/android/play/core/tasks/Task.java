/*
 * Stand-in for Play Core's Task (com.google.android.play.core.tasks.Task), which this build cannot
 * reach. The stand-in's tasks are already complete and failed: each completion listener is called
 * once with the task (isSuccessful false), each failure listener once with its exception.
 */
package com.google.android.play.core.tasks;

public class Task<T> {

    private final Exception exception;

    public Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return false;
    }

    public T getResult() {
        throw new IllegalStateException(exception);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Calls the listener at once on the caller's thread, whereas Play Core posts listeners to
        // the main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        listener.onFailure(exception);
        return this;
    }
}
