package tasks;

import functions.TaskBody;

import kotlin.jvm.functions.Function0;

/**
 * A thread that runs one task body, such as a FileSaver or a SharedUriLoader.
 */
public final class TaskThread extends Thread {

    public TaskThread(TaskBody body) {
        super(body::execute);
    }

    public TaskThread(Function0 body) {
        super(body::invoke);
    }
}
