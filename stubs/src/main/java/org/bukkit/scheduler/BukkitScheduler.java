// Stand-in for the Paper API, not the real server: tasks counted in server ticks. Each tick the
// server runs the due synchronous tasks on its own thread and hands the asynchronous ones to a pool.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    /**
     * The plugin argument is ignored in this stub in every scheduling method, unlike Paper, which
     * rejects a null plugin or one that is not enabled.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(task, 1, 0, false);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0, false);
    }

    /**
     * A period of zero or less gives a single run in this stub, while Paper treats a timer period
     * of zero as repeating every tick.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, false);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, true);
    }

    public void cancelTask(int taskId) {
        tasks.stream().filter(task -> task.getTaskId() == taskId).forEach(BukkitTask::cancel);
    }

    /** Tasks not yet run (or repeating) and not cancelled. */
    public List<BukkitTask> getPendingTasks() {
        return tasks.stream().filter(task -> !task.isCancelled()).toList();
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(nextTaskId.getAndIncrement(), runnable, currentTick + Math.max(1, delay),
                period, async);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs what is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextTick <= currentTick) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
                if (task.async) {
                    asyncPool.execute(task.runnable);
                } else {
                    run(task);
                }
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.WARNING, "Task #" + task.getTaskId() + " generated an exception", e);
        }
    }

    public void shutdown() {
        asyncPool.shutdown();
    }
}
