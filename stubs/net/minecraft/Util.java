// Stand-in for the host's net.minecraft.Util: the shared worker threads.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Worker");
        thread.setDaemon(true);
        return thread;
    });

    /** backgroundExecutor() */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}
