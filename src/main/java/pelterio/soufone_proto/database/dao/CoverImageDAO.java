/*
 * Stores and reads cover_image rows, each holding the raw image bytes together with format,
 * dimensions, file size and a hash. Inserts go through the inherited executeInsert. Lookups by id
 * or hash and the full listing all build their objects through mapResultSetToCoverImage. AudioDAO
 * creates one of these on its own connection to attach covers to audio.
 */
package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import pelterio.soufone_proto.database.models.CoverImage;

public class CoverImageDAO extends BaseDAO {

    public CoverImageDAO(Connection connection) {
        super(connection);
    }

    /**
     * Values are bound in the order of the column list. time_added is not written by this insert.
     */
    public Integer insert(CoverImage coverImage) throws SQLException {
        String sql = "INSERT INTO cover_image (image_data, image_format, width, height, file_size, hash) VALUES (?, ?, ?, ?, ?, ?)";

        return executeInsert(sql,
                coverImage.getImageData(),
                coverImage.getImageFormat(),
                coverImage.getWidth(),
                coverImage.getHeight(),
                coverImage.getFileSize(),
                coverImage.getHash());
    }

    /**
     * Returns null when no row has the id. A null id throws NullPointerException from setInt.
     */
    public CoverImage findById(Integer id) throws SQLException {
        String sql = "SELECT * FROM cover_image WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToCoverImage(rs);
                }
            }
        }

        return null;
    }

    /**
     * If several rows share the hash, only the first returned is used. Returns null when none
     * match.
     */
    public CoverImage findByHash(String hash) throws SQLException {
        String sql = "SELECT * FROM cover_image WHERE hash = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, hash);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToCoverImage(rs);
                }
            }
        }

        return null;
    }

    /**
     * Returns true only when a row with the id was removed.
     */
    public boolean delete(Integer id) throws SQLException {
        String sql = "DELETE FROM cover_image WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);

            int affectedRows = stmt.executeUpdate();

            return affectedRows > 0;
        }
    }

    /**
     * Loads every image with its full byte data, newest first, so memory use grows with the total
     * size of the stored images.
     */
    public List<CoverImage> findAll() throws SQLException {
        List<CoverImage> images = new ArrayList<>();
        String sql = "SELECT * FROM cover_image ORDER BY time_added DESC";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                images.add(mapResultSetToCoverImage(rs));
            }
        }

        return images;
    }

    /**
     * getInt maps a NULL width, height or file_size to 0, so these fields never come back null.
     */
    private CoverImage mapResultSetToCoverImage(ResultSet rs) throws SQLException {
        CoverImage coverImage = new CoverImage();
        coverImage.setId(rs.getInt("id"));
        coverImage.setImageData(rs.getBytes("image_data"));
        coverImage.setImageFormat(rs.getString("image_format"));
        coverImage.setWidth(rs.getInt("width"));
        coverImage.setHeight(rs.getInt("height"));
        coverImage.setFileSize(rs.getInt("file_size"));
        coverImage.setHash(rs.getString("hash"));
        coverImage.setTimeAdded(rs.getTimestamp("time_added"));

        return coverImage;
    }
}
