// Stand-in for the host's net.minecraft.Util: the shared worker threads and description ids.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceLocation;

public final class Util {
    /** Tasks handed to the worker threads and not yet done. */
    private static int pending;

    private static final ExecutorService BACKGROUND = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
        Thread thread = new Thread(r, "Worker");
        thread.setDaemon(true);
        return thread;
    }) {
        @Override
        public void execute(Runnable task) {
            synchronized (Util.class) {
                pending++;
            }
            super.execute(() -> {
                try {
                    task.run();
                } finally {
                    synchronized (Util.class) {
                        pending--;
                        Util.class.notifyAll();
                    }
                }
            });
        }
    };

    /** backgroundExecutor() */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    /**
     * The host's side: a tick of the host lasts 50 ms, time in which the worker threads finish what
     * they were handed; the stand-in's ticks run back to back, so a tick waits as long at most.
     */
    public static synchronized void awaitBackground(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; pending > 0 && left > 0; left = end - System.currentTimeMillis()) Util.class.wait(left);
    }

    /** makeDescriptionId: type.namespace.path, e.g. entity.recruits.scout; no id gives type.unregistered_sadface */
    public static String m_137492_(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
