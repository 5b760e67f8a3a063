// Stand-in for Play Core tasks: the result of an asynchronous Play Core call; complete listeners
// run on the main looper, also when added to an already completed task.
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);

    public abstract boolean isSuccessful();

    public abstract ResultT getResult();
}
