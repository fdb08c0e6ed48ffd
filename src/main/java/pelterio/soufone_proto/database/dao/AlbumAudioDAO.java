package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.AlbumAudio;
import pelterio.soufone_proto.database.models.Audio;

public class AlbumAudioDAO extends BaseDAO {
    private final AudioDAO audioDAO;
    /**
     * Not final and not set by the constructor; loadRelations dereferences it, so setAlbumDAO must
     * run before findByAlbumId is called with fetchRelations true, or a NullPointerException
     * follows.
     */
    private AlbumDAO albumDAO;
    
    public AlbumAudioDAO(Connection connection, AudioDAO audioDAO) {
        super(connection);
        this.audioDAO = audioDAO;
    }
    
    public void setAlbumDAO(AlbumDAO albumDAO) {
        this.albumDAO = albumDAO;
    }
    
    public void insert(Integer audioId, Integer albumId) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        
        // The table's key is (id_audio, id_album), so inserting an existing pair replaces that row
        // instead of failing; a pair naming a missing audio or album fails the foreign-key check.
        String sql = "INSERT OR REPLACE INTO album_audio (id_audio, id_album) VALUES (?, ?)";
        executeInsert(sql, audioId, albumId);
    }
    
    public boolean delete(Integer audioId, Integer albumId) throws SQLException {
        // Enable foreign keys for this operation
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        
        // Removing the last link of an album fires trg_delete_orphan_album, which also deletes
        // that album unless its id is 1. Returns false when the pair did not exist.
        String sql = "DELETE FROM album_audio WHERE id_audio = ? AND id_album = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // setInt unboxes the Integer arguments, so a null id throws NullPointerException
            // before the query runs.
            stmt.setInt(1, audioId);
            stmt.setInt(2, albumId);
            return stmt.executeUpdate() > 0;
        }
    }
    
    public List<AlbumAudio> findByAlbumId(Integer albumId, boolean fetchRelations) throws SQLException {
        // Enable foreign keys for this operation
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        
        List<AlbumAudio> albumAudios = new ArrayList<>();
        String sql = "SELECT * FROM album_audio WHERE id_album = ?";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, albumId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    AlbumAudio albumAudio = mapResultSetToAlbumAudio(rs);
                    // Loading relations adds two findById lookups for every row.
                    if (fetchRelations) {
                        loadRelations(albumAudio);
                    }
                    albumAudios.add(albumAudio);
                }
            }
        }
        return albumAudios;
    }
    
    public List<Audio> findAudiosByAlbumId(Integer albumId) throws SQLException {
        // Enable foreign keys for this operation
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        
        List<Audio> audios = new ArrayList<>();
        // No ORDER BY is given, so the audios come back in whatever order SQLite produces.
        String sql = "SELECT a.* FROM audio a " +
            "JOIN album_audio aa ON a.id = aa.id_audio " +
            "WHERE aa.id_album = ? ";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, albumId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = audioDAO.mapResultSetToAudio(rs);
                    // The audio's own relations are loaded for each row, adding further queries
                    // per track of the album.
                    audioDAO.loadRelations(audio);
                    audios.add(audio);
                }
            }
        }
        return audios;
    }
    
    public boolean exists(Integer audioId, Integer albumId) throws SQLException {
        // Enable foreign keys for this operation
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        
        // Because the pair is the primary key, the count can only be 0 or 1.
        String sql = "SELECT COUNT(*) as count FROM album_audio WHERE id_audio = ? AND id_album = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audioId);
            stmt.setInt(2, albumId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("count") > 0;
                }
            }
        }
        return false;
    }

    private void loadRelations(AlbumAudio albumAudio) throws SQLException {
        Audio audio = audioDAO.findById(albumAudio.getAudioId(), true);
        Album album = albumDAO.findById(albumAudio.getAlbumId(), false);
        
        albumAudio.setAudio(audio);
        albumAudio.setAlbum(album);
    }
    
    private AlbumAudio mapResultSetToAlbumAudio(ResultSet rs) throws SQLException {
        AlbumAudio albumAudio = new AlbumAudio();
        albumAudio.setAudioId(rs.getInt("id_audio"));
        albumAudio.setAlbumId(rs.getInt("id_album"));
        return albumAudio;
    }
}
