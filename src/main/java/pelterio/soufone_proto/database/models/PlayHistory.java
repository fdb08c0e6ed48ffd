/*
 * Holds one play record: its id, the track's id, the time played, and an Audio that stays null
 * unless loaded. The one-argument constructor sets only audioId, so id and timePlayed stay null
 * until the record is stored.
 */
package pelterio.soufone_proto.database.models;

import java.sql.Timestamp;

/**
 * Represents the last time an audio track was played.
 */
public class PlayHistory {

    private Integer id;
    private Integer audioId;
    private Timestamp timePlayed;
    // Optional: hydrated reference
    private Audio audio;

    public PlayHistory() {}

    public PlayHistory(Integer audioId) {
        this.audioId = audioId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getAudioId() {
        return audioId;
    }

    public void setAudioId(Integer audioId) {
        this.audioId = audioId;
    }

    public Timestamp getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(Timestamp timePlayed) {
        this.timePlayed = timePlayed;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }
}
