/*
 * Persists islands over JDBC: one island_islands row per island, child tables for members, coops,
 * bans, upgrades and task progress, and a table of freed slots still waiting for block cleanup.
 * Every method works on the caller's Connection and never commits or closes it, so the caller owns
 * the transaction. Reads go through load, which runs one filtered query for the island rows and
 * then one query per child table with the same filter. Writes go through insert and update, which
 * write the island row and pass a before/after pair to writeChildren so only the differences are
 * written. migrate has to run first so the tables exist; delete then parks a slot in
 * island_dirty_slots, where occupiedSlots keeps it reserved until clearDirtySlot removes it.
 */
package com.renlaza.speawaysdk.island.internal.storage;

import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandSettings;
import com.renlaza.speawaysdk.island.api.task.TaskProgress;
import com.renlaza.speawaysdk.island.internal.model.IslandData;
import com.renlaza.speawaysdk.island.internal.model.SettingsCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * JDBC access to the island tables. Optimistic locking: an update is applied only when its {@code version}
 * matches, so two writers racing on the same island cannot silently overwrite each other. Schema is versioned
 * and migrated idempotently.
 */
public final class IslandRepository {

    /** Bump when {@link #migrateLocked} gains a step. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * A leaderboard row: {@code island_islands} columns only, none of the member/coop/ban/upgrade collections.
     */
    public record TopRow(UUID islandId, UUID owner, String name, long level, long points) {
    }

    /**
     * A slot freed by {@link #delete}, waiting for its host server to wipe its blocks.
     */
    public record DirtySlot(String hostServer, String gameModeId, int slot, String world, int centerX, int centerZ) {
    }

    /**
     * Column order here sets the order of the seventeen placeholders in insert and, through
     * prefixed, the select list in load. Adding a column means changing the parameter indices in
     * insert and the ResultRow built in load.
     */
    private static final String ISLAND_COLUMNS =
            "id, gamemode, owner_uuid, name, host_server, world, slot_index, center_x, center_y, center_z, "
                    + "home, level, points, settings, version, created_at, last_active";

    /**
     * Creates or upgrades the schema on the given connection. Databases other than MySQL go
     * straight to migrateLocked. On MySQL the whole migration runs while a named lock is held.
     */
    public void migrate(Connection c) throws SQLException {
        // The product name is lowercased with Locale.ROOT, so the substring test does not depend
        // on the JVM's default locale.
        if (!c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("mysql")) {
            migrateLocked(c);
            return;
        }
        // On MySQL a named session lock serialises servers migrating the same database at once.
        try (Statement lock = c.createStatement();
             ResultSet rs = lock.executeQuery("SELECT GET_LOCK('renlaza_islands_migrate', 60)")) {
            // GET_LOCK returns 1 when the lock is taken, 0 when the 60 second wait runs out, and
            // NULL on error. getInt reads NULL as 0, so both failures end up here and
            // migrateLocked never runs.
            if (!rs.next() || rs.getInt(1) != 1) {
                throw new SQLException("Could not take the island migration lock");
            }
        }
        try {
            migrateLocked(c);
        } finally {
            // The release runs in the finally block, so the lock is given up even when a migration
            // step throws, before that exception propagates.
            try (Statement unlock = c.createStatement()) {
                unlock.execute("DO RELEASE_LOCK('renlaza_islands_migrate')");
            }
        }
    }

