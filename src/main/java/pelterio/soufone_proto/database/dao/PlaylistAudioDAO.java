/*
 * Manages the playlist_audio link table, which places audio in playlists with a track number. Rows
 * are added with replace-on-conflict, removed by their audio and playlist pair, and read in track
 * order either as link records or as full Audio objects joined from the audio table. This DAO and
 * PlaylistDAO depend on each other, so the PlaylistDAO is passed in through setPlaylistDAO after
 * both are built, while AudioDAO comes through the constructor.
 */
package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import pelterio.soufone_proto.database.TimestampHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.Playlist;
import pelterio.soufone_proto.database.models.PlaylistAudio;

    public class PlaylistAudioDAO extends BaseDAO {
        private final AudioDAO audioDAO;
        /**
         * Not final because it is set after construction; it must be set before findByPlaylistId
         * is called with fetchRelations true, or loadRelations fails on null.
         */
        private PlaylistDAO playlistDAO;

        public PlaylistAudioDAO(Connection connection, AudioDAO audioDAO) {
            super(connection);
            this.audioDAO = audioDAO;
        }

        public void setPlaylistDAO(PlaylistDAO playlistDAO) {
            this.playlistDAO = playlistDAO;
        }

        public void insert(Integer audioId, Integer playlistId, Integer trackNumber) throws SQLException {
            // INSERT OR REPLACE removes any existing row that collides on a unique or primary key
            // and writes this one, so re-adding a clashing link replaces it instead of throwing.
            String sql = "INSERT OR REPLACE INTO playlist_audio (id_audio, id_playlist, track_number) " +
                    "VALUES (?, ?, ?)";
            // The value from executeInsert is dropped; delete addresses a link by its audio and
            // playlist ids instead.
            executeInsert(sql, audioId, playlistId, trackNumber);
        }

        public boolean delete(Integer audioId, Integer playlistId) throws SQLException {
            String sql = "DELETE FROM playlist_audio WHERE id_audio = ? AND id_playlist = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, audioId);
                stmt.setInt(2, playlistId);
                // False when the audio was not in that playlist.
                return stmt.executeUpdate() > 0;
            }
        }

        public List<PlaylistAudio> findByPlaylistId(Integer playlistId, boolean fetchRelations) throws SQLException {
            List<PlaylistAudio> playlistAudios = new ArrayList<>();
            // Rows with equal track numbers come back in no set order.
            String sql = "SELECT * FROM playlist_audio WHERE id_playlist = ? ORDER BY track_number";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, playlistId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        PlaylistAudio playlistAudio = mapResultSetToPlaylistAudio(rs);
                        if (fetchRelations) {
                            loadRelations(playlistAudio);
                        }
                        playlistAudios.add(playlistAudio);
                    }
                }
            }
            return playlistAudios;
        }

        public List<Audio> findAudiosByPlaylistId(Integer playlistId) throws SQLException {
            List<Audio> audios = new ArrayList<>();
            String sql = "SELECT a.* FROM audio a " +
                    "JOIN playlist_audio pa ON a.id = pa.id_audio " +
                    "WHERE pa.id_playlist = ? " +
                    "ORDER BY pa.track_number";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, playlistId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Selecting only a.* keeps link-table columns out of the rows handed to
                        // mapResultSetToAudio.
                        Audio audio = audioDAO.mapResultSetToAudio(rs);
                        audioDAO.loadRelations(audio);
                        audios.add(audio);
                    }
                }
            }
            return audios;
        }

        private void loadRelations(PlaylistAudio playlistAudio) throws SQLException {
            Audio audio = audioDAO.findById(playlistAudio.getAudioId(), true);
            // The playlist is fetched without relations; with them, PlaylistDAO would load its
            // cover and full audio list again for every link row.
            Playlist playlist = playlistDAO.findById(playlistAudio.getPlaylistId(), false);
            playlistAudio.setAudio(audio);
            playlistAudio.setPlaylist(playlist);
        }

        private PlaylistAudio mapResultSetToPlaylistAudio(ResultSet rs) throws SQLException {
            PlaylistAudio playlistAudio = new PlaylistAudio();
            playlistAudio.setAudioId(rs.getInt("id_audio"));
            playlistAudio.setPlaylistId(rs.getInt("id_playlist"));
            playlistAudio.setTrackNumber(rs.getInt("track_number"));
            Timestamp utcTime = rs.getTimestamp("time_added");
            playlistAudio.setTimeAdded(TimestampHelper.convertToLocal(utcTime));
            return playlistAudio;
        }
    }
