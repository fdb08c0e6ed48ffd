/*
 * Stores the player's saved state in a single player_state row whose id is fixed at 1. Every
 * public method first calls ensureRowExists, which creates that row with defaults if it is
 * missing, so the later UPDATE statements find a row to change. load maps the row into a
 * PlayerState. The save methods each overwrite some columns: position saves also stamp time_saved,
 * while volume and play mode saves leave it unchanged.
 */
package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import pelterio.soufone_proto.database.models.PlayerState;
import pelterio.soufone_proto.services.QueueService;

public class PlayerStateDAO extends BaseDAO {

    private static final Logger LOGGER = Logger.getLogger(PlayerStateDAO.class.getName());

    public PlayerStateDAO(Connection connection) {
        super(connection);
    }

    /**
     * Per-instance flag: after the first successful ensureRowExists, later calls skip the INSERT
     * for the life of this DAO.
     */
    private boolean rowEnsured = false;

    private void ensureRowExists() throws SQLException {
        if (rowEnsured) return;

        // OR IGNORE makes this a no-op when row 1 already exists, so saved values are not reset by
        // it; time_saved is Unix seconds from strftime('%s').
        String insertSql = """
        INSERT OR IGNORE INTO player_state
            (id, id_audio, position, volume, play_mode, time_saved)
        VALUES
            (1, NULL, 0.0, 0.5, 0, strftime('%s', 'now'))
        """;

        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(insertSql);
        }

        // Set only after the insert succeeds, so a failed insert is tried again on the next call.
        rowEnsured = true;
    }

    public PlayerState load() throws SQLException {
        ensureRowExists();

        String sql = """
            SELECT id, id_audio, position, volume, play_mode, time_saved
            FROM player_state WHERE id = 1
        """;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) return map(rs);
        }
        LOGGER.warning("No player_state row found — returning default state");
        return new PlayerState(); // fallback (shouldn't happen normally)
    }

    public void clearCurrentAudio() throws SQLException {
        ensureRowExists();

        String sql = """
        UPDATE player_state
        SET id_audio = ?,
            position = ?,
            time_saved = strftime('%s', 'now')
        WHERE id = 1
    """;

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setNull(1, Types.INTEGER);  // id_audio → NULL
            ps.setDouble(2, 0.0);          // position → 0
            ps.executeUpdate();
            // Same effect on the row as savePosition(null, 0.0), with logging added.
            LOGGER.fine("Cleared current audio (id_audio → NULL, position → 0)");
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to clear current audio", e);
            // Logged here and rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    public void savePosition(Integer idAudio, double position) throws SQLException {
        ensureRowExists();

        String sql = """
            UPDATE player_state
            SET id_audio = ?, position = ?, time_saved = strftime('%s', 'now')
            WHERE id = 1
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // A null idAudio is written as SQL NULL; setInt cannot take it, because unboxing a
            // null Integer throws.
            if (idAudio != null) {
                ps.setInt(1, idAudio);
            } else {
                ps.setNull(1, Types.INTEGER);
            }
            ps.setDouble(2, position);
            ps.executeUpdate();
        }
    }

    public void saveVolume(double volume) throws SQLException {
        ensureRowExists();

        String sql = "UPDATE player_state SET volume = ? WHERE id = 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setDouble(1, volume);
            ps.executeUpdate();
        }
    }

    public void savePlayMode(QueueService.PlayMode mode) throws SQLException {
        ensureRowExists();

        String sql = "UPDATE player_state SET play_mode = ? WHERE id = 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Stored as the int from mode.toInt(); load reads play_mode back as a plain int.
            ps.setInt(1, mode.toInt());
            ps.executeUpdate();
        }
    }

    private PlayerState map(ResultSet rs) throws SQLException {
        int    rawAudio = rs.getInt("id_audio");
        // getInt returns 0 for a NULL id_audio, so wasNull is checked to tell "no current audio"
        // apart from audio id 0.
        Integer idAudio = rs.wasNull() ? null : rawAudio;
        return new PlayerState(
                rs.getInt("id"),
                idAudio,
                rs.getDouble("position"),
                rs.getDouble("volume"),
                rs.getInt("play_mode"),
                rs.getLong("time_saved")
        );
    }
}
