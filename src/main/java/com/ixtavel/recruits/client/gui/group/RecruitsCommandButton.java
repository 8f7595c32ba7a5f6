package com.ixtavel.recruits.client.gui.group;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** A button of the command screen, of one size for all orders. */
@OnlyIn(Dist.CLIENT)
public class RecruitsCommandButton extends ExtendedButton {
    public static final int WIDTH = 80;
    public static final int HEIGHT = 20;

    public RecruitsCommandButton(int x, int y, Component message, OnPress onPress) {
        super(x, y, WIDTH, HEIGHT, message, onPress);
    }
}
