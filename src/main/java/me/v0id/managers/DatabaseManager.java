/*
 * Keeps players, their ignore lists, per-player color and PM settings, and chat game wins in an
 * SQLite file named database.db. initialize must run before any query. Until it has opened the
 * connection, and after close, prepare throws, and each method falls back to its empty answer: an
 * empty set or list, null, 0, -1, false, or true for PMs. Settings rows are upserted one column at
 * a time, so a row made by one setter gets the table defaults for its other columns. Wins are
 * stored one row per win, and totals, records and the leaderboard are worked out from those rows
 * at query time.
 */
package me.v0id.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.v0id.V0idChat;

/**
 * Stores player data in an SQLite file in the plugin's data folder. One connection is shared, and
 * every method is synchronized, so calls from the main thread and from async tasks take turns. A
 * failed query is logged and the caller gets the answer for "nothing stored".
 */
public class DatabaseManager {

    private final V0idChat plugin;
    /**
     * Shared by every method; null before initialize, when the driver or connection could not be
     * loaded, and after close.
     */
    private Connection connection;

    public DatabaseManager(V0idChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database file and creates the tables that are absent. If this fails the
     * connection stays null and every later call logs and returns its empty answer.
     */
    public synchronized void initialize() {
        File folder = plugin.getDataFolder();
        if (!folder.exists()) {
            // The folder has to exist so the database file can be created inside it.
            folder.mkdirs();
        }
        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite: URL
            // below.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "database.db").getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS leaves existing tables and their rows as they are on every start
                // after the first.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS players ("
                        + "uuid TEXT PRIMARY KEY, name TEXT NOT NULL, first_join INTEGER NOT NULL)");
                // The composite key allows one row per ignorer/ignored pair, which is what lets
                // addIgnore use INSERT OR IGNORE for repeats.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS ignores ("
                        + "ignorer TEXT NOT NULL, ignored TEXT NOT NULL, PRIMARY KEY (ignorer, ignored))");
                // A row created by setting only a color gets pms_enabled 1 from this DEFAULT, so
                // PMs stay enabled for that player.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_settings ("
                        + "uuid TEXT PRIMARY KEY, chat_color TEXT, nick_color TEXT, pms_enabled INTEGER NOT NULL DEFAULT 1)");
                // One row per win; the AUTOINCREMENT id grows with each insert, which the
                // leaderboard uses to find a player's latest name.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS chat_game_wins ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, player_name TEXT NOT NULL, "
                        + "game_type TEXT NOT NULL, time_seconds REAL NOT NULL, won_at INTEGER NOT NULL)");
            }
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open the database: " + e.getMessage(), e);
        }
    }

    public synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the database: " + e.getMessage());
        }
        // Set to null even when closing failed, so later calls take the not-open path in prepare
        // and a second close returns at once.
        connection = null;
    }

    private PreparedStatement prepare(String sql) throws SQLException {
        // Throwing here lets each caller handle a closed or never-opened database in its own
        // catch, like any failed query.
        if (connection == null) throw new SQLException("database is not open");
        return connection.prepareStatement(sql);
    }

    private void logFailure(String action, SQLException e) {
        // Logged as a warning without a stack trace, unlike the severe log with the exception in
        // initialize.
        plugin.getLogger().warning("Database error while " + action + ": " + e.getMessage());
    }

    // ── Ignores ──────────────────────────────────────────────────────────────

    public synchronized Set<UUID> getIgnoredPlayers(UUID ignorer) {
        Set<UUID> ignored = new HashSet<>();
        try (PreparedStatement ps = prepare("SELECT ignored FROM ignores WHERE ignorer = ?")) {
            ps.setString(1, ignorer.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ignored.add(UUID.fromString(rs.getString(1)));
                }
            }
        } catch (SQLException e) {
            logFailure("loading ignores", e);
            // A fresh set on failure drops any UUIDs read before the error, so callers never get a
            // partial list.
            return new HashSet<>();
        }
        return ignored;
    }

    public synchronized void addIgnore(UUID ignorer, UUID ignored) {
        // Adding a pair that is already stored changes nothing and raises no error.
        try (PreparedStatement ps = prepare("INSERT OR IGNORE INTO ignores (ignorer, ignored) VALUES (?, ?)")) {
            ps.setString(1, ignorer.toString());
            ps.setString(2, ignored.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logFailure("adding an ignore", e);
        }
    }

    public synchronized void removeIgnore(UUID ignorer, UUID ignored) {
        // Removing a pair that is not stored deletes nothing and is not an error.
        try (PreparedStatement ps = prepare("DELETE FROM ignores WHERE ignorer = ? AND ignored = ?")) {
            ps.setString(1, ignorer.toString());
            ps.setString(2, ignored.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logFailure("removing an ignore", e);
        }
    }

    // ── Player settings ──────────────────────────────────────────────────────

    public synchronized String getPlayerChatColor(UUID uuid) {
        return getSetting("chat_color", uuid);
    }

    public synchronized void setPlayerChatColor(UUID uuid, String preset) {
        setSetting("chat_color", uuid, preset);
    }

    public synchronized String getPlayerNickColor(UUID uuid) {
        return getSetting("nick_color", uuid);
    }

    public synchronized void setPlayerNickColor(UUID uuid, String preset) {
        setSetting("nick_color", uuid, preset);
    }

    /**
     * True when nothing is stored for the player, so PMs start enabled.
     */
    public synchronized boolean hasPMsEnabled(UUID uuid) {
        try (PreparedStatement ps = prepare("SELECT pms_enabled FROM player_settings WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return !rs.next() || rs.getInt(1) != 0;
            }
        } catch (SQLException e) {
            logFailure("loading the PM setting", e);
            // A failed lookup also counts as enabled, matching the answer for a player with no
            // row.
            return true;
        }
    }

    public synchronized void setPMsEnabled(UUID uuid, boolean enabled) {
        // Stored as 1 or 0, the form hasPMsEnabled compares against 0.
        setSetting("pms_enabled", uuid, enabled ? 1 : 0);
    }

    /**
     * The column name comes only from the constants in this class; the values are parameters.
     */
    private String getSetting(String column, UUID uuid) {
        try (PreparedStatement ps = prepare("SELECT " + column + " FROM player_settings WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // No row and a row whose column is NULL both come back as null.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            logFailure("loading " + column, e);
            return null;
        }
    }

    private void setSetting(String column, UUID uuid, Object value) {
        // Upserts one column: a new row gets this column plus the table defaults for the rest, and
        // an existing row has only this column changed. For example, setPlayerChatColor for a new
        // player stores the preset with nick_color NULL and pms_enabled 1.
        try (PreparedStatement ps = prepare("INSERT INTO player_settings (uuid, " + column + ") VALUES (?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET " + column + " = excluded." + column)) {
            ps.setString(1, uuid.toString());
            ps.setObject(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            logFailure("saving " + column, e);
        }
    }

    // ── Players ──────────────────────────────────────────────────────────────

    /**
     * Stores the player's current name; the first-join time is kept from the first insert.
     */
    public synchronized void upsertPlayer(UUID uuid, String name) {
        try (PreparedStatement ps = prepare("INSERT INTO players (uuid, name, first_join) VALUES (?, ?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            // Bound on every call, but the conflict branch updates only name, so a later join
            // keeps the stored first_join. Joins at times 100 and 200 leave first_join at 100 and
            // name at the newest one.
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logFailure("saving a player", e);
        }
    }

    /**
     * True only when the player had no row before this call. A failed lookup answers false, so a
     * broken database never announces every join as a first one.
     */
    public synchronized boolean upsertPlayerAndCheckFirstJoin(UUID uuid, String name) {
        boolean known;
        try (PreparedStatement ps = prepare("SELECT 1 FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                known = rs.next();
            }
        } catch (SQLException e) {
            logFailure("checking the first join", e);
            return false;
        }
        // The SELECT above and this insert run under one lock, since the monitor is reentrant, so
        // no other call of this class can add the row in between and make two joins both report a
        // first one.
        upsertPlayer(uuid, name);
        return !known;
    }

    // ── Chat games ───────────────────────────────────────────────────────────

    public synchronized void recordChatGameWin(UUID uuid, String name, String gameType, double seconds) {
        try (PreparedStatement ps = prepare("INSERT INTO chat_game_wins (uuid, player_name, game_type, time_seconds, won_at) "
                + "VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, gameType);
            ps.setDouble(4, seconds);
            // won_at is in epoch milliseconds, like first_join.
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logFailure("recording a chat game win", e);
        }
    }

    public synchronized int getChatGameTotalWins(UUID uuid) {
        try (PreparedStatement ps = prepare("SELECT COUNT(*) FROM chat_game_wins WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) yields one row even when there are no wins, so that case gives 0 from
                // the count itself.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            logFailure("counting chat game wins", e);
            return 0;
        }
    }

    /**
     * The player's lowest time in seconds, for one game type or, with null, for any; negative
     * when there is none.
     */
    public synchronized double getChatGameBestRecord(UUID uuid, String gameType) {
        String sql = "SELECT MIN(time_seconds) FROM chat_game_wins WHERE uuid = ?"
                + (gameType != null ? " AND game_type = ?" : "");
        try (PreparedStatement ps = prepare(sql)) {
            ps.setString(1, uuid.toString());
            if (gameType != null) ps.setString(2, gameType);
            try (ResultSet rs = ps.executeQuery()) {
                // MIN over no matching rows still returns one row holding NULL, so wasNull, not
                // rs.next, is what tells a missing record from a real time; getDouble would read 0
                // there.
                if (rs.next()) {
                    double best = rs.getDouble(1);
                    if (!rs.wasNull()) return best;
                }
                return -1;
            }
        } catch (SQLException e) {
            logFailure("loading a chat game record", e);
            return -1;
        }
    }

    /**
     * One row per player, best first: by lowest time for "records", by most wins for any other
     * sortBy. The name is the one of the player's latest win.
     */
    public synchronized List<Map<String, Object>> getChatGameLeaderboard(String sortBy, String gameType, int limit) {
        String filter = gameType != null ? " WHERE game_type = ?" : "";
        // Only these two fixed strings reach the ORDER BY, and the second key breaks ties: two
        // players with 5 wins each are ranked by the lower best_time.
        String order = "records".equals(sortBy) ? "best_time ASC, wins DESC" : "wins DESC, best_time ASC";
        // The correlated subquery takes the player_name of the row with the highest id for that
        // uuid, and it has no game type filter, so the name comes from the latest win of any type.
        String sql = "SELECT (SELECT w2.player_name FROM chat_game_wins w2 WHERE w2.uuid = w.uuid ORDER BY w2.id DESC LIMIT 1)"
                + " AS player_name, COUNT(*) AS wins, MIN(time_seconds) AS best_time"
                + " FROM chat_game_wins w" + filter + " GROUP BY uuid ORDER BY " + order + " LIMIT ?";
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql)) {
            // Placeholders are numbered in order: with a game type it takes 1 and the limit takes
            // 2, otherwise the limit takes 1.
            int index = 1;
            if (gameType != null) ps.setString(index++, gameType);
            ps.setInt(index, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("player_name", rs.getString("player_name"));
                    row.put("wins", rs.getInt("wins"));
                    // best_time is never NULL here, since each group has at least one row and
                    // time_seconds is NOT NULL.
                    row.put("best_time", rs.getDouble("best_time"));
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            logFailure("loading the chat game leaderboard", e);
            return new ArrayList<>();
        }
        return rows;
    }
}
