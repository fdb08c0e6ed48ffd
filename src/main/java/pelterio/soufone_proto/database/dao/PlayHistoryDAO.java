/*
 * Keeps a log of played audio in the play_history table, one row per audio, and reads it back
 * newest first. insert removes any earlier row for the same audio before adding a new one, so
 * replaying a track moves it to the top instead of adding a duplicate. Reads come in two shapes:
 * findRecent returns history rows, optionally with their Audio attached through AudioDAO, while
 * findRecentAudios joins straight to the audio table. clearAll and deleteOlderThan prune the log.
 */
package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import pelterio.soufone_proto.database.TimestampHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.PlayHistory;

    public class PlayHistoryDAO extends BaseDAO {
        /**
         * Built on the same connection as this DAO, so its lookups run against the same database.
         */
        private final AudioDAO audioDAO;

        public PlayHistoryDAO(Connection connection) {
            super(connection);
            this.audioDAO = new AudioDAO(connection);
        }

        public Integer insert(PlayHistory playHistory) throws SQLException {
            // Delete previous entry for this audio (ensures uniqueness)
            String deleteSql = "DELETE FROM play_history WHERE id_audio = ?";
            // If the audio was never played, this delete affects zero rows and the insert below
            // still runs.
            try (PreparedStatement deleteStmt = connection.prepareStatement(deleteSql)) {
                deleteStmt.setInt(1, playHistory.getAudioId());
                deleteStmt.executeUpdate();
            }

            // Insert new entry
            String insertSql = "INSERT INTO play_history (id_audio) VALUES (?)";
            // Only id_audio is given, so id and time_played are left to the database; the returned
            // Integer comes from executeInsert.
            return executeInsert(insertSql, playHistory.getAudioId());
        }

        public List<PlayHistory> findRecent(int limit, boolean fetchRelations) throws SQLException {
            List<PlayHistory> history = new ArrayList<>();
            String sql = "SELECT * FROM play_history " +
                    "ORDER BY time_played DESC " +
                    "LIMIT ?";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // In SQLite a negative limit means no limit, so -1 returns the whole history.
                stmt.setInt(1, limit);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        PlayHistory playHistory = mapResultSetToPlayHistory(rs);
                        if (fetchRelations) {
                            // Each row costs one extra findById query when relations are
                            // requested, so a limit of 20 costs up to 21 queries.
                            loadRelations(playHistory);
                        }
                        history.add(playHistory);
                    }
                }
            }
            return history;
        }

        public List<Audio> findRecentAudios(int limit) throws SQLException {
            List<Audio> audios = new ArrayList<>();
            String sql = "SELECT a.* FROM audio a " +
                    "JOIN play_history ph ON a.id = ph.id_audio " +
                    "ORDER BY ph.time_played DESC " +
                    "LIMIT ?";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, limit);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Audio audio = audioDAO.mapResultSetToAudio(rs);
                        // Every audio gets its relations loaded here, unlike findRecent, where
                        // this is optional.
                        audioDAO.loadRelations(audio);
                        audios.add(audio);
                    }
                }
            }
            return audios;
        }

        public boolean clearAll() throws SQLException {
            String sql = "DELETE FROM play_history";
            try (Statement stmt = connection.createStatement()) {
                // Returns false when the table was already empty.
                return stmt.executeUpdate(sql) > 0;
            }
        }

        public boolean deleteOlderThan(int days) throws SQLException {
            String sql = "DELETE FROM play_history " +
                    "WHERE time_played < datetime('now', ?)";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // For days = 30 this binds "-30 days", so datetime('now', '-30 days') becomes the
                // cutoff and rows played before it are removed.
                stmt.setString(1, "-" + days + " days");
                return stmt.executeUpdate() > 0;
            }
        }

        private void loadRelations(PlayHistory playHistory) throws SQLException {
            Audio audio = audioDAO.findById(playHistory.getAudioId(), true);
            playHistory.setAudio(audio);
        }

        private PlayHistory mapResultSetToPlayHistory(ResultSet rs) throws SQLException {
            PlayHistory playHistory = new PlayHistory();
            playHistory.setId(rs.getInt("id"));
            playHistory.setAudioId(rs.getInt("id_audio"));
            Timestamp utcTime = rs.getTimestamp("time_played");
            playHistory.setTimePlayed(TimestampHelper.convertToLocal(utcTime));
            return playHistory;
        }
    }
