// Stand-in for the host's net.minecraft.Util: the shared worker threads and description ids.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.resources.ResourceLocation;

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

    /** makeDescriptionId: type.namespace.path, e.g. entity.recruits.scout; no id gives type.unregistered_sadface */
    public static String m_137492_(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
