// Stand-in for Bukkit's configuration API, written for this project from the plugin's own calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML with SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    /** Loads the file; a missing, empty or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return read(reader, file.getPath());
        } catch (IOException e) {
            // Logged as a warning here, where Bukkit logs a failed load at SEVERE.
            LOGGER.log(Level.WARNING, "Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    /** Loads from the reader; unreadable YAML gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        return read(reader, "reader");
    }

    private static YamlConfiguration read(Reader reader, String source) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Comments in the file are dropped on load, so a later save writes none back; Bukkit's
            // own YamlConfiguration keeps them.
            Object root = yaml().load(reader);
            if (root instanceof Map<?, ?> values) {
                config.fill(values);
            } else if (root != null) {
                LOGGER.warning("Cannot load " + source + ": top level is not a map");
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Cannot load " + source + ": " + e.getMessage());
        }
        return config;
    }
}
