// Stand-in for the host's net.minecraft.locale.Language: the loaded language, en_us. As the host merges
// the language files of every namespace into one table, this reads assets/<namespace>/lang/en_us.json
// from the classpath for minecraft and each loaded mod; text is drawn left to right as it is.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.fml.ModList;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> table = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The text of the key, or the fallback when no language file has it. */
    public synchronized String getOrDefault(String key, String fallback) {
        load("minecraft");
        ModList.get().ids().forEach(this::load);
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return getOrDefault(key, null) != null;
    }

    /** getVisualOrder: the text in drawing order */
    public FormattedCharSequence getVisualOrder(Component text) {
        return text.m_7532_();
    }

    /** Reads the namespace's language files once, when it is first seen. */
    private void load(String namespace) {
        if (!loaded.add(namespace)) return;
        try {
            List<URL> files = Collections.list(Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json"));
            for (URL file : files) {
                try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(reader).getAsJsonObject().entrySet())
                        table.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
