package me.v0id.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import me.v0id.V0idChat;
import me.v0id.utils.SchedulerUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

/**
 * Checks for plugin updates from SpigotMC, Modrinth, and BuiltByBit.
 * The newest version across all configured platforms wins.
 */
public class UpdateChecker {

    private final V0idChat plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    // ========================================================
    // CHANGE THESE TO YOUR RESOURCE IDS / SLUGS
    // ========================================================
    // SpigotMC resource ID (the number in the spigotmc.org URL)
    private static final String SPIGOT_RESOURCE_ID = "132214";

    // Modrinth project slug (from modrinth.com/plugin/YOUR_SLUG)
    private static final String MODRINTH_PROJECT_SLUG = "v0idchat"; // leave empty to disable

    // BuiltByBit resource ID (from builtbybit.com/resources/THE_ID.xxx/)
    private static final String BUILTBYBIT_RESOURCE_ID = "92144"; // leave empty to disable

    // BuiltByBit API token
    private static final String BUILTBYBIT_API_TOKEN = "YOUR_BUILTBYBIT_API_TOKEN";

    // Resource URLs used in update notifications
    private static final String SPIGOT_URL = "https://www.spigotmc.org/resources/" + SPIGOT_RESOURCE_ID;
    private static final String MODRINTH_URL = "https://modrinth.com/plugin/" + MODRINTH_PROJECT_SLUG;
    private static final String BUILTBYBIT_URL = "https://builtbybit.com/resources/" + BUILTBYBIT_RESOURCE_ID;

    /**
     * Results from the async check are stored here.
     * These are volatile because they're written on an async thread and read on other threads.
     */
    private volatile boolean updateAvailable = false;
    /**
     * Only check() writes these fields. updateAvailable is set last, so a reader that sees true
     * also sees the version, source and URL written before it.
     */
    private volatile String latestVersion = null;
    private volatile String updateSource = null;  // "SpigotMC", "Modrinth", "BuiltByBit"
    private volatile String updateUrl = null;

