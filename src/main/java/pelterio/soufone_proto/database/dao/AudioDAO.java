/*
 * Maps the audio table to Audio objects and back: inserts, full-row updates, deletes, paged
 * listings, searches and per-source-directory queries. Every read builds its objects through
 * mapResultSetToAudio, which tolerates NULL columns, an absent artist_names column and bitrate
 * values of several types. Several queries left-join artist_audio and artist and collapse names
 * with GROUP_CONCAT, so each audio appears once, with all its artists in one string. When asked,
 * loadRelations then adds the cover image through an owned CoverImageDAO, one linked album, and
 * the artist names if the query did not supply them.
 */
package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.CoverImage;
import pelterio.soufone_proto.database.models.SourceDirectory;

public class AudioDAO extends BaseDAO {
    private static final Logger LOGGER = Logger.getLogger(AudioDAO.class.getName());

    /**
     * Built in the constructor on this DAO's connection. Only loadRelations uses it, to attach
     * cover images.
     */
    private final CoverImageDAO coverImageDAO;

    public AudioDAO(Connection connection) {
        super(connection);
        this.coverImageDAO = new CoverImageDAO(connection);
    }

    /**
     * Returns the connection given to the constructor, the same one every statement here and in
     * coverImageDAO runs on.
     */
    public Connection getConnection() {
        return this.connection;
    }

