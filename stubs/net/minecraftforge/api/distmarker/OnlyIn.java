// Stand-in for the host's net.minecraftforge.api.distmarker.OnlyIn: marks client-only code. The stand-in runs it all; Game.loadOnDedicatedServer in the tests takes out what it marks.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
