/*
 * Returns an audio file's length in seconds, read from the Java Sound file-format properties. It
 * returns 0.0 when neither property source is present or reading fails.
 */
package pelterio.soufone_proto.services;

import java.io.File;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class DurationUtils {
    public static double getDurationSeconds(File mp3File) {
        try {
            AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(mp3File);
            Map<?, ?> props = fileFormat.properties();

            // The "duration" property is in microseconds, so 180,000,000 gives 180.0 seconds.
            // Without it, the frame count divided by frames per second is used.
            Long microseconds = (Long) props.get("duration");
            if (microseconds != null) {
                return microseconds / 1_000_000.0;
            }

            Integer frames = (Integer) props.get("mp3.length.frames");
            Float frameRate = (Float) props.get("mp3.framerate.fps");
            if (frames != null && frameRate != null) {
                return frames / frameRate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }
}
