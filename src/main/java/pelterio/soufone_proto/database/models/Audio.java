/*
 * Holds one audio track with its file details (format, size, path, bitrate, source directory), its
 * library details (favourite flag, cover id, time added in Unix seconds) and display fields that
 * are filled separately. All fields are boxed and start null, so a track built piecemeal can leave
 * any of them unset.
 */
package pelterio.soufone_proto.database.models;

/**
 * Represents an audio track stored in the library.
 */
public class Audio {

    private Integer id;
    private String name;
    private Integer coverId;
    /**
     * Boxed, so it can be null as well as true or false; unboxing a null value throws
     * NullPointerException.
     */
    private Boolean isFavorite;
    // Length in seconds
    private Integer duration;
    private String fileFormat;
    // File size in bytes
    private Integer size;
    private String path;
    private String sourceDirectory;
    // Unix seconds, unlike the Timestamp of the other models
    private Integer timeAdded;
    private Integer bitrate;
    // Optional: hydrated references
    private String artistNames;
    private CoverImage coverImage;
    private Album album;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCoverId() {
        return coverId;
    }

    public void setCoverId(Integer coverId) {
        this.coverId = coverId;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSourceDirectory() {
        return sourceDirectory;
    }

    public void setSourceDirectory(String sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    public Integer getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(Integer timeAdded) {
        this.timeAdded = timeAdded;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public String getArtistNames() {
        return artistNames;
    }

    public void setArtistNames(String artistNames) {
        this.artistNames = artistNames;
    }

    public CoverImage getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(CoverImage coverImage) {
        this.coverImage = coverImage;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }
}
