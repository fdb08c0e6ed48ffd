/*
 * Reads and writes rows of the artist table over one JDBC connection and turns them into Artist
 * objects. Every read goes through mapResultSetToArtist, which reads columns by name. Cover images
 * are attached in one of two ways: findById with fetchCoverImage runs a second query through the
 * owned CoverImageDAO via loadRelations, while findAllWithCovers uses a LEFT JOIN. Inserts go
 * through BaseDAO.executeInsert, and the other methods build their own prepared statements.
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
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.CoverImage;

/**
 * CRUD on artist. It owns its own CoverImageDAO on the same connection.
 */
public class ArtistDAO extends BaseDAO {
    /**
     * Built on the same connection as this DAO, so cover lookups share its transaction state.
     */
    private final CoverImageDAO coverImageDAO;

    public ArtistDAO(Connection connection) {
        super(connection);
        this.coverImageDAO = new CoverImageDAO(connection);
    }

    /**
     * Returns the generated id, or null when no row was written; the id of the passed Artist is
     * not set. time_added is left out of the insert.
     */
    public Integer insert(Artist artist) throws SQLException {
        String sql = "INSERT INTO artist (name, id_cover, description) VALUES (?, ?, ?)";
        return executeInsert(sql, artist.getName(), artist.getCoverId(), artist.getDescription());
    }

    /**
     * Returns null when no row has this id. With fetchCoverImage false the artist keeps its
     * coverId but getCoverImage stays null; with true, loadRelations runs one more query.
     */
    public Artist findById(Integer id, boolean fetchCoverImage) throws SQLException {
        String sql = "SELECT * FROM artist WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Artist artist = mapResultSetToArtist(rs);
                    if (fetchCoverImage) {
                        loadRelations(artist);
                    }
                    return artist;
                }
            }
        }
        return null;
    }

    /**
     * Writes all three editable columns at once, so a caller must pass a fully filled Artist.
     * Returns true when a row with this id existed.
     */
    public boolean update(Artist artist) throws SQLException {
        String sql = "UPDATE artist SET name = ?, id_cover = ?, description = ? WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, artist.getName());
            // setObject rather than setInt, because the cover id is an Integer that may be null.
            stmt.setObject(2, artist.getCoverId());
            stmt.setString(3, artist.getDescription());
            stmt.setInt(4, artist.getId());
            return stmt.executeUpdate() > 0;
        }
    }

    /**
     * Returns the id of the artist whose name matches ignoring case, or null when there is none.
     */
    public Integer findIdByNameIgnoreCase(String name) throws SQLException {
        // ORDER BY id LIMIT 1 settles names that differ only in case: with "ABBA" at id 7 and
        // "abba" at id 3, a search for "Abba" returns 3.
        String sql = "SELECT id FROM artist WHERE name = ? COLLATE NOCASE ORDER BY id LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getInt("id");
            }
        }
        return null;
    }

    /**
     * Searches artists by a case-insensitive LIKE pattern on name, with a caller-supplied limit.
     * Callers escape literal %, _ and \ with a backslash. Cover images are not loaded.
     */
    public List<Artist> searchByName(String likePattern, int limit) throws SQLException {
        List<Artist> results = new ArrayList<>();
        // Example: to match names containing the literal text 50%, a caller passes %50\%%. Results
        // are sorted by name and cut at limit rows.
        String sql = """
            SELECT *
            FROM artist
            WHERE name LIKE ? ESCAPE '\\' COLLATE NOCASE
            ORDER BY name
            LIMIT ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, likePattern);
            stmt.setInt(2, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToArtist(rs));
                }
            }
        }
        return results;
    }

    /**
     * Returns all artists including their cover images in a single query, newest first.
     */
    public List<Artist> findAllWithCovers() throws SQLException {
        List<Artist> artists = new ArrayList<>();
        // ci.id is not selected, so the only id column is the artist's, which mapResultSetToArtist
        // reads; the cover's id comes from id_cover instead.
        String sql = """
            SELECT ar.*,
                   ci.image_data, ci.image_format, ci.width, ci.height,
                   ci.file_size, ci.hash
            FROM artist ar
            LEFT JOIN cover_image ci ON ci.id = ar.id_cover
            ORDER BY ar.time_added DESC
            """;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                Artist artist = mapResultSetToArtist(rs);
                // If id_cover is set but no cover_image row matches, the LEFT JOIN yields NULL
                // columns, and the CoverImage then holds null data and zero sizes.
                if (artist.getCoverId() != null) {
                    CoverImage ci = new CoverImage(rs.getBytes("image_data"), rs.getString("image_format"),
                            rs.getInt("width"), rs.getInt("height"), rs.getInt("file_size"), rs.getString("hash"));
                    ci.setId(artist.getCoverId());
                    artist.setCoverImage(ci);
                }
                artists.add(artist);
            }
        }
        return artists;
    }

    /**
     * Loads the artist's cover image when one is set.
     */
    void loadRelations(Artist artist) throws SQLException {
        if (artist.getCoverId() != null) {
            artist.setCoverImage(coverImageDAO.findById(artist.getCoverId()));
        }
    }

    Artist mapResultSetToArtist(ResultSet rs) throws SQLException {
        Artist artist = new Artist();
        artist.setId(rs.getInt("id"));
        artist.setName(rs.getString("name"));
        // getInt returns 0 for NULL, so wasNull is what tells "no cover" apart from cover id 0.
        int coverId = rs.getInt("id_cover");
        artist.setCoverId(rs.wasNull() ? null : coverId);
        artist.setDescription(rs.getString("description"));
        // The stored value is passed through TimestampHelper.convertToLocal before it is kept on
        // the Artist.
        Timestamp utcTime = rs.getTimestamp("time_added");
        artist.setTimeAdded(TimestampHelper.convertToLocal(utcTime));
        return artist;
    }
}
