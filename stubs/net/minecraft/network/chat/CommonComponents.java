// Stand-in for the host's net.minecraft.network.chat.CommonComponents: texts shared by screens.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    /** GUI_DONE */
    public static final Component f_130655_ = Component.m_237115_("gui.done");
    /** GUI_CANCEL */
    public static final Component f_130656_ = Component.m_237115_("gui.cancel");
}
