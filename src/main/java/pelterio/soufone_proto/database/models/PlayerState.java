package pelterio.soufone_proto.database.models;

/**
 * The single saved player state row: current track, its position, volume and play mode.
 *
 * @param id        always 1
 * @param idAudio   the current track, or null
 * @param position  playback position in seconds
 * @param volume    volume from 0.0 to 1.0
 * @param playMode  the play mode as stored by {@code PlayMode.toInt()}
 * @param timeSaved Unix seconds of the last save
 */
public record PlayerState(int id, Integer idAudio, double position, double volume, int playMode, long timeSaved) {

    /**
     * The state of a fresh database row.
     */
    public PlayerState() {
        this(1, null, 0.0, 0.5, 0, 0L);
    }

    public Integer getIdAudio() {
        return idAudio;
    }

    public double getPosition() {
        return position;
    }

    public double getVolume() {
        return volume;
    }

    public int getPlayMode() {
        return playMode;
    }
}
