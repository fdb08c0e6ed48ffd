/*
 * Holds one cover image: the raw bytes with their format, pixel width and height, byte size and a
 * hash string, plus the row id and time added once stored. The six-argument constructor fills only
 * the content fields. ArtistDAO uses it for joined rows and then sets the id from the artist's
 * id_cover.
 */
package pelterio.soufone_proto.database.models;

import java.sql.Timestamp;

/**
 * Represents a cover image, stored once per content hash.
 */
public class CoverImage {

    private Integer id;
    /**
     * The constructor, setter and getter keep and hand out this same array without copying, so a
     * change through any holder shows in all of them.
     */
    private byte[] imageData;
    private String imageFormat;
    /**
     * Width, height and size are primitive ints, so missing values read as 0 rather than null, as
     * with a LEFT JOIN that found no cover row.
     */
    private int width;
    private int height;
    private int fileSize;
    private String hash;
    private Timestamp timeAdded;

    public CoverImage() {}

    /**
     * Leaves id and timeAdded null until the row is stored.
     */
    public CoverImage(byte[] imageData, String imageFormat, int width, int height, int fileSize, String hash) {
        this.imageData = imageData;
        this.imageFormat = imageFormat;
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
        this.hash = hash;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Timestamp getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(Timestamp timeAdded) {
        this.timeAdded = timeAdded;
    }
}
