// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What plugin.yml says: name, main, version, dependencies. */
public final class PluginDescriptionFile implements PluginMeta {
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final String apiVersion;
    private final Map<String, Object> raw;

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this(Map.of("name", name, "version", version, "main", mainClass));
    }

    private PluginDescriptionFile(Map<?, ?> map) {
        this.raw = new LinkedHashMap<>();
        map.forEach((k, v) -> raw.put(String.valueOf(k), v));
        this.name = required("name");
        if (!VALID_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("name '" + name + "' contains invalid characters.");
        }
        // The name keeps its spaces here, while Bukkit's loader replaces each space with an
        // underscore after this check, so a name such as "My Plugin" reads differently between the
        // two.
        this.main = required("main");
        if (main.startsWith("org.bukkit.")) {
            throw new IllegalArgumentException("main may not be within the org.bukkit namespace");
        }
        this.version = required("version");
        this.description = raw.get("description") == null ? null : String.valueOf(raw.get("description"));
        List<String> a = new ArrayList<>();
        if (raw.get("author") != null) a.add(String.valueOf(raw.get("author")));
        a.addAll(list("authors"));
        this.authors = Collections.unmodifiableList(a);
        this.depend = list("depend");
        this.softDepend = list("softdepend");
        this.loadBefore = list("loadbefore");
        this.apiVersion = raw.get("api-version") == null ? null : String.valueOf(raw.get("api-version"));
    }

    /** Reads plugin.yml text. */
    public static PluginDescriptionFile fromYaml(String yamlText) throws InvalidDescriptionException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yamlText);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        try {
            return new PluginDescriptionFile(map);
        } catch (IllegalArgumentException e) {
            throw new InvalidDescriptionException(e, e.getMessage());
        }
    }

    private String required(String key) {
        Object value = raw.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    private List<String> list(String key) {
        Object value = raw.get(key);
        if (value == null) return List.of();
        if (value instanceof List<?> l) {
            List<String> out = new ArrayList<>();
            for (Object o : l) out.add(String.valueOf(o));
            return Collections.unmodifiableList(out);
        }
        // A single scalar value becomes a one-item list here, while Bukkit rejects a non-list
        // authors, depend, softdepend or loadbefore value as being of the wrong type; dependency
        // entries also keep their spaces, which Bukkit turns into underscores.
        return List.of(String.valueOf(value));
    }

    @Override public String getName() { return name; }
    @Override public String getMainClass() { return main; }
    public String getMain() { return main; }
    @Override public String getVersion() { return version; }
    @Override public String getDescription() { return description; }
    @Override public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<String> getLoadBefore() { return loadBefore; }
    @Override public List<String> getPluginDependencies() { return depend; }
    @Override public List<String> getPluginSoftDependencies() { return softDepend; }
    @Override public String getAPIVersion() { return apiVersion; }
    public String getFullName() { return name + " v" + version; }
    @Override public String getDisplayName() { return getFullName(); }
    /** Any other plugin.yml key (stand-in helper). */
    public Object getRaw(String key) { return raw.get(key); }
}
