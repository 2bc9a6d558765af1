/*
 * Checked exception with a fixed message saying get() was called before the task ran.
 */
package net.midetec.midetec.async;

public class TaskNotExecutedException extends Exception {

    public TaskNotExecutedException() {
        super("Task not executed before calling get()");
    }

}
