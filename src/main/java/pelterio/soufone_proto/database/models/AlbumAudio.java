/*
 * Holds one link between an album and a track as a pair of ids. It also has Audio and Album
 * objects that stay null unless a caller loads them, and setting either object leaves the matching
 * id unchanged.
 */
package pelterio.soufone_proto.database.models;

/**
 * Represents a link between an audio track and an album.
 */
public class AlbumAudio {

    private Integer audioId;
    private Integer albumId;
    // Optional: hydrated references
    private Audio audio;
    private Album album;

    public Integer getAudioId() {
        return audioId;
    }

    public void setAudioId(Integer audioId) {
        this.audioId = audioId;
    }

    public Integer getAlbumId() {
        return albumId;
    }

    public void setAlbumId(Integer albumId) {
        this.albumId = albumId;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }
}
