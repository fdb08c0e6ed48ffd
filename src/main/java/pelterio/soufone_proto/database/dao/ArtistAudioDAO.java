/*
 * Reads and writes the artist_audio link table, which pairs audio rows with artist rows. Lookups
 * either return the bare id pairs, optionally filled with their Audio and Artist, or join through
 * the table to return full Audio or Artist records. Those records are built by AudioDAO's and
 * ArtistDAO's own mappers and relation loaders. The AudioDAO comes in through the constructor, but
 * the ArtistDAO arrives later through setArtistDAO. It must be set before any call that touches
 * artist records.
 */
package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.ArtistAudio;
import pelterio.soufone_proto.database.models.Audio;

public class ArtistAudioDAO extends BaseDAO {

    private final AudioDAO audioDAO;
    /**
     * Stays null until setArtistDAO runs. findArtistsByAudioId and loadRelations dereference it,
     * so calling them earlier, including any lookup with fetchRelations set to true, throws
     * NullPointerException.
     */
    private ArtistDAO artistDAO;  // Set after construction via setArtistDAO

    public ArtistAudioDAO(Connection connection, AudioDAO audioDAO) {
        super(connection);
        this.audioDAO = audioDAO;
    }

    public void setArtistDAO(ArtistDAO artistDAO) {
        this.artistDAO = artistDAO;
    }

    /**
     * INSERT OR REPLACE means that if the table has a uniqueness constraint on the pair, inserting
     * an existing link replaces that row instead of raising an error. Whatever executeInsert
     * returns is discarded here.
     */
    public void insert(Integer audioId, Integer artistId) throws SQLException {
        String sql = "INSERT OR REPLACE INTO artist_audio (id_audio, id_artist) VALUES (?, ?)";
        executeInsert(sql, audioId, artistId);
    }

    /**
     * Returns true only when a row matched both ids. setInt unboxes the Integer arguments, so a
     * null id throws NullPointerException before the query runs.
     */
    public boolean delete(Integer audioId, Integer artistId) throws SQLException {
        String sql = "DELETE FROM artist_audio WHERE id_audio = ? AND id_artist = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audioId);
            stmt.setInt(2, artistId);

            return stmt.executeUpdate() > 0;
        }
    }

    /**
     * With fetchRelations set, each row costs two more lookups: the audio with its own relations
     * (cover, album, artist names) and the artist without relations. An artist linked to 10 audios
     * therefore costs 1 query plus 20 lookups.
     */
    public List<ArtistAudio> findByArtistId(Integer artistId, boolean fetchRelations) throws SQLException {
        List<ArtistAudio> artistAudios = new ArrayList<>();
        String sql = "SELECT * FROM artist_audio WHERE id_artist = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, artistId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ArtistAudio artistAudio = mapResultSetToArtistAudio(rs);

                    if (fetchRelations) {
                        loadRelations(artistAudio);
                    }

                    artistAudios.add(artistAudio);
                }
            }
        }

        return artistAudios;
    }

    /**
     * Mirrors findByArtistId but is keyed on id_audio. An audio with no artists gives an empty
     * list, not null.
     */
    public List<ArtistAudio> findByAudioId(Integer audioId, boolean fetchRelations) throws SQLException {
        List<ArtistAudio> artistAudios = new ArrayList<>();
        String sql = "SELECT * FROM artist_audio WHERE id_audio = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audioId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ArtistAudio artistAudio = mapResultSetToArtistAudio(rs);

                    if (fetchRelations) {
                        loadRelations(artistAudio);
                    }

                    artistAudios.add(artistAudio);
                }
            }
        }

        return artistAudios;
    }

    /**
     * Every audio gets its cover, album and artist names loaded.
     */
    public List<Audio> findAudiosByArtistId(Integer artistId) throws SQLException {
        List<Audio> audios = new ArrayList<>();
        // Selecting only a.* leaves the artist_names column out of these rows, so the names come
        // from the loadRelations call below, not from this query.
        String sql = "SELECT a.* FROM audio a JOIN artist_audio aa ON a.id = aa.id_audio WHERE aa.id_artist = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, artistId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = audioDAO.mapResultSetToAudio(rs);
                    audioDAO.loadRelations(audio);
                    audios.add(audio);
                }
            }
        }

        return audios;
    }

    public List<Artist> findArtistsByAudioId(Integer audioId) throws SQLException {
        List<Artist> artists = new ArrayList<>();
        // Each artist gets ArtistDAO's relations loaded, so the work grows by one relation load
        // per linked artist. artistDAO must be set first.
        String sql = "SELECT ar.* FROM artist ar JOIN artist_audio aa ON ar.id = aa.id_artist WHERE aa.id_audio = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audioId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Artist artist = artistDAO.mapResultSetToArtist(rs);
                    artistDAO.loadRelations(artist);
                    artists.add(artist);
                }
            }
        }

        return artists;
    }

    public boolean exists(Integer audioId, Integer artistId) throws SQLException {
        String sql = "SELECT COUNT(*) as count FROM artist_audio WHERE id_audio = ? AND id_artist = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audioId);
            stmt.setInt(2, artistId);

            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) without GROUP BY yields exactly one row, so any count above zero means
                // the link exists.
                if (rs.next()) {
                    return rs.getInt("count") > 0;
                }
            }
        }

        return false;
    }

    /**
     * Returns the number of links removed, 0 when the artist had none. Only link rows are deleted;
     * the audio and artist rows stay.
     */
    public int deleteByArtistId(Integer artistId) throws SQLException {
        String sql = "DELETE FROM artist_audio WHERE id_artist = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, artistId);
            return stmt.executeUpdate();
        }
    }

    /**
     * Returns the number of links removed for this audio, 0 when it had none.
     */
    public int deleteByAudioId(Integer audioId) throws SQLException {
        String sql = "DELETE FROM artist_audio WHERE id_audio = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audioId);
            return stmt.executeUpdate();
        }
    }

    /**
     * The audio is fetched with its cover, album and artist names, the artist without relations.
     * AudioDAO.findById gives null for a missing audio row, and that null is stored as is.
     */
    private void loadRelations(ArtistAudio artistAudio) throws SQLException {
        Audio audio = audioDAO.findById(artistAudio.getAudioId(), true);
        Artist artist = artistDAO.findById(artistAudio.getArtistId(), false);
        artistAudio.setAudio(audio);
        artistAudio.setArtist(artist);
    }

    /**
     * Reads only the two id columns; the Audio and Artist objects stay unset until loadRelations
     * runs.
     */
    private ArtistAudio mapResultSetToArtistAudio(ResultSet rs) throws SQLException {
        ArtistAudio artistAudio = new ArtistAudio();
        artistAudio.setAudioId(rs.getInt("id_audio"));
        artistAudio.setArtistId(rs.getInt("id_artist"));
        return artistAudio;
    }
}
