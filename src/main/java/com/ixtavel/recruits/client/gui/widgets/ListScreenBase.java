package com.ixtavel.recruits.client.gui.widgets;

import com.ixtavel.recruits.client.gui.RecruitsScreenBase;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The base of the screens built around a searchable list. */
@OnlyIn(Dist.CLIENT)
public abstract class ListScreenBase extends RecruitsScreenBase {
    public ListScreenBase(Component title, int xSize, int ySize) {
        super(title, xSize, ySize);
    }
}
