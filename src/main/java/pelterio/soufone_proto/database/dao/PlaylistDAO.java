/*
 * Stores and reads playlists, and passes track membership on to PlaylistAudioDAO. Plain reads map
 * columns into a Playlist; with fetchRelations they also attach the cover image through
 * CoverImageDAO and the ordered audio list through PlaylistAudioDAO. The two playlist DAOs refer
 * to each other, so setPlaylistAudioDAO has to be called before any membership method or relation
 * load. findById gives null for an unknown id, and findAll lists playlists newest first.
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
import pelterio.soufone_proto.database.models.CoverImage;
import pelterio.soufone_proto.database.models.Playlist;

    public class PlaylistDAO extends BaseDAO {
        private final CoverImageDAO coverImageDAO;
        /**
         * Left null until setPlaylistAudioDAO runs; addAudioToPlaylist, removeAudioFromPlaylist,
         * getPlaylistAudios and relation loading all use it.
         */
        private PlaylistAudioDAO playlistAudioDAO;

        public PlaylistDAO(Connection connection, CoverImageDAO coverImageDAO) {
            super(connection);
            this.coverImageDAO = coverImageDAO;
        }

        public void setPlaylistAudioDAO(PlaylistAudioDAO playlistAudioDAO) {
            this.playlistAudioDAO = playlistAudioDAO;
        }

        public Integer insert(Playlist playlist) throws SQLException {
            String sql = "INSERT INTO playlist (name, id_cover, description) VALUES (?, ?, ?)";
            // time_added is not set here, so its value comes from the table; findAll orders on it.
            return executeInsert(sql, playlist.getName(), playlist.getCoverId(), playlist.getDescription());
        }

        public Playlist findById(Integer id, boolean fetchRelations) throws SQLException {
            String sql = "SELECT * FROM playlist WHERE id = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // Unboxing a null id throws a NullPointerException before any query runs.
                stmt.setInt(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Playlist playlist = mapResultSetToPlaylist(rs);
                        if (fetchRelations) {
                            loadRelations(playlist);
                        }
                        return playlist;
                    }
                }
            }
            // Null, not an exception, when no playlist has this id.
            return null;
        }

        public List<Playlist> findAll(boolean fetchRelations) throws SQLException {
            List<Playlist> playlists = new ArrayList<>();
            // With fetchRelations, each playlist also costs a cover query and an audio query.
            String sql = "SELECT * FROM playlist ORDER BY time_added DESC";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    Playlist playlist = mapResultSetToPlaylist(rs);
                    if (fetchRelations) {
                        loadRelations(playlist);
                    }
                    playlists.add(playlist);
                }
            }
            return playlists;
        }

        public boolean update(Playlist playlist) throws SQLException {
            String sql = "UPDATE playlist SET name = ?, id_cover = ?, description = ? " +
                    "WHERE id = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playlist.getName());
                // setObject takes the Integer as is, so a null cover id can be passed; setInt
                // would unbox it and throw.
                stmt.setObject(2, playlist.getCoverId());
                stmt.setString(3, playlist.getDescription());
                stmt.setInt(4, playlist.getId());
                // False when no playlist has that id, so callers can tell a missing row from a
                // saved one.
                return stmt.executeUpdate() > 0;
            }
        }

        public boolean delete(Integer id) throws SQLException {
            String sql = "DELETE FROM playlist WHERE id = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, id);
                // Only the playlist row is removed by this statement; playlist_audio links are not
                // touched here.
                return stmt.executeUpdate() > 0;
            }
        }

        public void addAudioToPlaylist(Integer playlistId, Integer audioId, Integer trackNumber) throws SQLException {
            // Arguments are reordered: PlaylistAudioDAO.insert takes the audio id first, then the
            // playlist id.
            playlistAudioDAO.insert(audioId, playlistId, trackNumber);
        }

        public void removeAudioFromPlaylist(Integer playlistId, Integer audioId) throws SQLException {
            // The boolean from delete is dropped, so removing an audio that is not in the playlist
            // passes silently.
            playlistAudioDAO.delete(audioId, playlistId);
        }

        public List<Audio> getPlaylistAudios(Integer playlistId) throws SQLException {
            return playlistAudioDAO.findAudiosByPlaylistId(playlistId);
        }

        private void loadRelations(Playlist playlist) throws SQLException {
            // The cover lookup runs only when id_cover was not NULL in the row.
            if (playlist.getCoverId() != null) {
                CoverImage cover = coverImageDAO.findById(playlist.getCoverId());
                playlist.setCoverImage(cover);
            }

            // Audios come back in track_number order from the join in PlaylistAudioDAO, each with
            // its own relations loaded.
            List<Audio> audios = getPlaylistAudios(playlist.getId());
            playlist.setAudios(audios);
        }

        private Playlist mapResultSetToPlaylist(ResultSet rs) throws SQLException {
            Playlist playlist = new Playlist();
            playlist.setId(rs.getInt("id"));
            playlist.setName(rs.getString("name"));
            // getInt returns 0 for NULL, so wasNull tells "no cover" apart from cover id 0.
            int coverId = rs.getInt("id_cover");
            playlist.setCoverId(rs.wasNull() ? null : coverId);
            playlist.setDescription(rs.getString("description"));
            Timestamp utcTime = rs.getTimestamp("time_added");
            playlist.setTimeAdded(TimestampHelper.convertToLocal(utcTime));
            return playlist;
        }
    }
