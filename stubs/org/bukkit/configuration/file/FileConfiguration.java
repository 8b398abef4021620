// Stand-in for Bukkit's configuration API, written for this project from the plugin's own calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

/**
 * A configuration that can be written to a file.
 */
public abstract class FileConfiguration extends MemorySection {

    /** The whole configuration as file text. */
    public abstract String saveToString();

    /** Writes the configuration to the file (UTF-8), creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
