// Stand-in for the host's net.minecraft.network.chat.Component: a text. A translatable text reads
// as its entry in the loaded language, else as its fallback, else as its key, formatted with its args.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();

    /** copy */
    MutableComponent m_6881_();

    /** getVisualOrderText: the text as drawn, in its style */
    default FormattedCharSequence m_7532_() {
        // Unlike Minecraft, which keeps each part's own style, this stub draws the whole string,
        // siblings included, in this text's style alone.
        return FormattedCharSequence.m_13714_(getString(), this instanceof MutableComponent m ? m.style : Style.EMPTY);
    }

    default FormattedCharSequence getVisualOrderText() { return m_7532_(); }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, null, new Object[0]); }
    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return m_237110_(key); }
    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, null, args); }
    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) { return m_264642_(key, fallback); }
    /** translatableWithFallback(key, fallback, args) */
    static MutableComponent m_264642_(String key, String fallback, Object... args) { return new MutableComponent(null, key, fallback, args); }

    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent translatable(String key) { return m_237115_(key); }
    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return m_264642_(key, fallback, args); }

    /** JSON form: {"text"} or {"translate", "fallback", "with"}, style keys and "extra". */
    final class Serializer {
        private Serializer() {}

        /** toJson */
        public static String m_130703_(Component c) { return write(c).toString(); }

        /** fromJson; null for an empty text or JSON null */
        public static MutableComponent m_130701_(String json) {
            if (json == null || json.isEmpty()) return null;
            JsonElement e = new JsonParser().parse(json);
            return e.isJsonNull() ? null : read(e);
        }

        private static JsonObject write(Component c) {
            MutableComponent m = (MutableComponent) c;
            JsonObject o = new JsonObject();
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                if (m.fallback != null) o.addProperty("fallback", m.fallback);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args) with.add(a instanceof Component ac ? write(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            }
            Style s = m.style;
            if (s.color != null) o.addProperty("color", s.color.name().toLowerCase(Locale.ROOT));
            if (s.italic) o.addProperty("italic", true);
            if (s.clickEvent != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.clickEvent.action().name().toLowerCase(Locale.ROOT));
                click.addProperty("value", s.clickEvent.value());
                o.add("clickEvent", click);
            }
            if (s.hoverEvent != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", s.hoverEvent.action.name);
                hover.add("contents", write((Component) s.hoverEvent.value));
                o.add("hoverEvent", hover);
            }
            if (!m.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : m.siblings) extra.add(write(sib));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            // An empty array gives null here, while Minecraft throws a JsonParseException.
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    if (first == null) first = read(part);
                    else first.m_7220_(read(part));
                }
                return first;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            // An object with neither translate nor text reads as an empty literal here, where
            // Minecraft throws a JsonParseException.
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : read(with.get(i));
                }
                m = m_264642_(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args);
            } else m = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            // Only named colours are read, so a hex colour such as #FF0000, which Minecraft
            // accepts, throws here.
            if (o.has("color")) s = s.m_131140_(ChatFormatting.valueOf(o.get("color").getAsString().toUpperCase(Locale.ROOT)));
            if (o.has("italic") && o.get("italic").getAsBoolean()) s = s.m_131140_(ChatFormatting.ITALIC);
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT)), click.get("value").getAsString()));
            }
            // The hover action is not read, so every hover becomes show_text, unlike Minecraft,
            // which also reads show_item and show_entity.
            if (o.has("hoverEvent")) s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, read(o.getAsJsonObject("hoverEvent").get("contents"))));
            m.style = s;
            if (o.has("extra")) for (JsonElement sib : o.getAsJsonArray("extra")) m.m_7220_(read(sib));
            return m;
        }
    }
}
