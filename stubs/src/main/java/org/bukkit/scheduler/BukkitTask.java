// Stand-in for the Paper API, not the real server: a task waiting in the stand-in scheduler.
package org.bukkit.scheduler;

public class BukkitTask {

    private final int taskId;
    final Runnable runnable;
    final long period;
    final boolean async;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Runnable runnable, long nextTick, long period, boolean async) {
        this.taskId = taskId;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public int getTaskId() {
        return taskId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
