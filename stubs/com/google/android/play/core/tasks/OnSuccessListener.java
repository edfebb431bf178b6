/*
 * Stand-in for Play Core's tasks (com.google.android.play.core.tasks): hears a task's result.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