    /**
     * Reads the highest version stamped so far, applies each step numbered above it, then stamps
     * SCHEMA_VERSION. Each step uses IF NOT EXISTS or a metadata check, so running it again after
     * a partial failure does not trip over objects that already exist.
     */
    private void migrateLocked(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS island_schema (version INT NOT NULL)");
        }
        // Stays 0 on a fresh database: MAX over an empty table gives one row holding NULL, getInt
        // returns that as 0, and so every step runs.
        int current = 0;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM island_schema")) {
            if (rs.next()) {
                current = rs.getInt(1);
            }
        }
        // Already migrated, possibly by another server.
        if (current >= SCHEMA_VERSION) {
            return;
        }
        // Step 1 creates every table. The two UNIQUE constraints mean a player owns at most one
        // island per gamemode, and a host never has two islands on the same slot index within one
        // gamemode.
        if (current < 1) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS island_islands ("
                        + "id VARCHAR(36) NOT NULL PRIMARY KEY,"
                        + "gamemode VARCHAR(32) NOT NULL,"
                        + "owner_uuid VARCHAR(36) NOT NULL,"
                        + "name VARCHAR(64) NOT NULL,"
                        + "host_server VARCHAR(64) NOT NULL,"
                        + "world VARCHAR(64) NOT NULL,"
                        + "slot_index INT NOT NULL,"
                        + "center_x INT NOT NULL,"
                        + "center_y INT NOT NULL,"
                        + "center_z INT NOT NULL,"
                        + "home VARCHAR(160) NULL,"
                        + "level BIGINT NOT NULL DEFAULT 0,"
                        + "points BIGINT NOT NULL DEFAULT 0,"
                        + "settings TEXT NOT NULL,"
                        + "version BIGINT NOT NULL,"
                        + "created_at BIGINT NOT NULL,"
                        + "last_active BIGINT NOT NULL,"
                        + "UNIQUE (owner_uuid, gamemode),"
                        + "UNIQUE (host_server, gamemode, slot_index))");
                // UNIQUE (player_uuid, gamemode) lets a player belong to at most one island per
                // gamemode. That is why findByMember with a gamemode can take the first result.
                st.execute("CREATE TABLE IF NOT EXISTS island_members ("
                        + "island_id VARCHAR(36) NOT NULL,"
                        + "player_uuid VARCHAR(36) NOT NULL,"
                        + "gamemode VARCHAR(32) NOT NULL,"
                        + "role VARCHAR(16) NOT NULL,"
                        + "joined_at BIGINT NOT NULL,"
                        + "PRIMARY KEY (island_id, player_uuid),"
                        + "UNIQUE (player_uuid, gamemode))");
                st.execute("CREATE TABLE IF NOT EXISTS island_coops ("
                        + "island_id VARCHAR(36) NOT NULL,"
                        + "player_uuid VARCHAR(36) NOT NULL,"
                        + "PRIMARY KEY (island_id, player_uuid))");
                st.execute("CREATE TABLE IF NOT EXISTS island_bans ("
                        + "island_id VARCHAR(36) NOT NULL,"
                        + "player_uuid VARCHAR(36) NOT NULL,"
                        + "banned_at BIGINT NOT NULL,"
                        + "PRIMARY KEY (island_id, player_uuid))");
                st.execute("CREATE TABLE IF NOT EXISTS island_upgrades ("
                        + "island_id VARCHAR(36) NOT NULL,"
                        + "upgrade_id VARCHAR(64) NOT NULL,"
                        + "level INT NOT NULL,"
                        + "PRIMARY KEY (island_id, upgrade_id))");
                st.execute("CREATE TABLE IF NOT EXISTS island_task_progress ("
                        + "island_id VARCHAR(36) NOT NULL,"
                        + "task_id VARCHAR(64) NOT NULL,"
                        + "progress BIGINT NOT NULL,"
                        + "completions INT NOT NULL,"
                        + "completed_at BIGINT NOT NULL,"
                        + "PRIMARY KEY (island_id, task_id))");
                // Keyed on host, gamemode and slot like the slot uniqueness on island_islands, so
                // each slot has at most one pending cleanup row.
                st.execute("CREATE TABLE IF NOT EXISTS island_dirty_slots ("
                        + "host_server VARCHAR(64) NOT NULL,"
                        + "gamemode VARCHAR(32) NOT NULL,"
                        + "slot_index INT NOT NULL,"
                        + "world VARCHAR(64) NOT NULL,"
                        + "center_x INT NOT NULL,"
                        + "center_z INT NOT NULL,"
                        + "PRIMARY KEY (host_server, gamemode, slot_index))");
            }
            // MySQL has no CREATE INDEX IF NOT EXISTS, so createIndex checks the metadata first.
            createIndex(c, "idx_island_host", "island_islands (host_server, gamemode)");
            // These two indexes cover the (host_server, gamemode) filter of findHosted and
            // islandCountByHost, and the (gamemode, level) ordering used by top.
            createIndex(c, "idx_island_level", "island_islands (gamemode, level)");
        }
        // Each successful migration appends a row instead of updating a single row. Readers take
        // MAX(version), so the extra rows do no harm.
        try (PreparedStatement stamp = c.prepareStatement("INSERT INTO island_schema (version) VALUES (?)")) {
            stamp.setInt(1, SCHEMA_VERSION);
            stamp.executeUpdate();
        }
    }

    /**
     * Creates an index only when the table's metadata lists no index with that name, compared
     * case-insensitively.
     */
    private static void createIndex(Connection c, String name, String onClause) throws SQLException {
        // onClause must start with the bare table name and a space. For "island_islands (gamemode,
        // level)" this yields "island_islands".
        String table = onClause.substring(0, onClause.indexOf(' '));
        // Skip when an index of that name already exists on the table.
        try (ResultSet rs = c.getMetaData().getIndexInfo(c.getCatalog(), null, table, false, false)) {
            while (rs.next()) {
                if (name.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                    return;
                }
            }
        }
        try (Statement st = c.createStatement()) {
            // The name and clause go straight into the DDL text. Only the fixed values from
            // migrateLocked are passed in.
            st.execute("CREATE INDEX " + name + " ON " + onClause);
        }
    }

    // --- reads -----------------------------------------------------------------------------------

    public Optional<IslandData> findById(Connection c, UUID id) throws SQLException {
        // The where fragment refers to the island table through the alias i that load gives it.
        return load(c, "i.id = ?", List.of(id.toString())).stream().findFirst();
    }

    /** The island a player belongs to in one gamemode. */
    public Optional<IslandData> findByMember(Connection c, UUID player, String gameModeId) throws SQLException {
        // Matches the island where the player has an island_members row, whatever their role. The
        // unique key on (player_uuid, gamemode) allows at most one such row.
        return load(c, "i.id IN (SELECT island_id FROM island_members WHERE player_uuid = ? AND gamemode = ?)",
                List.of(player.toString(), gameModeId)).stream().findFirst();
    }

    /** Every island a player belongs to across all gamemodes. */
    public List<IslandData> findByMember(Connection c, UUID player) throws SQLException {
        // Returns one island for each gamemode the player belongs to, in the order the database
        // returns the island rows.
        return load(c, "i.id IN (SELECT island_id FROM island_members WHERE player_uuid = ?)",
                List.of(player.toString()));
    }

    /** Islands hosted on {@code hostServer} in a gamemode. */
    public List<IslandData> findHosted(Connection c, String hostServer, String gameModeId) throws SQLException {
        return load(c, "i.host_server = ? AND i.gamemode = ?", List.of(hostServer, gameModeId));
    }

    public Optional<IslandData> findByOwnerName(Connection c, String name, String gameModeId) throws SQLException {
        // Compares the island's own name column, not a player name, and lowercases both sides so
        // case is ignored. If several islands in the gamemode share a name, only the first row
        // returned is used.
        return load(c, "LOWER(i.name) = LOWER(?) AND i.gamemode = ?", List.of(name, gameModeId)).stream().findFirst();
    }

    /**
     * Slot indices in use on a host for a gamemode. Dirty slots count as occupied, so a slot still holding a
     * deleted island's blocks is not reused.
     */
    public Set<Integer> occupiedSlots(Connection c, String hostServer, String gameModeId) throws SQLException {
        // Reads slot_index from both tables into one set, so a slot listed in both counts only
        // once.
        Set<Integer> slots = new HashSet<>();
        // The table name is concatenated from this fixed list and never from input; only host and
        // gamemode are bound as parameters.
        for (String table : List.of("island_islands", "island_dirty_slots")) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT slot_index FROM " + table + " WHERE host_server = ? AND gamemode = ?")) {
                ps.setString(1, hostServer);
                ps.setString(2, gameModeId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        slots.add(rs.getInt(1));
                    }
                }
            }
        }
        return slots;
    }

    /** Island count per hosting server for a gamemode. */
    public Map<String, Integer> islandCountByHost(Connection c, String gameModeId) throws SQLException {
        // A host with no islands in the gamemode is missing from the map rather than mapped to 0.
        Map<String, Integer> counts = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT host_server, COUNT(*) FROM island_islands WHERE gamemode = ? GROUP BY host_server")) {
            ps.setString(1, gameModeId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    counts.put(rs.getString(1), rs.getInt(2));
                }
            }
        }
        return counts;
    }

    /**
     * The leaderboard: one query, ordered and capped in the database, no island hydrated.
     */
    public List<TopRow> top(Connection c, String gameModeId, int limit) throws SQLException {
        List<TopRow> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, owner_uuid, name, level, points FROM island_islands "
                        + "WHERE gamemode = ? ORDER BY level DESC, points DESC, created_at ASC LIMIT ?")) {
            ps.setString(1, gameModeId);
            // A limit of 0 or below is raised to 1, so the query always asks for at least one row.
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new TopRow(
                            UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2)),
                            rs.getString(3), rs.getLong(4), rs.getLong(5)));
                }
            }
        }
        return rows;
    }

    /**
     * The slots a delete left behind on this host, waiting to be cleaned.
     */
    public List<DirtySlot> dirtySlots(Connection c, String hostServer) throws SQLException {
        // Returns every pending slot on the host across all gamemodes, each holding exactly the
        // values delete recorded.
        List<DirtySlot> slots = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT host_server, gamemode, slot_index, world, center_x, center_z "
                        + "FROM island_dirty_slots WHERE host_server = ?")) {
            ps.setString(1, hostServer);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    slots.add(new DirtySlot(rs.getString(1), rs.getString(2), rs.getInt(3),
                            rs.getString(4), rs.getInt(5), rs.getInt(6)));
                }
            }
        }
        return slots;
    }

    // --- task progress ---------------------------------------------------------------------------

    /**
     * The island's task rows, keyed by task id.
     */
    public Map<String, TaskProgress> taskProgress(Connection c, UUID island) throws SQLException {
        // The primary key (island_id, task_id) keeps one row per task, so no put replaces another.
        // An island with no rows gives an empty map. load never reads this table, so task progress
        // is fetched only here.
        Map<String, TaskProgress> rows = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT task_id, progress, completions, completed_at FROM island_task_progress WHERE island_id = ?")) {
            ps.setString(1, island.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TaskProgress row = new TaskProgress(rs.getString(1), rs.getLong(2), rs.getInt(3), rs.getLong(4));
                    rows.put(row.taskId(), row);
                }
            }
        }
        return rows;
    }

    // --- writes ----------------------------------------------------------------------------------

    public void insert(Connection c, IslandData data) throws SQLException {
        // The unique keys make this insert fail when the owner already has an island in this
        // gamemode or the slot is already taken on that host.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO island_islands (" + ISLAND_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, data.id().toString());
            ps.setString(2, data.gameModeId());
            ps.setString(3, data.owner().toString());
            ps.setString(4, data.name());
            ps.setString(5, data.hostServer());
            ps.setString(6, data.world());
            ps.setInt(7, data.slot());
            ps.setInt(8, data.centerX());
            ps.setInt(9, data.centerY());
            ps.setInt(10, data.centerZ());
            // When home is null, encodeHome returns null and the nullable home column stores NULL.
            ps.setString(11, encodeHome(data.home()));
            ps.setLong(12, data.level());
            ps.setLong(13, data.points());
            // Settings are stored as encoded text; load reads them back through
            // SettingsCodec.decode with IslandSettings.defaults().
            ps.setString(14, SettingsCodec.encode(data.settings()));
            ps.setLong(15, data.version());
            ps.setLong(16, data.createdAt());
            ps.setLong(17, data.lastActive());
            ps.executeUpdate();
        }
        // A freshly created island has no rows yet, so every child set is pure inserts.
        writeChildren(c, data.edit(builder -> {
            // Task progress is not part of this diff. It is written separately through
            // saveTaskProgress.
            builder.members.clear();
            builder.coops.clear();
            builder.bans.clear();
            builder.upgrades.clear();
        }), data);
    }

    /**
     * @return false when the stored version no longer matches {@code before} - another writer got there first.
     */
    public boolean update(Connection c, IslandData before, IslandData after) throws SQLException {
        // Writes only owner, name, host, home and settings. Level, points and last activity go
        // through updateStats, and this method never changes world, slot or center coordinates.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE island_islands SET owner_uuid = ?, name = ?, host_server = ?, "
                        + "home = ?, settings = ?, version = ? WHERE id = ? AND version = ?")) {
            ps.setString(1, after.owner().toString());
            ps.setString(2, after.name());
            ps.setString(3, after.hostServer());
            ps.setString(4, encodeHome(after.home()));
            ps.setString(5, SettingsCodec.encode(after.settings()));
            // The new version is always before.version + 1, whatever after.version holds. With a
            // stored version of 4, a writer holding 4 sets it to 5; a second writer that also read
            // 4 then matches no row and gets false.
            ps.setLong(6, before.version() + 1);
            ps.setString(7, before.id().toString());
            ps.setLong(8, before.version());
            // Zero rows also results when the island was deleted in the meantime. In either case
            // no child row is touched.
            if (ps.executeUpdate() != 1) {
                return false;
            }
        }
        // Children are diffed against before, so before must match what is stored for the removals
        // and inserts to line up with the existing rows.
        writeChildren(c, before, after);
        return true;
    }

    /** Writes level, points and last activity without optimistic locking. */
    public void updateStats(Connection c, UUID id, long level, long points, long lastActive) throws SQLException {
        // Leaves version alone, so a stats write never makes a pending update fail its version
        // check. An unknown id updates nothing and raises no error.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE island_islands SET level = ?, points = ?, last_active = ? WHERE id = ?")) {
            ps.setLong(1, level);
            ps.setLong(2, points);
            ps.setLong(3, lastActive);
            ps.setString(4, id.toString());
            ps.executeUpdate();
        }
    }

    /** Removes the row and every child set, and records the freed slot as dirty. */
    public void delete(Connection c, IslandData data) throws SQLException {
        // Child tables are cleared first, then the island row. The freed slot is recorded last
        // from the host, gamemode, slot, world and center held in data, not from the stored row.
        String id = data.id().toString();
        for (String table : List.of("island_members", "island_coops", "island_bans",
                "island_upgrades", "island_task_progress")) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE island_id = ?")) {
                ps.setString(1, id);
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM island_islands WHERE id = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
        // From here on occupiedSlots reports the slot as taken, until clearDirtySlot removes this
        // row.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO island_dirty_slots (host_server, gamemode, slot_index, world, center_x, center_z) "
                        + "VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, data.hostServer());
            ps.setString(2, data.gameModeId());
            ps.setInt(3, data.slot());
            ps.setString(4, data.world());
            ps.setInt(5, data.centerX());
            ps.setInt(6, data.centerZ());
            ps.executeUpdate();
        }
    }

    /** Removes the record of a dirty slot. */
    public void clearDirtySlot(Connection c, String hostServer, String gameModeId, int slot) throws SQLException {
        // Matches the full primary key, so at most one row is removed. Clearing a slot with no
        // record does nothing.
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM island_dirty_slots WHERE host_server = ? AND gamemode = ? AND slot_index = ?")) {
            ps.setString(1, hostServer);
            ps.setString(2, gameModeId);
            ps.setInt(3, slot);
            ps.executeUpdate();
        }
    }

    /**
     * Writes the given task rows, replacing any stored row for the same task id.
     */
    public void saveTaskProgress(Connection c, UUID island, Collection<TaskProgress> rows) throws SQLException {
        // Each row is deleted and then inserted, so afterwards the stored row equals the given
        // one. Tasks not in rows keep their stored values, and an empty collection writes nothing.
        String id = island.toString();
        for (TaskProgress row : rows) {
            try (PreparedStatement clear = c.prepareStatement(
                    "DELETE FROM island_task_progress WHERE island_id = ? AND task_id = ?")) {
                clear.setString(1, id);
                clear.setString(2, row.taskId());
                clear.executeUpdate();
            }
            try (PreparedStatement insert = c.prepareStatement(
                    "INSERT INTO island_task_progress (island_id, task_id, progress, completions, completed_at) "
                            + "VALUES (?, ?, ?, ?, ?)")) {
                insert.setString(1, id);
                insert.setString(2, row.taskId());
                insert.setLong(3, row.progress());
                insert.setInt(4, row.completions());
                insert.setLong(5, row.completedAt());
                insert.executeUpdate();
            }
        }
    }

    /** Deletes every task row of an island. */
    public void deleteTaskProgress(Connection c, UUID island) throws SQLException {
        // Unlike delete, this leaves the island row and the other child tables untouched.
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM island_task_progress WHERE island_id = ?")) {
            ps.setString(1, island.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Applies the difference between two snapshots of one island to the child tables. Only changed
     * entries produce statements; an entry equal on both sides is left alone, so its stored
     * joined_at or banned_at is kept.
     */
    private void writeChildren(Connection c, IslandData before, IslandData after) throws SQLException {
        String id = after.id().toString();
        // One timestamp serves as joined_at for every new member and banned_at for every new ban
        // in this call.
        long now = System.currentTimeMillis();

        // Players in before but not in after lose their member row.
        for (UUID removed : diff(before.members().keySet(), after.members().keySet())) {
            delete(c, "island_members", id, removed);
        }
        for (Map.Entry<UUID, IslandRole> member : after.members().entrySet()) {
            IslandRole existing = before.members().get(member.getKey());
            // A player new to the island gets a row carrying the island's gamemode. The unique key
            // on (player_uuid, gamemode) uses that column to reject the player's second island in
            // the same gamemode.
            if (existing == null) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO island_members (island_id, player_uuid, gamemode, role, joined_at) VALUES (?, ?, ?, ?, ?)")) {
                    ps.setString(1, id);
                    ps.setString(2, member.getKey().toString());
                    ps.setString(3, after.gameModeId());
                    ps.setString(4, member.getValue().name());
                    ps.setLong(5, now);
                    ps.executeUpdate();
                }
            } else if (existing != member.getValue()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE island_members SET role = ? WHERE island_id = ? AND player_uuid = ?")) {
                    ps.setString(1, member.getValue().name());
                    ps.setString(2, id);
                    ps.setString(3, member.getKey().toString());
                    ps.executeUpdate();
                }
            }
        }

        // Coops and bans are plain sets: diff(before, after) gives the entries to remove and
        // diff(after, before) the entries to add.
        for (UUID removed : diff(before.coops(), after.coops())) {
            delete(c, "island_coops", id, removed);
        }
        for (UUID added : diff(after.coops(), before.coops())) {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO island_coops (island_id, player_uuid) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, added.toString());
                ps.executeUpdate();
            }
        }

        for (UUID removed : diff(before.bans(), after.bans())) {
            delete(c, "island_bans", id, removed);
        }
        for (UUID added : diff(after.bans(), before.bans())) {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO island_bans (island_id, player_uuid, banned_at) VALUES (?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, added.toString());
                ps.setLong(3, now);
                ps.executeUpdate();
            }
        }

        // Upgrades carry a level, so this is delete-and-reinsert rather than a pure set diff.
        for (Map.Entry<String, Integer> upgrade : after.upgrades().entrySet()) {
            // Objects.equals sees a key missing from before as null, so a newly added upgrade
            // never matches and is written. Example: before {a=1}, after {a=2, b=1}: a is deleted
            // and reinserted at 2, the delete for b removes nothing, and b is inserted at 1.
            if (Objects.equals(before.upgrades().get(upgrade.getKey()), upgrade.getValue())) {
                continue;
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM island_upgrades WHERE island_id = ? AND upgrade_id = ?")) {
                ps.setString(1, id);
                ps.setString(2, upgrade.getKey());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO island_upgrades (island_id, upgrade_id, level) VALUES (?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, upgrade.getKey());
                ps.setInt(3, upgrade.getValue());
                ps.executeUpdate();
            }
        }
        // Upgrades dropped from after are removed last. Keys present in both maps were already
        // handled above.
        for (String removed : diff(before.upgrades().keySet(), after.upgrades().keySet())) {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM island_upgrades WHERE island_id = ? AND upgrade_id = ?")) {
                ps.setString(1, id);
                ps.setString(2, removed);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Shared by the member, coop and ban removals. table only ever receives the fixed names used
     * in writeChildren.
     */
    private static void delete(Connection c, String table, String islandId, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM " + table + " WHERE island_id = ? AND player_uuid = ?")) {
            ps.setString(1, islandId);
            ps.setString(2, player.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Returns the elements of a that are not in b as a new set, leaving both inputs unchanged.
     * Duplicates in a collapse to one.
     */
    private static <T> Set<T> diff(Collection<T> a, Collection<T> b) {
        Set<T> result = new HashSet<>(a);
        result.removeAll(b);
        return result;
    }

    // --- loading ---------------------------------------------------------------------------------

    /**
     * Runs one query for the island rows and a further query per child table, rather than joining them in,
     * so the child collections are not cross-multiplied.
     */
    private List<IslandData> load(Connection c, String where, List<String> params) throws SQLException {
        // Keyed by island id so child rows attach to the right island; insertion order is kept.
        Map<UUID, Partial> partials = new LinkedHashMap<>();
        // prefixed() qualifies every column with the alias i used in the where fragments. Values
        // are still read back by their plain column labels.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + prefixed() + " FROM island_islands i WHERE " + where)) {
            // params fill the ? marks of where in order, so callers list them in the same order as
            // the fragment.
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // ResultRow holds the decoded scalar columns until the child queries have
                    // filled in the collections.
                    ResultRow row = new ResultRow(
                            UUID.fromString(rs.getString("id")),
                            rs.getString("gamemode"),
                            UUID.fromString(rs.getString("owner_uuid")),
                            rs.getString("name"),
                            rs.getString("host_server"),
                            rs.getString("world"),
                            rs.getInt("slot_index"),
                            rs.getInt("center_x"),
                            rs.getInt("center_y"),
                            rs.getInt("center_z"),
                            decodeHome(rs.getString("home")),
                            rs.getLong("level"),
                            rs.getLong("points"),
                            SettingsCodec.decode(rs.getString("settings"), IslandSettings.defaults()),
                            rs.getLong("version"),
                            rs.getLong("created_at"),
                            rs.getLong("last_active"));
                    // Each island starts with empty mutable collections for the child queries to
                    // fill. Members keep the order in which their rows arrive.
                    partials.put(row.id(), new Partial(row, new LinkedHashMap<>(), new HashSet<>(),
                            new HashSet<>(), new HashMap<>()));
                }
            }
        }
        // With no matching island the child queries are skipped, since they could not attach
        // anything.
        if (partials.isEmpty()) {
            return List.of();
        }
        // Each child query repeats the island filter as a subquery, so it selects just the
        // children of the islands loaded above and binds the same params again.
        String keys = "island_id IN (SELECT i.id FROM island_islands i WHERE " + where + ")";
        children(c, "SELECT island_id, player_uuid, role FROM island_members WHERE " + keys, params,
                (p, rs) -> p.members.put(UUID.fromString(rs.getString(2)), parseRole(rs.getString(3))), partials);
        children(c, "SELECT island_id, player_uuid FROM island_coops WHERE " + keys, params,
                (p, rs) -> p.coops.add(UUID.fromString(rs.getString(2))), partials);
        children(c, "SELECT island_id, player_uuid FROM island_bans WHERE " + keys, params,
                (p, rs) -> p.bans.add(UUID.fromString(rs.getString(2))), partials);
        children(c, "SELECT island_id, upgrade_id, level FROM island_upgrades WHERE " + keys, params,
                (p, rs) -> p.upgrades.put(rs.getString(2), rs.getInt(3)), partials);

        // The collections filled above are passed straight to the IslandData constructor.
        List<IslandData> result = new ArrayList<>(partials.size());
        for (Partial p : partials.values()) {
            ResultRow r = p.row;
            result.add(new IslandData(r.id(), r.gameModeId(), r.owner(), r.name(), r.hostServer(), r.world(),
                    r.slot(), r.centerX(), r.centerY(), r.centerZ(), r.home(), r.level(), r.points(),
                    r.settings(), r.version(), r.createdAt(), r.lastActive(),
                    p.members, p.coops, p.bans, p.upgrades));
        }
        return result;
    }

    /**
     * Lets each child query say how one result row is added to its island's Partial. It may throw
     * SQLException because it reads from the ResultSet.
     */
    @FunctionalInterface
    private interface RowSink {
        void accept(Partial partial, ResultSet rs) throws SQLException;
    }

    /** Attaches child rows to their island. Rows for an id not in {@code partials} are ignored. */
    private static void children(Connection c, String sql, List<String> params, RowSink sink,
                                 Map<UUID, Partial> partials) throws SQLException {
        // The child SQL must select island_id as column 1. Rows whose island is not in partials
        // are dropped, for example one matched by an island inserted between the two queries.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Partial partial = partials.get(UUID.fromString(rs.getString(1)));
                    if (partial != null) {
                        sink.accept(partial, rs);
                    }
                }
            }
        }
    }

    /**
     * Splits on a comma and any whitespace after it, turning "id, gamemode, owner_uuid" into
     * "i.id, i.gamemode, i.owner_uuid".
     */
    private static String prefixed() {
        StringBuilder sb = new StringBuilder();
        for (String column : ISLAND_COLUMNS.split(",\\s*")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("i.").append(column);
        }
        return sb.toString();
    }

    /**
     * JDBC parameters are 1-based, so list index 0 fills the first ?. Every value is bound as a
     * string.
     */
    private static void bind(PreparedStatement ps, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setString(i + 1, params.get(i));
        }
    }

    /**
     * valueOf needs the exact constant name, which is what writeChildren stores through name().
     * Anything else, such as a lowercased name, is read as MEMBER.
     */
    private static IslandRole parseRole(String stored) {
        try {
            return IslandRole.valueOf(stored);
        } catch (IllegalArgumentException e) {
            // Unknown stored roles fall back to MEMBER.
            return IslandRole.MEMBER;
        }
    }

    @Nullable
    static String encodeHome(@Nullable IslandData.HomePoint home) {
        return home == null ? null
                : home.x() + "," + home.y() + "," + home.z() + "," + home.yaw() + "," + home.pitch();
    }

    @Nullable
    static IslandData.HomePoint decodeHome(@Nullable String text) {
        // Null or blank text means the island has no home.
        if (text == null || text.isBlank()) {
            return null;
        }
        String[] part = text.split(",");
        // Text that does not split into exactly five parts is treated as no home rather than as an
        // error.
        if (part.length != 5) {
            return null;
        }
        // The coordinates parse as double and yaw and pitch as float, matching what encodeHome
        // wrote. A part that is not a number also gives null, so a corrupt home is dropped instead
        // of failing the whole load.
        try {
            return new IslandData.HomePoint(Double.parseDouble(part[0]), Double.parseDouble(part[1]), Double.parseDouble(part[2]),
                    Float.parseFloat(part[3]), Float.parseFloat(part[4]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Holds one island while load runs: the scalar row plus the collections that children fills
     * in.
     */
    private record Partial(ResultRow row, Map<UUID, IslandRole> members, Set<UUID> coops,
                           Set<UUID> bans, Map<String, Integer> upgrades) {
    }

    /**
     * The island row's columns in ISLAND_COLUMNS order, with home and settings already decoded.
     */
    private record ResultRow(
            UUID id, String gameModeId, UUID owner, String name, String hostServer, String world,
            int slot, int centerX, int centerY, int centerZ, @Nullable IslandData.HomePoint home,
            long level, long points, IslandSettings settings, long version, long createdAt, long lastActive) {
    }
}