    public UpdateChecker(V0idChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the async update check. Loops through all configured platforms
     * and picks the newest version found.
     */
    public void check() {
        // All three requests run in turn on a single async thread, each with a 5 s connect and
        // read timeout.
        SchedulerUtils.runAsync(plugin, () -> {
            String currentVersion = plugin.getPluginMeta().getVersion();

            // Track the newest version found across all platforms
            String newestVersion = null;
            String newestSource = null;
            String newestUrl = null;

            // ---- SpigotMC ----
            if (!SPIGOT_RESOURCE_ID.isEmpty()) {
                try {
                    String spigotVersion = checkSpigot();
                    plugin.debugLog("Spigot version: " + spigotVersion);
                    if (spigotVersion != null && isNewerVersion(spigotVersion, currentVersion)) {
                        if (newestVersion == null || isNewerVersion(spigotVersion, newestVersion)) {
                            newestVersion = spigotVersion;
                            newestSource = "SpigotMC";
                            newestUrl = SPIGOT_URL;
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Spigot update check failed: " + e.getMessage());
                }
            }

            // ---- Modrinth ----
            if (!MODRINTH_PROJECT_SLUG.isEmpty()) {
                try {
                    String modrinthVersion = checkModrinth();
                    plugin.debugLog("Modrinth version: " + modrinthVersion);
                    if (modrinthVersion != null && isNewerVersion(modrinthVersion, currentVersion)) {
                        if (newestVersion == null || isNewerVersion(modrinthVersion, newestVersion)) {
                            newestVersion = modrinthVersion;
                            newestSource = "Modrinth";
                            newestUrl = MODRINTH_URL;
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Modrinth update check failed: " + e.getMessage());
                }
            }

            // ---- BuiltByBit ----
            if (!BUILTBYBIT_RESOURCE_ID.isEmpty() && !BUILTBYBIT_API_TOKEN.isEmpty()) {
                try {
                    String bbbVersion = checkBuiltByBit();
                    plugin.debugLog("BuiltByBit version: " + bbbVersion);
                    if (bbbVersion != null && isNewerVersion(bbbVersion, currentVersion)) {
                        if (newestVersion == null || isNewerVersion(bbbVersion, newestVersion)) {
                            newestVersion = bbbVersion;
                            newestSource = "BuiltByBit";
                            newestUrl = BUILTBYBIT_URL;
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("BuiltByBit update check failed: " + e.getMessage());
                }
            }

            // ---- Store the result ----
            if (newestVersion != null) {
                this.latestVersion = newestVersion;
                this.updateSource = newestSource;
                this.updateUrl = newestUrl;
                this.updateAvailable = true;

                // Console warning
                logUpdate(currentVersion);
            } else {
                plugin.debugLog("No update found. Current: " + currentVersion);
            }
        });
    }

    /**
     * Checks SpigotMC for the latest version.
     */
    private String checkSpigot() throws Exception {
        String url = "https://api.spigotmc.org/legacy/update.php?resource=" + SPIGOT_RESOURCE_ID;
        // The legacy endpoint returns the version as plain text, so only surrounding whitespace is
        // trimmed.
        return httpGet(url, null).trim();
    }

    /**
     * Checks Modrinth for the latest version via their API.
     */
    private String checkModrinth() throws Exception {
        String url = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_SLUG + "/version";
        String response = httpGet(url, null);
        JsonArray versions = JsonParser.parseString(response).getAsJsonArray();
        if (!versions.isEmpty()) {
            // Uses the first element of the array as the latest version and takes no other
            // ordering into account.
            JsonObject latest = versions.get(0).getAsJsonObject();
            // Throws if version_number is missing, and that is caught in check().
            return latest.get("version_number").getAsString();
        }
        return null;
    }

    /**
     * Checks BuiltByBit for the latest version via their API.
     */
    private String checkBuiltByBit() throws Exception {
        String url = "https://api.builtbybit.com/v1/resources/" + BUILTBYBIT_RESOURCE_ID + "/versions/latest";
        // The token is sent with the "Shared" scheme in the Authorization header.
        String response = httpGet(url, "Shared " + BUILTBYBIT_API_TOKEN);
        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
        if (json.has("data")) {
            JsonObject data = json.getAsJsonObject("data");
            if (data.has("name")) {
                return data.get("name").getAsString();
            }
        }
        return null;
    }

    /**
     * Helper method to make a GET request and return the response body.
     *
     * @param urlString     The URL to fetch.
     * @param authorization The Authorization header value (or null for no auth).
     * @return The response body as a string.
     */
    private String httpGet(String urlString, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(urlString).toURL().openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "v0idChat/" + plugin.getPluginMeta().getVersion());

        if (authorization != null && !authorization.isEmpty()) {
            connection.setRequestProperty("Authorization", authorization);
        }

        // getInputStream throws on an HTTP error status, so any error becomes an exception that
        // the caller logs.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped. This does no harm to JSON or to the single-line Spigot
                // reply.
                sb.append(line);
            }
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Logs the update notification to the console.
     */
    private void logUpdate(String currentVersion) {
        plugin.getLogger().warning("A new version of v0idChat is available!");
        plugin.getLogger().warning("Current: v" + currentVersion + " → Latest: v" + latestVersion + " (" + updateSource + ")");
    }

    /**
     * Sends an update notification to a player if they have permission and an update is available.
     */
    public void notifyPlayer(Player player) {
        if (!updateAvailable) return;
        // Ops are notified even without the permission.
        if (!player.isOp() && !player.hasPermission("v0idchat.admin")) return;

        String currentVersion = plugin.getPluginMeta().getVersion();

        // Build a clickable link component
        Component sourceComponent = mm.deserialize("<color:#00E5FF>" + updateSource + "</color>")
            .clickEvent(ClickEvent.openUrl(updateUrl))
            .hoverEvent(HoverEvent.showText(
                mm.deserialize("<gray>Click to open <color:#00E5FF>" + updateSource + "</color>\n<dark_gray>" + updateUrl)
            ));

        Component message = mm.deserialize(
            "<st>                       </st> " +
            "<gradient:#00E5FF:#92E1E2><bold>ᴠᴏɪᴅᴄʜᴀᴛ</bold></gradient> " +
            "<st>                       </st>\n" +
            "<gray> A new update is available!\n" +
            "<gray> Current: <red>v" + currentVersion + " <gray>→ Latest: <green>v" + latestVersion + "\n" +
            "<gray> Source: ")
            .append(sourceComponent)
            .append(mm.deserialize("\n<st>                                                             </st>"));

        player.sendMessage(message);
    }

    /**
     * @return true if a newer version was found.
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getUpdateSource() {
        return updateSource;
    }

    /**
     * Simple version comparison that handles dotted version numbers.
     *
     * @param remoteVersion  The version from the API (e.g. "8.4.0").
     * @param currentVersion The currently installed version (e.g. "8.3.2").
     * @return true if remoteVersion is strictly newer than currentVersion.
     */
    private boolean isNewerVersion(String remoteVersion, String currentVersion) {
        // Exact matches are rejected early, ignoring case.
        if (remoteVersion.equalsIgnoreCase(currentVersion)) return false;

        // Every character except digits and dots is removed, so "8.4.0-SNAPSHOT" compares as 8.4.0
        // and a suffix alone never makes a version newer.
        String[] remoteParts = remoteVersion.replaceAll("[^0-9.]", "").split("\\.");
        String[] currentParts = currentVersion.replaceAll("[^0-9.]", "").split("\\.");

        // Missing parts count as 0, so "8.4" against "8.4.0" gives false, while "8.4.1" against
        // "8.4" gives true.
        int length = Math.max(remoteParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            int remotePart = i < remoteParts.length ? parseIntSafe(remoteParts[i]) : 0;
            int currentPart = i < currentParts.length ? parseIntSafe(currentParts[i]) : 0;

            if (remotePart > currentPart) return true;
            if (remotePart < currentPart) return false;
        }

        return false;
    }

    /**
     * Empty or overflowing parts, such as the "" left by "1..2", count as 0 instead of failing the
     * comparison.
     */
    private int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
