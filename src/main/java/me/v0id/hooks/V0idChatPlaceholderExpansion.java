/*
 * Registers the "v0idchat" PlaceholderAPI expansion, so %v0idchat_<params>% resolves for online
 * players from the plugin's managers and database. onRequest matches fixed keys first, then the
 * prefixes for per-game records and leaderboards, and passes leaderboard keys to
 * handleLeaderboardPlaceholder. A null return leaves the placeholder unresolved.
 */
package me.v0id.hooks;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.v0id.V0idChat;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class V0idChatPlaceholderExpansion extends PlaceholderExpansion {

    private final V0idChat plugin;

    public V0idChatPlaceholderExpansion(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "v0idchat";
    }

    @Override
    public @NotNull String getAuthor() {
        // This uses the author list's toString, so the bracketed form such as "[a, b]" is shown.
        return plugin.getPluginMeta().getAuthors().toString();
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Every value needs a live Player, so offline or missing players get null.
        if (player == null || !player.isOnline()) return null;

        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer == null) return null;

        // Keys are matched case-insensitively, and status values come back as text that still
        // carries color tags such as "<green>".
        switch (params.toLowerCase()) {
            case "nick":
                return plugin.getNickColorManager().formatNickname(onlinePlayer);

            case "togglepm":
                boolean pmEnabled = plugin.getPrivateMessageManager().isPMEnabled(onlinePlayer.getUniqueId());
                return pmEnabled ? "<green>Enabled" : "<red>Disabled";

            case "afk":
                boolean isAfk = plugin.getAfkManager().isAfk(onlinePlayer.getUniqueId());
                return isAfk ? "<red>AFK" : "<green>Online";

            case "socialspy":
                boolean spying = plugin.getSocialSpyManager().isSpying(onlinePlayer);
                return spying ? "<green>Enabled" : "<red>Disabled";

            case "staffchat":
                boolean inStaffChat = plugin.getStaffChatManager().isInStaffChat(onlinePlayer);
                return inStaffChat ? "<green>Enabled" : "<red>Disabled";

            // Chat game stats
            case "chatgames_wins":
                return String.valueOf(plugin.getDatabaseManager().getChatGameTotalWins(onlinePlayer.getUniqueId()));
            case "chatgames_record":
                double record = plugin.getDatabaseManager().getChatGameBestRecord(onlinePlayer.getUniqueId(), null);
                // A negative record shows "-", and otherwise one decimal is kept, so 12.345
                // becomes "12.3s".
                return record < 0 ? "-" : String.format("%.1fs", record);
        }

        // Handle specific game record placeholders: %v0idchat_chatgames_record_<type>%
        if (params.toLowerCase().startsWith("chatgames_record_")) {
            String gameType = params.toLowerCase().substring("chatgames_record_".length());
            double gameRecord = plugin.getDatabaseManager().getChatGameBestRecord(onlinePlayer.getUniqueId(), gameType);
            return gameRecord < 0 ? "-" : String.format("%.1fs", gameRecord);
        }

        // Handle leaderboard placeholders: %v0idchat_chatgames_top_<sortBy>_<rank>_<field>%
        // or: %v0idchat_chatgames_top_<sortBy>_<rank>_<gameType>_<field>%
        if (params.toLowerCase().startsWith("chatgames_top_")) {
            return handleLeaderboardPlaceholder(params.toLowerCase().substring("chatgames_top_".length()));
        }

        return null;
    }

    /**
     * Parses the part after "chatgames_top_" and reads one row of a leaderboard fetched with rank
     * as its limit. Any parse or lookup error, such as a non-numeric rank, gives null.
     */
    private String handleLeaderboardPlaceholder(String params) {
        try {
            // Format: <sortBy>_<rank>_<field> or <sortBy>_<rank>_<gameType>_<field>
            String[] parts = params.split("_");
            if (parts.length < 3) return null;

            String sortBy = parts[0];
            int rank = Integer.parseInt(parts[1]);
            String gameType = null;
            String field;

            // For example, "wins_3_name" gives sortBy "wins", rank 3 and field "name", while
            // "records_1_trivia_value" adds game type "trivia". A game type containing an
            // underscore makes more than four parts and gives null.
            if (parts.length == 3) {
                // parts = [sortBy, rank, field]
                field = parts[2];
            } else if (parts.length == 4) {
                // parts = [sortBy, rank, gameType, field]
                gameType = parts[2];
                field = parts[3];
            } else {
                return null;
            }

            List<Map<String, Object>> leaderboard = plugin.getDatabaseManager()
                    .getChatGameLeaderboard(sortBy, gameType, rank);

            // Fewer rows than the rank shows "-", and with rank 3 the row read below is at index
            // 2.
            if (leaderboard.size() < rank) return "-";

            Map<String, Object> entry = leaderboard.get(rank - 1);

            if ("name".equals(field)) {
                return (String) entry.get("player_name");
            } else if ("value".equals(field)) {
                // Only "records" shows best_time as seconds with one decimal, and any other sort
                // shows the wins count.
                if ("records".equals(sortBy)) {
                    return String.format("%.1fs", ((Double) entry.get("best_time")).doubleValue());
                } else {
                    return String.valueOf(entry.get("wins"));
                }
            }

            // Fields other than "name" and "value" resolve to null.
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
