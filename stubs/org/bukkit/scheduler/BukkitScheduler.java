// Stand-in for Bukkit's scheduler (no registry serves the Bukkit API): every task, asynchronous ones too, runs
// on the one main thread when the server ticks past it.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new java.util.ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private record Task(int id, Runnable runnable, long period, long[] due) {
    }

    private synchronized int schedule(Runnable runnable, long delay, long period) {
        int id = nextId++;
        tasks.add(new Task(id, runnable, period, new long[] {currentTick + Math.max(1L, delay)}));
        return id;
    }

    public void runTask(Plugin plugin, Runnable runnable) {
        schedule(runnable, 1L, 0L);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        schedule(runnable, 1L, 0L);
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, period);
    }

    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id() == taskId);
    }

    /** Runs one tick: every task due by now, oldest first. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.due()[0] <= currentTick).sorted(Comparator.comparingInt(Task::id)).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (!tasks.contains(task)) {
                    continue;
                }
                if (task.period() > 0) {
                    task.due()[0] = currentTick + task.period();
                } else {
                    tasks.remove(task);
                }
            }
            task.runnable().run();
        }
    }

    /** Ticks until no one-off task waits, as the time a person takes between two lines would. */
    public void settle() {
        for (int guard = 0; guard < 1000 && hasOneOffTask(); guard++) {
            tick();
        }
    }

    private synchronized boolean hasOneOffTask() {
        return tasks.stream().anyMatch(task -> task.period() == 0);
    }
}
