/*
 * Holds one audio-in-playlist entry: the two ids, the track's position number and the time it was
 * added, plus optional Audio and Playlist objects; every accessor only stores or returns a value.
 */
package pelterio.soufone_proto.database.models;

import java.sql.Timestamp;

/**
 * Represents a link between an audio track and a playlist, including track order.
 */
public class PlaylistAudio {

    private Integer audioId;
    private Integer playlistId;
    /**
     * Position within the playlist; no range or uniqueness check is made here, so ordering depends
     * on whoever sets it.
     */
    private Integer trackNumber;
    /**
     * Neither constructor sets this, so it stays null until setTimeAdded is called.
     */
    private Timestamp timeAdded;

    // Optional: hydrated references
    private Audio audio;
    private Playlist playlist;

    public PlaylistAudio() {}

    /**
     * Fills only the two ids and the track number; timeAdded and both object fields stay null.
     */
    public PlaylistAudio(Integer audioId, Integer playlistId, Integer trackNumber) {
        this.audioId = audioId;
        this.playlistId = playlistId;
        this.trackNumber = trackNumber;
    }

    public Integer getAudioId() {
        return audioId;
    }

    public void setAudioId(Integer audioId) {
        this.audioId = audioId;
    }

    public Integer getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(Integer playlistId) {
        this.playlistId = playlistId;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Timestamp getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(Timestamp timeAdded) {
        this.timeAdded = timeAdded;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
