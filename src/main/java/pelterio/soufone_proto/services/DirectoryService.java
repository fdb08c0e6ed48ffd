/*
 * Imports audio files from a directory tree into the database and reports when a new root overlaps
 * stored ones. A scan walks the tree and keeps files whose names end in a listed extension. For
 * each file it builds an Audio record from the file and its tags: the cover image first, then the
 * audio row, then links to artists and an album, falling back to default rows when the tags give
 * none. Source directories are stored as canonical paths, so the lookup, removal and conflict
 * methods canonicalize their input the same way before comparing. A failure on one file is logged
 * and skipped, and the scan goes on.
 */
package pelterio.soufone_proto.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.AlbumDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.CoverImageDAO;
import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.CoverImage;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class DirectoryService {
    private static final Logger LOGGER = Logger.getLogger(DirectoryService.class.getName());

    /**
     * The full path is lowercased before its ending is checked, so "Song.FLAC" matches. The
     * entries include the leading dot.
     */
    private static final Set<String> SUPPORTED_AUDIO_EXTENSIONS = Set.of(
            ".mp3", ".wav", ".flac", ".m4a", ".aac", ".ogg", ".wma"
    );

    private final DatabaseHelper dbHelper;
    private final AudioDAO audioDAO;
    private final ArtistDAO artistDAO;
    private final AlbumDAO albumDAO;
    private final ArtistAudioDAO artistAudioDAO;
    private final AlbumAudioDAO albumAudioDAO;
    private final CoverImageDAO coverImageDAO;

    /**
     * Fetches every DAO from the helper and gives the two link DAOs the artist and album DAOs
     * before any method can use them. A SQLException here becomes an unchecked RuntimeException,
     * so construction either gives a fully wired service or throws.
     */
    public DirectoryService(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        try {
            this.audioDAO = dbHelper.getAudioDAO();
            this.artistDAO = dbHelper.getArtistDAO();
            this.albumDAO = dbHelper.getAlbumDAO();
            this.artistAudioDAO = dbHelper.getArtistAudioDAO();
            this.albumAudioDAO = dbHelper.getAlbumAudioDAO();
            this.coverImageDAO = dbHelper.getCoverImageDAO();

            artistAudioDAO.setArtistDAO(artistDAO);
            albumAudioDAO.setAlbumDAO(albumDAO);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to initialize DirectoryService", e);
        }
    }
    public void clearAllData() throws Exception {
        dbHelper.clearAllData();
    }

    /**
     * Walks the whole tree first to count the files, then processes them one by one, so progress
     * can be reported against a known total. The callback is optional and gets a call after every
     * tenth file plus one with the total at the end: for 25 files it sees 10, 20, 25. An empty
     * tree returns at once and never calls it. Files already stored by path come back as their
     * existing records, so the list can hold both old and new entries.
     */
    public List<Audio> scanAndAddAudioFilesWithProgress(String directoryPath, Consumer<Integer> progressCallback) throws IOException {
        List<Audio> addedAudios = new ArrayList<>();
        Path directory = Paths.get(directoryPath).toAbsolutePath();

        // Checking isDirectory as well means a path to a plain file is also rejected with an
        // IOException.
        if (!Files.exists(directory) || !Files.isDirectory(directory)) {
            throw new IOException("Directory does not exist: " + directoryPath);
        }

        List<Path> audioFiles = new ArrayList<>();
        // Files.walk is recursive and is closed by try-with-resources. An I/O error while walking
        // propagates out of this method.
        try (Stream<Path> pathStream = Files.walk(directory)) {
            pathStream
                    .filter(Files::isRegularFile)
                    .filter(path -> isAudioFile(path.toString()))
                    .forEach(audioFiles::add);
        }

        if (audioFiles.isEmpty()) {
            return addedAudios;
        }

        int totalFiles = audioFiles.size();
        int processed = 0;

        for (Path path : audioFiles) {
            try {
                // The absolute root is passed as the source directory. createAudioFromFile
                // canonicalizes it before storing.
                Audio audio = createAudioFromFile(path, directory.toString());
                if (audio != null) {
                    addedAudios.add(audio);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to process file: " + path + " - " + e.getMessage());
            }
            processed++;

            if (progressCallback != null && processed % 10 == 0) {
                progressCallback.accept(processed);
            }
        }

        if (progressCallback != null) {
            progressCallback.accept(totalFiles);
        }

        return addedAudios;
    }

    /**
     * Canonicalizing matches the form stored at insert time, so "music/../music" and "music" find
     * the same rows. IDs are read before the delete because the rows are gone afterwards. The
     * delete runs only when at least one row matched.
     */
    public List<Integer> removeAudioFilesBySourceDirectory(String sourceDirectory) throws SQLException, IOException {
        String normalizedPath = new File(sourceDirectory).getCanonicalPath();
        List<Audio> audios = audioDAO.findBySourceDirectory(normalizedPath, false);
        List<Integer> ids = audios.stream()
                .map(Audio::getId)
                .collect(Collectors.toList());

        if (!ids.isEmpty()) {
            audioDAO.deleteBySourceDirectory(normalizedPath);
        }

        return ids;
    }

    public List<Audio> findAudioFilesBySourceDirectory(String sourceDirectory, boolean fetchRelations) throws SQLException, IOException {
        String normalizedPath = new File(sourceDirectory).getCanonicalPath();
        return audioDAO.findBySourceDirectory(normalizedPath, fetchRelations);
    }

    public List<String> getAllSourceDirectories() throws SQLException {
        return audioDAO.getAllSourceDirectories();
    }

    /**
     * IS_CHILD means the candidate lies inside a stored root. IS_PARENT means a stored root lies
     * inside the candidate.
     */
    public enum ConflictType {NONE, IS_EXACT, IS_CHILD, IS_PARENT}

    /**
     * conflictingPaths holds stored paths as getAllSourceDirectories returned them, not their
     * canonical forms. It is empty for NONE.
     */
    public record ConflictResult(ConflictType type, List<String> conflictingPaths) {
        public boolean hasConflict() {
            return type != ConflictType.NONE;
        }
    }

    /**
     * Both sides are canonicalized, and Path.startsWith compares whole name elements, so /music2
     * is not inside /music. An exact match returns at once with that one path; otherwise child
     * matches win over parent matches. Example: with /music and /music/rock/live stored, the
     * candidate /music/rock gives IS_CHILD with only /music, even though /music/rock/live is a
     * parent conflict.
     */
    public ConflictResult checkForConflicts(String candidatePath) throws IOException, SQLException {
        Path candidate = Path.of(new File(candidatePath).getCanonicalPath());
        List<String> existing = getAllSourceDirectories();

        List<String> childConflicts = new ArrayList<>();
        List<String> parentConflicts = new ArrayList<>();

        for (String existingRaw : existing) {
            Path existingPath = Path.of(new File(existingRaw).getCanonicalPath());

            if (candidate.equals(existingPath)) {
                return new ConflictResult(ConflictType.IS_EXACT, List.of(existingRaw));
            }
            if (candidate.startsWith(existingPath)) {
                childConflicts.add(existingRaw);
                continue;
            }
            if (existingPath.startsWith(candidate)) {
                parentConflicts.add(existingRaw);
            }
        }

        if (!childConflicts.isEmpty()) {
            return new ConflictResult(ConflictType.IS_CHILD, childConflicts);
        }
        if (!parentConflicts.isEmpty()) {
            return new ConflictResult(ConflictType.IS_PARENT, parentConflicts);
        }

        return new ConflictResult(ConflictType.NONE, List.of());
    }

    private boolean isAudioFile(String filePath) {
        String fileName = filePath.toLowerCase();
        return SUPPORTED_AUDIO_EXTENSIONS.stream().anyMatch(fileName::endsWith);
    }

    /**
     * Returns the stored or newly inserted Audio, or null when the file is skipped or fails. Every
     * exception is caught and logged here, so callers get null rather than a throw. Order matters:
     * the cover is stored first so its ID can go into the audio row, and the audio row is inserted
     * before any relationships because the links need its generated ID.
     */
    private Audio createAudioFromFile(Path filePath, String sourceDirectory) {
        try {
            File file = filePath.toFile();
            String fileName = file.getName();
            int lastDot = fileName.lastIndexOf('.');
            // lastDot <= 0 rejects names with no dot and names whose only dot is the first
            // character. For example, ".mp3" passes the extension filter but has no base name.
            if (lastDot <= 0) {
                LOGGER.warning("File has no extension: " + filePath);
                return null;
            }

            String nameWithoutExtension = fileName.substring(0, lastDot);

            // Looks up the absolute path, the same form that setPath writes below. A hit returns
            // the stored record without reading tags or inserting again.
            Audio existingAudio = audioDAO.findByPath(file.getAbsolutePath(), false);
            if (existingAudio != null) {
                LOGGER.fine("Audio file already exists: " + filePath);
                return existingAudio;
            }

            Audio audio = new Audio();

            String title = null;
            try {
                title = MetadataService.extractTitle(file);
            } catch (Exception e) {
                LOGGER.fine("Could not extract title from metadata for " + filePath + ": " + e.getMessage());
            }

            // Fallback to filename if no title metadata
            if (title == null || title.trim().isEmpty()) {
                title = nameWithoutExtension;
            }
            audio.setName(title);
            audio.setPath(file.getAbsolutePath());
            // The canonical form is what the source-directory lookups and removal compare against.
            audio.setSourceDirectory(new File(sourceDirectory).getCanonicalPath());
            audio.setSize((int) file.length());
            // For "Song.mp3" the stored format is "MP3".
            audio.setFileFormat(getFileExtension(fileName).toUpperCase());

            long fileTime = getFileCreationTime(filePath);
            // Converts milliseconds to whole seconds, e.g. 1,234,567,000 ms gives 1,234,567.
            Integer unixTimestamp = (int) (fileTime / 1000);
            audio.setTimeAdded(unixTimestamp);
            audio.setIsFavorite(false);

            audio.setDuration(getAudioDuration(file));

            audio.setBitrate(getAudioBitrate(file));

            CoverImage coverImage = null;
            try {
                coverImage = MetadataService.extractCoverImage(file);
                if (coverImage != null) {
                    Integer coverId = findOrInsertCoverImage(coverImage);
                    audio.setCoverId(coverId);
                    // The ID is written back onto the cover object so that processArtists and
                    // processAlbum can pass it on to artists and albums. When
                    // findOrInsertCoverImage returns null, the audio and those rows get no cover.
                    coverImage.setId(coverId);
                }
            } catch (Exception e) {
                LOGGER.fine("Cover extraction failed for: " + filePath + " – " + e.getMessage());
            }

            try {
                Integer audioId = audioDAO.insert(audio);
                if (audioId == null) {
                    LOGGER.warning("Failed to insert audio file: " + filePath);
                    return null;
                }
                audio.setId(audioId);
                LOGGER.config("Added audio file: " + fileName + " with timestamp: " + unixTimestamp);
            } catch (SQLException e) {
                // A duplicate-path insert, recognized by its message text, counts as already
                // stored and gives null, so the file is left out of the scan result. Any other SQL
                // error is rethrown and caught by the outer handler, which also returns null.
                if (e.getMessage().contains("UNIQUE constraint failed: audio.path") ||
                        e.getMessage().contains("Duplicate entry")) {
                    LOGGER.fine("Audio file already exists in database: " + filePath);
                    return null;
                }
                LOGGER.severe("Database error while inserting audio file: " + filePath + " - " + e.getMessage());
                throw e;
            }

            // Runs only after a successful insert, because the links use the audio's new ID.
            processMetadataRelationships(file, audio, coverImage);

            return audio;
        } catch (Exception e) {
            LOGGER.warning("Failed to create audio from file: " + filePath + " - Error: " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries tag-based links first and falls back to the default artist and album for whichever
     * side linked nothing. If extracting the artist string throws, the album step is skipped too,
     * so both defaults are used. A failure in the fallback is only logged.
     */
    private void processMetadataRelationships(File audioFile, Audio audio, CoverImage coverImage) {
        boolean artistLinked = false;
        boolean albumLinked = false;

        try {
            String artistString = MetadataService.extractArtistString(audioFile);
            if (artistString != null && !artistString.trim().isEmpty()) {
                artistLinked = processArtists(audio, artistString, coverImage);
            }

            String albumName = MetadataService.extractAlbumName(audioFile);
            if (albumName != null && !albumName.trim().isEmpty()) {
                albumLinked = processAlbum(audio, albumName, coverImage);
            }

        } catch (Exception e) {
            LOGGER.warning("Failed to process metadata for: " + audioFile.getPath() + " – " + e.getMessage());
        }

        try {
            if (!artistLinked) {
                assignDefaultArtist(audio);
            }

            if (!albumLinked) {
                assignDefaultAlbum(audio);
            }

        } catch (SQLException e) {
            LOGGER.warning("Failed to assign default relationships: " + e.getMessage());
        }
    }
    /**
     * Links the audio to the artist row with ID 1, which the log names as the default unknown
     * artist. The exists check keeps repeated calls from adding a second link. A null audio or a
     * missing ID is raised as a SQLException, which processMetadataRelationships logs.
     */
    private void assignDefaultArtist(Audio audio) throws SQLException {
        if (audio == null) {
            throw new SQLException("Audio object is null, cannot assign default artist");
        }

        Integer audioId = audio.getId();
        if (audioId == null) {
            throw new SQLException("Audio ID is null, cannot assign default artist");
        }

        if (!artistAudioDAO.exists(audioId, 1)) {
            artistAudioDAO.insert(audioId, 1);
            LOGGER.fine("Assigned to default unknown artist (ID=1): " + audio.getName());
        }
    }

    /**
     * Unlike the artist fallback, this reads album 1 first and only logs a warning if it is
     * absent.
     */
    private void assignDefaultAlbum(Audio audio) throws SQLException {
        Album unknownAlbum = albumDAO.findById(1, false);
        if (unknownAlbum != null && unknownAlbum.getId() != null) {
            if (!albumAudioDAO.exists(audio.getId(), unknownAlbum.getId())) {
                albumAudioDAO.insert(audio.getId(), unknownAlbum.getId());
                LOGGER.fine("Assigned to default unknown album: " + audio.getName());
            }
        } else {
            LOGGER.warning("Default 'unknown' album not found in database");
        }
    }

    /**
     * Fills in a cover only when the artist has none, so the first track seen with art sets it and
     * later tracks do not replace it.
     */
    private void ensureArtistHasCover(Integer artistId, CoverImage coverImage) throws SQLException {
        if (coverImage == null || coverImage.getId() == null) return;

        Artist artist = artistDAO.findById(artistId, false);
        if (artist != null && artist.getCoverId() == null) {
            artist.setCoverId(coverImage.getId());
            artistDAO.update(artist);
            LOGGER.fine("Assigned cover to artist ID " + artistId);
        }
    }

    /**
     * Returns true when at least one name resolved to an artist ID and is linked. A SQL error on
     * one name is logged and the loop moves on to the next name.
     */
    private boolean processArtists(Audio audio, String artistString, CoverImage coverImage) {
        boolean anyLinked = false;
        // Splits on ";", ",", "&", and on "feat", "ft" and "and" as words with spaces around them. For
        // example, "A; B feat. C" gives "A", " B", "C", which are trimmed below; empty pieces are
        // skipped.
        String[] artists = artistString.split("[;,&]|\\s+(?:feat\\.?|ft\\.?|and)\\s+");
        for (String artistName : artists) {
            artistName = artistName.trim();
            if (artistName.isEmpty()) {
                continue;
            }

            try {
                // An unknown name creates a new artist that gets the track's cover at once. A
                // known name gets a cover only through ensureArtistHasCover.
                Integer artistId = artistDAO.findIdByNameIgnoreCase(artistName);
                if (artistId == null) {
                    Artist artist = new Artist();
                    artist.setName(artistName);
                    if (coverImage != null && coverImage.getId() != null) {
                        artist.setCoverId(coverImage.getId());
                    }
                    artistId = artistDAO.insert(artist);
                } else {
                    ensureArtistHasCover(artistId, coverImage);
                }

                // A null ID from insert skips the link and does not count as linked.
                if (artistId != null) {
                    if (!artistAudioDAO.exists(audio.getId(), artistId)) {
                        artistAudioDAO.insert(audio.getId(), artistId);
                    }
                    anyLinked = true;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error processing artist: " + artistName, e);
            }
        }
        return anyLinked;
    }

    /**
     * Any failure returns false so the caller assigns the default album. As with artists, the
     * album's cover is set only while it has none.
     */
    private boolean processAlbum(Audio audio, String albumName, CoverImage coverImage) {
        try {
            Integer albumId = albumDAO.findOrInsert(albumName.trim());
            if (albumId == null) {
                LOGGER.warning("Failed to find/create album: " + albumName);
                return false;
            }

            if (coverImage != null && coverImage.getId() != null) {
                Album album = albumDAO.findById(albumId, false);
                if (album != null && album.getCoverId() == null) {
                    album.setCoverId(coverImage.getId());
                    albumDAO.update(album);
                }
            }

            if (!albumAudioDAO.exists(audio.getId(), albumId)) {
                albumAudioDAO.insert(audio.getId(), albumId);
            }
            return true;
        } catch (Exception e) {
            LOGGER.warning("Error processing album '" + albumName + "': " + e.getMessage());
            return false;
        }
    }

    /**
     * Covers are shared by hash: a known hash reuses the stored ID, so tracks with the same art
     * point at one row. A SQL error gives null, and the track is stored without a cover.
     */
    private Integer findOrInsertCoverImage(CoverImage cover) {
        try {
            CoverImage existing = coverImageDAO.findByHash(cover.getHash());
            if (existing != null) {
                return existing.getId();
            }
            return coverImageDAO.insert(cover);
        } catch (SQLException e) {
            LOGGER.warning("Could not persist cover image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the last-modified time first. If that fails it tries the creationTime attribute, and
     * if that also fails or is null it uses the current time, so a value in milliseconds always
     * comes back.
     */
    private long getFileCreationTime(Path filePath) {
        try {
            return Files.getLastModifiedTime(filePath).toMillis();
        } catch (IOException e) {
            LOGGER.warning("Could not get last modified time for file: " + filePath + ", using file system's creation time");

            try {
                FileTime creationTime = (FileTime) Files.getAttribute(filePath, "creationTime");
                if (creationTime != null) {
                    return creationTime.toMillis();
                }
            } catch (Exception ex) {
                LOGGER.warning("Could not get any file time for: " + filePath);
            }

            return System.currentTimeMillis();
        }
    }

    /**
     * Reads the track length in seconds from the audio header and clamps negative values to 0.
     * When the tag library cannot read the file, it estimates the length from the file size and a
     * bitrate assumed from the extension. Any other failure gives 0.
     */
    private int getAudioDuration(File file) {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            AudioHeader audioHeader = audioFile.getAudioHeader();
            int duration = audioHeader.getTrackLength();
            return Math.max(duration, 0);

        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException |
                 InvalidAudioFrameException e) {
            LOGGER.warning("Could not read audio metadata for file: " + file.getPath() + " - " + e.getMessage());

            try {
                long fileSize = file.length();
                int assumedBitrate = getAssumedBitrate(file);

                if (fileSize <= 0 || assumedBitrate <= 0) {
                    return 0;
                }

                // Turns bytes into bits and divides by bits per second: a 4,000,000-byte MP3 at
                // 128 gives 32,000,000 / 128,000 = 250 seconds. The long arithmetic keeps large
                // files from overflowing before the division.
                return (int) ((fileSize * 8L) / (assumedBitrate * 1000L));
            } catch (Exception ex) {
                LOGGER.warning("Could not estimate duration for: " + file.getPath());
                return 0;
            }
        } catch (Exception e) {
            LOGGER.warning("Unexpected error reading audio file: " + file.getPath() + " - " + e.getMessage());
            return 0;
        }
    }

    /**
     * Guesses kilobits per second from the extension and is used only for the duration estimate.
     * .ogg, .wma and any other extension fall back to 128.
     */
    private static int getAssumedBitrate(File file) {
        String fileName = file.getName().toLowerCase();
        int assumedBitrate;

        if (fileName.endsWith(".mp3")) {
            assumedBitrate = 128;
        } else if (fileName.endsWith(".flac")) {
            assumedBitrate = 1000;
        } else if (fileName.endsWith(".wav")) {
            assumedBitrate = 1411;
        } else if (fileName.endsWith(".m4a") || fileName.endsWith(".aac")) {
            assumedBitrate = 96;
        } else {
            assumedBitrate = 128;
        }
        return assumedBitrate;
    }

    /**
     * Keeps only the digits of the header's bitrate string, so "~192" becomes 192. A missing or
     * digit-free string, or any read failure, gives 128.
     */
    private Integer getAudioBitrate(File file) {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            AudioHeader audioHeader = audioFile.getAudioHeader();

            String bitrateString = audioHeader.getBitRate();
            if (bitrateString != null && !bitrateString.isEmpty()) {
                String numericBitrate = bitrateString.replaceAll("[^0-9]", "");
                if (!numericBitrate.isEmpty()) {
                    return Integer.parseInt(numericBitrate);
                }
            }

            return 128;

        } catch (Exception e) {
            LOGGER.warning("Could not read bitrate for file: " + file.getPath() + " - " + e.getMessage());
            return 128;
        }
    }
    /**
     * Returns the text after the last dot, or "" when there is no dot or the only dot is first.
     * For example, "a.b.flac" gives "flac".
     */
    private String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        return (lastDot > 0) ? fileName.substring(lastDot + 1) : "";
    }
}
