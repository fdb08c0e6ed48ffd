/*
 * Holds one artist-to-audio association as a pair of Integer ids, with optional fields for the
 * full Audio and Artist objects; every accessor only stores or returns a value.
 */
package pelterio.soufone_proto.database.models;

/**
 * Represents a link between an audio track and an artist.
 */
public class ArtistAudio {

    /**
     * The ids alone form the link; nothing here keeps them in step with the object fields, which
     * stay null unless set.
     */
    private Integer audioId;
    private Integer artistId;

    // Optional: hydrated references
    private Audio audio;
    private Artist artist;

    public Integer getAudioId() {
        return audioId;
    }

    public void setAudioId(Integer audioId) {
        this.audioId = audioId;
    }

    public Integer getArtistId() {
        return artistId;
    }

    public void setArtistId(Integer artistId) {
        this.artistId = artistId;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }
}
