// Stand-in for the host's net.minecraft.client.gui.GuiGraphics: nothing is rendered; every draw call is
// recorded (kind, text or texture, item, screen position after the pose, colour) so a run or a test can
// read what a screen shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public enum Kind { STRING, ITEM, FILL, OUTLINE, BLIT, TOOLTIP }

    /** One recorded draw; text is the string, the tooltip line or the texture id. */
    public record Drawn(Kind kind, String text, ItemStack item, int x, int y, int color) {}

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    private void add(Kind kind, String text, ItemStack item, int x, int y, int color) {
        PoseStack.Pose p = pose.pose();
        drawn.add(new Drawn(kind, text, item, (int) Math.round(p.x() + p.scaleX() * x), (int) Math.round(p.y() + p.scaleY() * y), color));
    }

    /** The texts drawn so far (strings and tooltip lines), in order. */
    public List<String> strings() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) if (d.kind == Kind.STRING || d.kind == Kind.TOOLTIP) out.add(d.text);
        return out;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** flush: nothing is buffered */
    public void m_280262_() {
    }

    /** setColor: a tint has no effect, as nothing is rendered */
    public void m_280246_(float r, float g, float b, float a) {
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        add(Kind.FILL, (x2 - x1) + "x" + (y2 - y1), null, x1, y1, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { m_280509_(x1, y1, x2, y2, color); }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
        add(Kind.OUTLINE, width + "x" + height, null, x, y, color);
    }

    /** drawString(String); returns the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        add(Kind.STRING, text, null, x, y, color);
        return x + font.m_92895_(text);
    }

    /** drawString(Component) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString(FormattedCharSequence) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, FormattedCharSequence.text(text), x, y, color, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return m_280056_(font, text, x, y, color, shadow); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return m_280614_(font, text, x, y, color, shadow); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return m_280649_(font, text, x, y, color, shadow); }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** drawCenteredString(FormattedCharSequence) */
    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        m_280137_(font, FormattedCharSequence.text(text), centerX, y, color);
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) add(Kind.ITEM, stack.m_41786_().getString(), stack, x, y, 0);
    }

    /** renderFakeItem */
    public void m_280203_(ItemStack stack, int x, int y) {
        m_280480_(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) { m_280203_(stack, x, y); }

    /** renderItemDecorations: the count when it is not 1 */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack.m_41619_()) return;
        String text = countText != null ? countText : stack.m_41613_() != 1 ? String.valueOf(stack.m_41613_()) : null;
        if (text != null) m_280056_(font, text, x + 17 - font.m_92895_(text), y + 9, 0xFFFFFF, true);
    }

    /** blit(texture, x, y, u, v, width, height) */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        add(Kind.BLIT, texture.toString(), null, x, y, 0);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        add(Kind.BLIT, texture.toString(), null, x, y, 0);
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        add(Kind.BLIT, texture.toString(), null, x, y, 0);
    }

    /** blitNineSliced */
    public void m_280027_(ResourceLocation texture, int x, int y, int width, int height, int sliceWidth, int sliceHeight, int uWidth, int vHeight, int u, int v) {
        add(Kind.BLIT, texture.toString(), null, x, y, 0);
    }

    /** renderTooltip(Component) */
    public void m_280557_(Font font, Component text, int x, int y) {
        add(Kind.TOOLTIP, text.getString(), null, x, y, 0);
    }

    /** renderTooltip(ItemStack): the item's name */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        m_280557_(font, stack.m_41786_(), x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) { m_280153_(font, stack, x, y); }

    /** renderComponentTooltip */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) m_280557_(font, line, x, y);
    }

    /** renderTooltip(lines) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) add(Kind.TOOLTIP, FormattedCharSequence.text(line), null, x, y, 0);
    }
}
