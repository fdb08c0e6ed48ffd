/*
 * Holds one album, with its cover referenced by coverId and, when a caller has loaded it, the
 * CoverImage itself. All fields start null and are set only through setters.
 */
package pelterio.soufone_proto.database.models;

import java.sql.Timestamp;

/**
 * Represents an album that groups audio tracks.
 */
public class Album {

    private Integer id;
    private String name;
    /**
     * Id of the album's cover image, or null for none; coverImage is not filled from it
     * automatically.
     */
    private Integer coverId;
    private String description;
    private Timestamp timeAdded;
    // Optional: hydrated reference
    private CoverImage coverImage;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(Timestamp timeAdded) {
        this.timeAdded = timeAdded;
    }

    public CoverImage getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(CoverImage coverImage) {
        this.coverImage = coverImage;
    }
}
