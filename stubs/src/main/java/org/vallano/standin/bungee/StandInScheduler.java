/* Part of the stand-in BungeeCord proxy (a plain stand-in for the host program, not the real proxy). */
package org.vallano.standin.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/** Runs the plugins' tasks on a thread pool: at once, after a delay, or repeating. */
final class StandInScheduler implements TaskScheduler {

    /**
     * Four threads serve the tasks of all plugins, so long tasks can hold up others, unlike
     * BungeeCord, which gives each plugin its own executor.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private final class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable work;
        private volatile ScheduledFuture<?> future;

        Task(final Plugin owner, final Runnable work) {
            this.owner = owner;
            this.work = work;
        }

        void run() {
            try {
                work.run();
            } catch (final Throwable error) {
                owner.getLogger().log(java.util.logging.Level.SEVERE, "a task failed", error);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return work;
        }

        @Override
        public void cancel() {
            StandInScheduler.this.cancel(this);
        }
    }

    @Override
    public void cancel(final int id) {
        final Task task = tasks.remove(id);
        if (task != null && task.future != null) {
            task.future.cancel(false);
        }
    }

    @Override
    public void cancel(final ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(final Plugin plugin) {
        final int[] count = {0};
        tasks.values().stream().filter(task -> task.owner == plugin).toList().forEach(task -> {
            cancel(task.id);
            count[0]++;
        });
        return count[0];
    }

    @Override
    public ScheduledTask runAsync(final Plugin owner, final Runnable work) {
        return schedule(owner, work, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(final Plugin owner, final Runnable work, final long delay, final TimeUnit unit) {
        final Task task = new Task(owner, work);
        tasks.put(task.id, task);
        task.future = pool.schedule(() -> {
            tasks.remove(task.id);
            task.run();
        }, delay, unit);
        return task;
    }

    @Override
    public ScheduledTask schedule(final Plugin owner, final Runnable work, final long delay, final long period, final TimeUnit unit) {
        final Task task = new Task(owner, work);
        tasks.put(task.id, task);
        // Runs at a fixed rate, whereas BungeeCord's task waits the whole period after each run
        // ends.
        task.future = pool.scheduleAtFixedRate(task::run, delay, period, unit);
        return task;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
