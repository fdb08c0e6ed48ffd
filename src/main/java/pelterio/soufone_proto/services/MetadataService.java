package pelterio.soufone_proto.services;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import pelterio.soufone_proto.database.models.CoverImage;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * Each extract method reads and parses the file on its own, so reading title, artist, album and
 * cover costs four separate reads. Every failure ends in null and is logged only at FINE level.
 */
public class MetadataService {

    private static final Logger LOGGER = Logger.getLogger(MetadataService.class.getName());

    /**
     * Extracts the title from an audio file's metadata tags.
     *
     * @param audioFile the audio file to read
     * @return the title string, or null if not available
     */
    public static String extractTitle(File audioFile) {
        try {
            AudioFile audioFileObj = AudioFileIO.read(audioFile);
            Tag tag = audioFileObj.getTag();
            if (tag == null) return null;

            try {
                String titleName = tag.getValue(FieldKey.TITLE, 0);
                if (titleName != null && !titleName.trim().isEmpty()) {
                    return titleName.trim();
                }
            } catch (Exception e) {
                // Field not present in this format
            }
        } catch (Exception e) {
            LOGGER.fine("Could not read title metadata from file: " +
                    audioFile.getPath() + " – " + e.getMessage());
        }

        return null;
    }

    /**
     * Extracts all relevant artist-related metadata fields from an audio file.
     * Combines multiple artist fields (ARTIST, ALBUM_ARTIST, COMPOSER, etc.)
     * into a single string separated by semicolons.
     *
     * @param audioFile the audio file to read
     * @return combined artist string, or null if no artist information found
     */
    public static String extractArtistString(File audioFile) {
        try {
            AudioFile audioFileObj = AudioFileIO.read(audioFile);
            Tag tag = audioFileObj.getTag();
            if (tag == null) return null;

            StringBuilder allArtists = new StringBuilder();

            // Priority order for artist fields
            FieldKey[] artistFieldKeys = {
                    FieldKey.ARTIST,
                    FieldKey.ARTISTS,
                    FieldKey.ALBUM_ARTIST,
                    FieldKey.COMPOSER,
                    FieldKey.CONDUCTOR,
                    FieldKey.ORIGINAL_ARTIST,
                    FieldKey.REMIXER
            };

            for (FieldKey fieldKey : artistFieldKeys) {
                try {
                    String artistValue = tag.getFirst(fieldKey);
                    // A value is skipped if its trimmed text already occurs anywhere in the
                    // combined string. This is a substring match, so "Ann" is dropped once "Anna"
                    // is present.
                    if (artistValue != null && !artistValue.trim().isEmpty() &&
                            !allArtists.toString().contains(artistValue.trim())) {
                        if (!allArtists.isEmpty()) {
                            allArtists.append("; ");
                        }
                        allArtists.append(artistValue.trim());
                    }
                } catch (Exception e) {
                    // Field not present in this format
                }
            }

            // Check ID3v2-specific fields
            String[] id3v2Frames = {"TPE1", "TPE2", "TPE3", "TPE4"};
            for (String frameId : id3v2Frames) {
                try {
                    String artistValue = tag.getFirst(frameId);
                    if (artistValue != null && !artistValue.trim().isEmpty() &&
                            !allArtists.toString().contains(artistValue.trim())) {
                        if (!allArtists.isEmpty()) {
                            allArtists.append("; ");
                        }
                        allArtists.append(artistValue.trim());
                    }
                } catch (Exception e) {
                    // Frame not present
                }
            }

            // An empty builder means that no field held non-blank text.
            return !allArtists.isEmpty() ? allArtists.toString() : null;

        } catch (Exception e) {
            LOGGER.fine("Could not read artist metadata from file: " +
                    audioFile.getPath() + " – " + e.getMessage());
            return null;
        }
    }

    /**
     * Extracts the album name from an audio file's metadata.
     * Tries multiple field variations across different tag formats.
     *
     * @param audioFile the audio file to read
     * @return the album name, or null if not found
     */
    public static String extractAlbumName(File audioFile) {
        try {
            AudioFile audioFileObj = AudioFileIO.read(audioFile);
            Tag tag = audioFileObj.getTag();
            if (tag == null) return null;

            // Try standard album field
            FieldKey[] albumFieldKeys = {
                    FieldKey.ALBUM,
                    FieldKey.ORIGINAL_ALBUM
            };

            for (FieldKey fieldKey : albumFieldKeys) {
                try {
                    String albumName = tag.getFirst(fieldKey);
                    if (albumName != null && !albumName.trim().isEmpty()) {
                        return albumName.trim();
                    }
                } catch (Exception e) {
                    // Field not present
                }
            }

            // Try ID3v2-specific album frame
            try {
                String albumName = tag.getFirst("TALB");
                if (albumName != null && !albumName.trim().isEmpty()) {
                    return albumName.trim();
                }
            } catch (Exception e) {
                // Frame not present
            }

            return null;
        } catch (Exception e) {
            LOGGER.fine("Could not extract album name from file: " +
                    audioFile.getPath() + " – " + e.getMessage());
            return null;
        }
    }

    /**
     * Extracts cover art from an audio file.
     * Supports JAudioTagger to find embedded images
     * @param audioFile the file to check for
     * @return a CoverImage instance or null
     */
    public static CoverImage extractCoverImage(File audioFile) {

        try {
            AudioFile af = AudioFileIO.read(audioFile);
            Tag tag = af.getTag();

            if (tag == null){
                return null;
            }
            Artwork artwork = tag.getFirstArtwork();

            if (artwork == null){
                return null;
            }

            byte[] data = artwork.getBinaryData();

            if (data == null || data.length == 0){
                return null;
            }

            String mimeType = artwork.getMimeType();

            // The subtype is taken from the MIME type, for example "image/png" gives "PNG". A
            // missing MIME type, or one without a slash, falls back to "JPEG".
            String format = (mimeType != null && mimeType.contains("/"))
                    ? mimeType.substring(mimeType.indexOf('/') + 1).toUpperCase()
                    : "JPEG";

            // The digest is 64 lowercase hex characters, so identical artwork bytes always give
            // the same hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String hash = HexFormat.of().formatHex(digest.digest(data));

            // These stay 0 when ImageIO has no reader for the bytes (read returns null) or when
            // decoding throws. In that case the image is still returned.
            int width = 0;
            int height = 0;

            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    width = img.getWidth();
                    height = img.getHeight();
                }
            } catch (Exception ignored) {
            }
            return new CoverImage(data, format, width, height, data.length, hash);

        } catch (Exception e) {
            LOGGER.fine("Could not extract cover art from: " + audioFile.getPath() + " – " + e.getMessage());
            return null;
        }
    }
}
