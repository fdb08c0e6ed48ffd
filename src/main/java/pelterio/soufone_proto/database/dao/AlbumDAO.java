/*
 * Maps rows of the album table to Album objects and back, using its own CoverImageDAO on the same
 * connection. Covers are attached in two ways: findById and findAll call the CoverImageDAO once
 * per album when asked, while findAllWithCovers reads album and cover columns from one LEFT JOIN
 * and maps both from the same row. All readers go through mapResultSetToAlbum, so a NULL id_cover
 * becomes a null coverId and time_added passes through TimestampHelper.convertToLocal.
 * findOrInsert turns a name into an id, creating the album on first use.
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
import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.CoverImage;

public class AlbumDAO extends BaseDAO {
    private final CoverImageDAO coverImageDAO;
    
    public AlbumDAO(Connection connection) {
        super(connection);
        this.coverImageDAO = new CoverImageDAO(connection);
    }
    
    public Integer insert(Album album) throws SQLException {
        String sql = "INSERT INTO album (name, id_cover, description) VALUES (?, ?, ?)";
        // The name column is UNIQUE COLLATE NOCASE, so a name that differs only in case from an
        // existing album makes this throw an SQLException.
        return executeInsert(sql, album.getName(), album.getCoverId(), album.getDescription());
    }
    
    public Album findById(Integer id, boolean fetchCoverImage) throws SQLException {
        String sql = "SELECT * FROM album WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Album album = mapResultSetToAlbum(rs);

                    // The cover is loaded only when requested and the album has one; a missing
                    // album gives null below.
                    if (fetchCoverImage && album.getCoverId() != null) {
                        CoverImage cover = coverImageDAO.findById(album.getCoverId());
                        album.setCoverImage(cover);
                    }
                    
                    return album;
                }
            }
        }
        return null;
    }

    /**
     * Returns all albums; pass {@code false} to skip cover image loading.
     */
    public List<Album> findAll(boolean fetchCoverImages) throws SQLException {
        List<Album> albums = new ArrayList<>();
        // Newest first; with fetchCoverImages true, each album that has a cover costs one more
        // query.
        String sql = "SELECT * FROM album ORDER BY time_added DESC";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                Album album = mapResultSetToAlbum(rs);
                if (fetchCoverImages && album.getCoverId() != null) {
                    CoverImage cover = coverImageDAO.findById(album.getCoverId());
                    album.setCoverImage(cover);
                }
                albums.add(album);
            }
        }
        return albums;
    }
    
    public boolean update(Album album) throws SQLException {
        String sql = "UPDATE album SET name = ?, id_cover = ?, description = ? WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, album.getName());
            // setObject writes a null coverId as SQL NULL, which setInt cannot do.
            stmt.setObject(2, album.getCoverId());
            stmt.setString(3, album.getDescription());
            stmt.setInt(4, album.getId());
            return stmt.executeUpdate() > 0;
        }
    }
    
    public boolean delete(Integer id) throws SQLException {
        String sql = "DELETE FROM album WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);
            // With foreign keys enabled on this connection, the album's album_audio rows are
            // removed through ON DELETE CASCADE.
            return stmt.executeUpdate() > 0;
        }
    }
    
    private Album mapResultSetToAlbum(ResultSet rs) throws SQLException {
        Album album = new Album();
        album.setId(rs.getInt("id"));
        album.setName(rs.getString("name"));

        // getInt returns 0 for SQL NULL, so wasNull is what tells a missing cover apart from an id
        // of 0.
        int coverId = rs.getInt("id_cover");
        if (!rs.wasNull()) {
            album.setCoverId(coverId);
        } else {
            album.setCoverId(null);
        }
        
        album.setDescription(rs.getString("description"));

        // convertToLocal returns null for a NULL column, so the album then keeps a null timeAdded.
        Timestamp utcTime = rs.getTimestamp("time_added");
        album.setTimeAdded(TimestampHelper.convertToLocal(utcTime));
        
        // Note: coverImage is not set here; it is loaded separately when needed
        
        return album;
    }

    /**
     * Searches albums by a case-insensitive LIKE pattern on name, with a caller-supplied limit.
     * Returns results without loading cover images (id_cover is mapped only).
     */
    public List<Album> searchByName(String likePattern, int limit) throws SQLException {
        List<Album> results = new ArrayList<>();
        // The caller builds the pattern and must escape literal % and _ with a backslash; for
        // example, the pattern 50\%% matches names starting with 50%. Results are sorted by name,
        // and SQLite treats a negative limit as no limit.
        String sql = """
            SELECT *
            FROM album
            WHERE name LIKE ? ESCAPE '\\' COLLATE NOCASE
            ORDER BY name
            LIMIT ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, likePattern);
            stmt.setInt(2, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToAlbum(rs));
                }
            }
        }
        return results;
    }

    /**
     * Returns all albums including their cover images in a single query.
     * Uses a JOIN rather than per-album findById() calls.
     */
    public List<Album> findAllWithCovers() throws SQLException {
        List<Album> albums = new ArrayList<>();
        // The LEFT JOIN keeps albums with no cover. ci.time_added is renamed cover_time_added, and
        // ci.id is not selected, so the time_added and id columns read by mapResultSetToAlbum are
        // the album's own.
        String sql = """
            SELECT a.*,
                   ci.image_data, ci.image_format, ci.width, ci.height,
                   ci.file_size, ci.hash, ci.time_added AS cover_time_added
            FROM album a
            LEFT JOIN cover_image ci ON ci.id = a.id_cover
            ORDER BY a.time_added DESC
            """;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                Album album = mapResultSetToAlbum(rs);
                // The cover is mapped from the same row with no extra query, and only when
                // id_cover is set.
                if (album.getCoverId() != null) {
                    album.setCoverImage(mapResultSetToCoverImage(rs));
                }
                albums.add(album);
            }
        }
        return albums;
    }

    private CoverImage mapResultSetToCoverImage(ResultSet rs) throws SQLException {
        CoverImage ci = new CoverImage();
        // The id comes from the album's id_cover, which equals ci.id by the join condition.
        ci.setId(rs.getInt("id_cover"));
        ci.setImageData(rs.getBytes("image_data"));
        ci.setImageFormat(rs.getString("image_format"));
        ci.setWidth(rs.getInt("width"));
        ci.setHeight(rs.getInt("height"));
        ci.setFileSize(rs.getInt("file_size"));
        ci.setHash(rs.getString("hash"));
        return ci;
    }

    /**
     * Returns the id of the album with the given name (case-insensitive),
     * inserting it if it does not exist yet.
     */
    public Integer findOrInsert(String name) throws SQLException {
        // A null name throws NullPointerException here; surrounding spaces are removed before both
        // statements use the name.
        String normalized = name.trim();
        // Insert (ignored if conflict on unique index), then resolve id.
        String insertSql = "INSERT OR IGNORE INTO album (name) VALUES (?)";
        // If an album with this name exists in any letter case, the NOCASE unique constraint turns
        // the insert into a no-op; for example, ' rock ' with 'Rock' present inserts nothing.
        try (PreparedStatement stmt = connection.prepareStatement(insertSql)) {
            stmt.setString(1, normalized);
            stmt.executeUpdate();
        }
        // The select also compares with NOCASE, so it finds either the new row or the existing one
        // in another case; null is returned only if nothing matches even after the insert.
        String selectSql = "SELECT id FROM album WHERE name = ? COLLATE NOCASE";
        try (PreparedStatement stmt = connection.prepareStatement(selectSql)) {
            stmt.setString(1, normalized);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getInt("id");
            }
        }
        return null;
    }
}
