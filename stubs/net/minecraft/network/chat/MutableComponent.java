// Stand-in for the host's net.minecraft.network.chat.MutableComponent: a text with a style and
// appended texts; literal (text) or translatable (key, fallback, args).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    final String text, key, fallback;
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();
    Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getString() {
        StringBuilder b = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key, fallback != null ? fallback : key)));
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    private static String str(Object arg) { return arg instanceof Component c ? c.getString() : String.valueOf(arg); }

    /** %s takes the next arg, %2$s the second, %% is a percent sign. */
    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder b = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep = m.group();
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index outside the args, such as %0$s or %3$s with two args, leaves this
                // placeholder as written, while Minecraft shows the whole unformatted pattern
                // instead.
                if (i >= 0 && i < args.length) rep = str(args[i]);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        return m.appendTail(b).toString();
    }

    /** append */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    /** append(String) */
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting f) {
        style = style.m_131140_(f);
        return this;
    }

    /** withStyle(change) */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public String toString() { return getString(); }
}
