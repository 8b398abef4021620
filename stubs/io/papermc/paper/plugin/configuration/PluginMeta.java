// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta, written for this project.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    List<String> getAuthors();
}