    /**
     * The ten values are bound in the order of the column list, so a new column must be added at
     * the same position in both. The result is whatever executeInsert produces for this insert.
     */
    public Integer insert(Audio audio) throws SQLException {
        String sql = "INSERT INTO audio (name, id_cover, is_favorite, duration, file_format, size, path, source_directory, bitrate, time_added) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        return executeInsert(sql,
                audio.getName(),
                audio.getCoverId(),
                audio.getIsFavorite(),
                audio.getDuration(),
                audio.getFileFormat(),
                audio.getSize(),
                audio.getPath(),
                audio.getSourceDirectory(),
                audio.getBitrate(),
                audio.getTimeAdded());
    }
    /**
     * The LEFT JOINs keep an audio that has no artists: it still yields one row, with artist_names
     * NULL. GROUP BY a.id folds several artists into one row, so artists A and B give 'A, B'.
     * Returns null when no row has the id, and a null id throws NullPointerException from setInt.
     */
    public Audio findById(Integer id, boolean fetchRelations) throws SQLException {
        String sql = """
                SELECT a.*,
                       GROUP_CONCAT(art.name, ', ') AS artist_names
                FROM audio a
                LEFT JOIN artist_audio aa ON a.id = aa.id_audio
                LEFT JOIN artist art ON aa.id_artist = art.id
                WHERE a.id = ?
                GROUP BY a.id
                """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    if (fetchRelations) {
                        loadRelations(audio);
                    }
                    return audio;
                }
            }
        }
        return null;
    }

    /**
     * Only the first row is used if several share a path. There is no artist_names column here, so
     * that field is set only by loadRelations.
     */
    public Audio findByPath(String path, boolean fetchRelations) throws SQLException {
        String sql = "SELECT * FROM audio WHERE path = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, path);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    if (fetchRelations)
                        loadRelations(audio);
                    return audio;
                }
            }
        }
        return null;
    }

    /**
     * Pages newest first by time_added. For example, limit 20 with offset 40 returns the 41st to
     * 60th most recent audios. Artist names come from the query itself, so loadRelations skips its
     * own name lookup for audios that have artists.
     */
    public List<Audio> findAll(int limit, int offset, boolean fetchRelations) throws SQLException {
        List<Audio> audios = new ArrayList<>();
        String sql = """
                SELECT a.*,
                       GROUP_CONCAT(art.name, ', ') AS artist_names
                FROM audio a
                LEFT JOIN artist_audio aa ON a.id = aa.id_audio
                LEFT JOIN artist art ON aa.id_artist = art.id
                GROUP BY a.id
                ORDER BY a.time_added DESC
                LIMIT ? OFFSET ?""";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            stmt.setInt(2, offset);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    if (fetchRelations) {
                        loadRelations(audio);
                    }
                    audios.add(audio);
                }
            }
        }

        return audios;
    }

    /**
     * COUNT(*) returns a single row, so the 0 fallback is reached only if no row comes back at
     * all.
     */
    public int getTotalCount() throws SQLException {
        String sql = "SELECT COUNT(*) as count FROM audio";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("count");
                }
            }
        }
        return 0;
    }

    /**
     * A row counts only when is_favorite compares equal to TRUE, so a NULL flag is not counted.
     * The count is read by position because the column has no alias.
     */
    public int getTotalFavoritesCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM audio WHERE is_favorite = TRUE";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }

        return 0;
    }

    /**
     * Uses the same paging as findAll, limited to favorites. Paired with getTotalFavoritesCount it
     * gives the page count: 45 favorites at limit 20 make 3 pages.
     */
    public List<Audio> findFavorites(int limit, int offset, boolean fetchRelations) throws SQLException {
        List<Audio> audios = new ArrayList<>();
        String sql = """
                SELECT a.*,
                       GROUP_CONCAT(art.name, ', ') AS artist_names
                FROM audio a
                LEFT JOIN artist_audio aa ON a.id = aa.id_audio
                LEFT JOIN artist art ON aa.id_artist = art.id
                WHERE a.is_favorite = TRUE
                GROUP BY a.id
                ORDER BY a.time_added DESC
                LIMIT ? OFFSET ?
                """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            stmt.setInt(2, offset);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    if (fetchRelations) {
                        loadRelations(audio);
                    }
                    audios.add(audio);
                }
            }
        }

        return audios;
    }

    public List<Audio> search(String query, int limit, int offset, boolean fetchRelations) throws SQLException {
        List<Audio> audios = new ArrayList<>();
        String sql = "SELECT * FROM audio WHERE name LIKE ? OR path LIKE ? ORDER BY time_added DESC LIMIT ? OFFSET ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The query is wrapped in % on both sides and matched against both name and path. So
            // 'live' matches a name 'Alive' or a path containing '/live/'. Any % or _ in the query
            // keeps its LIKE wildcard meaning, and string concatenation turns a null query into
            // the pattern %null%.
            String searchPattern = "%" + query + "%";
            stmt.setString(1, searchPattern);
            stmt.setString(2, searchPattern);
            stmt.setInt(3, limit);
            stmt.setInt(4, offset);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    if (fetchRelations) {
                        loadRelations(audio);
                    }
                    audios.add(audio);
                }
            }
        }

        return audios;
    }

    public List<Audio> findBySourceDirectory(String sourceDirectory, boolean fetchRelations) throws SQLException {
        List<Audio> audios = new ArrayList<>();
        // Exact match on source_directory, newest first. These rows carry no artist_names, so
        // names appear only when fetchRelations runs loadRelations.
        String sql = "SELECT * FROM audio WHERE source_directory = ? ORDER BY time_added DESC";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, sourceDirectory);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    if (fetchRelations) {
                        loadRelations(audio);
                    }
                    audios.add(audio);
                }
            }
        }

        return audios;
    }

    /**
     * Deletes every audio whose source_directory equals the argument and logs how many rows went.
     * On failure the error is logged as severe and the same exception is rethrown to the caller.
     */
    public void deleteBySourceDirectory(String sourceDirectory) throws SQLException {
        String sql = "DELETE FROM audio WHERE source_directory = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, sourceDirectory);

            int deletedCount = stmt.executeUpdate();

            LOGGER.info("Deleted " + deletedCount + " audio files from source directory: " + sourceDirectory);
        } catch (SQLException e) {
            LOGGER.severe("Failed to delete audio files: " + e.getMessage());
            throw e;
        }
    }

    public boolean deleteById(Integer id) throws SQLException {
        // Unlike the other id-based methods here, a null id is rejected with a warning and a false
        // result instead of a NullPointerException from setInt.
        if (id == null) {
            LOGGER.warning("Cannot delete audio with null ID");
            return false;
        }

        String sql = "DELETE FROM audio WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);

            return stmt.executeUpdate() > 0;
        }
    }

    public List<String> getAllSourceDirectories() throws SQLException {
        List<String> directories = new ArrayList<>();
        // DISTINCT with ORDER BY gives each stored directory once, in sorted order.
        String sql = "SELECT DISTINCT source_directory FROM audio ORDER BY source_directory";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next())
                directories.add(rs.getString("source_directory"));
        }

        return directories;
    }

    /**
     * The caller supplies the whole pattern, wildcards included. In the text block '\\' reaches
     * SQL as a single backslash, so a backslash before % or _ in the pattern matches that
     * character literally. Results are sorted by name and capped at limit. Only the album is
     * loaded for each audio, never the cover. Artist names come from the GROUP_CONCAT column.
     */
    public List<Audio> searchByName(String likePattern, int limit) throws SQLException {
        List<Audio> results = new ArrayList<>();
        String sql = """
                SELECT a.*,
                       GROUP_CONCAT(art.name, ', ') AS artist_names
                FROM audio a
                LEFT JOIN artist_audio aa  ON a.id = aa.id_audio
                LEFT JOIN artist      art  ON aa.id_artist = art.id
                WHERE a.name LIKE ? ESCAPE '\\' COLLATE NOCASE
                GROUP BY a.id
                ORDER BY a.name
                LIMIT ?
                """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, likePattern);
            stmt.setInt(2, limit);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Audio audio = mapResultSetToAudio(rs);
                    loadAlbum(audio);
                    results.add(audio);
                }
            }
        }
        return results;
    }

    public List<SourceDirectory> getSourceDirectoriesWithCounts() throws SQLException {
        // Gives one SourceDirectory per distinct directory with its number of audio rows. For
        // example, 120 tracks under one path and 30 under another give two entries with those
        // counts.
        String sql = "SELECT source_directory, COUNT(*) as track_count " +
                "FROM audio GROUP BY source_directory ORDER BY source_directory";
        List<SourceDirectory> result = new ArrayList<>();

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String path = rs.getString("source_directory");
                int count = rs.getInt("track_count");
                result.add(new SourceDirectory(path, count));
            }
        }
        return result;
    }

    /**
     * Rewrites every column of the row whose id matches audio's, and returns true when such a row
     * existed. setObject lets a null cover id or bitrate be written as NULL.
     */
    public boolean update(Audio audio) throws SQLException {
        String sql = "UPDATE audio SET name = ?, id_cover = ?, is_favorite = ?, duration = ?, file_format = ?, size = ?, path = ?, source_directory = ?, bitrate = ?, time_added = ? WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, audio.getName());
            stmt.setObject(2, audio.getCoverId());
            stmt.setBoolean(3, audio.getIsFavorite());
            stmt.setInt(4, audio.getDuration());
            stmt.setString(5, audio.getFileFormat());
            stmt.setInt(6, audio.getSize());
            stmt.setString(7, audio.getPath());
            stmt.setString(8, audio.getSourceDirectory());
            stmt.setObject(9, audio.getBitrate());

            // timeAdded is stored as an integer timestamp
            if (audio.getTimeAdded() != null) {
                long unixTimestamp = audio.getTimeAdded();
                stmt.setLong(10, unixTimestamp);
            } else {
                // A null timeAdded is written as NULL, which mapResultSetToAudio reads back as
                // null.
                stmt.setNull(10, java.sql.Types.INTEGER);
            }

            stmt.setInt(11, audio.getId());

            return stmt.executeUpdate() > 0;
        }
    }

    public boolean toggleFavorite(Integer id) throws SQLException {
        // The flag is flipped inside SQL, so no prior read is needed, and true means the row
        // exists. A NULL flag stays NULL under NOT, and mapResultSetToAudio reports it as false.
        String sql = "UPDATE audio SET is_favorite = NOT is_favorite WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, id);
            return stmt.executeUpdate() > 0;
        }
    }

    /**
     * Delegates to deleteById, so a null id gives false with a warning.
     */
    public boolean delete(Integer id) throws SQLException {
        return deleteById(id);
    }

    /**
     * The cover is looked up only when an id is set, and may still be null if that row is gone.
     * The album is always attempted, and the artist names when the query did not select them.
     */
    public void loadRelations(Audio audio) throws SQLException {
        // A missing cover row leaves coverImage null even when coverId is set.
        if (audio.getCoverId() != null) {
            CoverImage cover = coverImageDAO.findById(audio.getCoverId());
            audio.setCoverImage(cover);
        }

        loadAlbum(audio);
        // Relies on mapResultSetToAudio having already set names from queries that select
        // artist_names. Those audios skip the extra query.
        if (audio.getArtistNames() == null) {
            loadArtistNames(audio);
        }
    }

    /**
     * Joins the names with ", ", as the queries that select artist_names do.
     */
    private void loadArtistNames(Audio audio) throws SQLException {
        // An aggregate with no GROUP BY always returns one row. When the audio has no artists,
        // artist_names is NULL and the field is set to null.
        String sql = """
            SELECT GROUP_CONCAT(art.name, ', ') AS artist_names
            FROM artist_audio aa
            JOIN artist art ON aa.id_artist = art.id
            WHERE aa.id_audio = ?
            """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audio.getId());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    audio.setArtistNames(rs.getString("artist_names"));
                }
            }
        }
    }

    private void loadAlbum(Audio audio) throws SQLException {
        // LIMIT 1 keeps a single album when the audio is linked to several; with no ORDER BY, the
        // database picks which one. If no album is linked, the audio's album field is left as it
        // was.
        String sql = """
            SELECT a.*
            FROM album a
            JOIN album_audio aa ON a.id = aa.id_album
            WHERE aa.id_audio = ?
            LIMIT 1
            """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, audio.getId());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Album album = new Album();
                    album.setId(rs.getInt("id"));
                    album.setName(rs.getString("name"));
                    // getInt turns a NULL id_cover into 0 here, while Audio keeps a missing cover
                    // id as null through wasNull.
                    album.setCoverId(rs.getInt("id_cover"));
                    album.setDescription(rs.getString("description"));
                    // Album time_added is read as a Timestamp, while audio time_added is read as
                    // an integer.
                    album.setTimeAdded(rs.getTimestamp("time_added"));
                    audio.setAlbum(album);
                }
            }
        }
    }

    /**
     * Package-private so ArtistAudioDAO can map rows from its own join queries. getInt returns 0
     * for NULL, so each nullable number is checked with wasNull right after reading. A NULL
     * id_cover becomes null, and a NULL duration or size becomes 0.
     */
    Audio mapResultSetToAudio(ResultSet rs) throws SQLException {
        Audio audio = new Audio();
        audio.setId(rs.getInt("id"));
        audio.setName(rs.getString("name"));

        int coverId = rs.getInt("id_cover");
        audio.setCoverId(rs.wasNull() ? null : coverId);

        boolean fav = rs.getBoolean("is_favorite");
        audio.setIsFavorite(rs.wasNull() ? false : fav);

        int duration = rs.getInt("duration");
        audio.setDuration(rs.wasNull() ? 0 : duration);

        audio.setFileFormat(rs.getString("file_format"));

        int size = rs.getInt("size");
        audio.setSize(rs.wasNull() ? 0 : size);

        audio.setPath(rs.getString("path"));
        audio.setSourceDirectory(rs.getString("source_directory"));

        // time_added may be NULL
        int unixTimestamp = rs.getInt("time_added");
        if (!rs.wasNull()) {
            audio.setTimeAdded(unixTimestamp);
        } else {
            audio.setTimeAdded(null);
        }

        // Handle optional artist names
        try {
            // Queries that select only audio columns, such as findByPath, search and
            // findBySourceDirectory, lack this column. The caught exception leaves artistNames
            // unset, so loadRelations can fill it later.
            String artistNames = rs.getString("artist_names");
            audio.setArtistNames(artistNames);
        } catch (SQLException e) {
            // Column might not exist in some queries, ignore
        }

        // Handle bitrate with different possible types
        Object bitrateObj = rs.getObject("bitrate");
        if (bitrateObj != null) {
            try {
                // Integer and Long are matched before the broader Number case. Number takes other
                // numeric types through intValue, so a Double 320.7 becomes 320.
                switch (bitrateObj) {
                    case Integer i -> audio.setBitrate(i);
                    case Long l -> audio.setBitrate(l.intValue());
                    case String bitrateStr -> {
                        if (!bitrateStr.trim().isEmpty()) {
                            // Every non-digit character is stripped, so '320 kbps' becomes 320,
                            // '1,411' becomes 1411 and '-5' becomes 5. Text with no digits leaves
                            // the bitrate null.
                            bitrateStr = bitrateStr.replaceAll("[^0-9]", "");
                            if (!bitrateStr.isEmpty()) {
                                audio.setBitrate(Integer.parseInt(bitrateStr));
                            } else {
                                audio.setBitrate(null);
                            }
                        } else {
                            audio.setBitrate(null);
                        }
                    }
                    case Number number -> audio.setBitrate(number.intValue());
                    default -> {
                        audio.setBitrate(null);
                    }
                }
            } catch (NumberFormatException e) {
                // Reached when the remaining digits overflow int, as with '99999999999'. The value
                // is logged and the bitrate stays null.
                LOGGER.warning("Could not parse bitrate value: " + bitrateObj + " - " + e.getMessage());
                audio.setBitrate(null);
            }
        } else {
            audio.setBitrate(null);
        }

        return audio;
    }
}
