package pelterio.soufone_proto.services;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * Decodes the source to 16-bit little-endian PCM and writes it to a SourceDataLine on a daemon
 * thread. Position is tracked as bytes written, so seeking means reopening the file and discarding
 * bytes up to the target.
 */
public class Mp3Player {
    private static final Logger LOGGER = Logger.getLogger(Mp3Player.class.getName());

    public enum Status { PLAYING, PAUSED, STOPPED, READY }

    private File sourceFile;
    private AudioInputStream audioStream;
    private volatile SourceDataLine line;
    private Thread playbackThread;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);

    private double durationSeconds = 0;
    private long totalPcmBytes = 0;      // total PCM to play
    private long pcmBytesWritten = 0;    // bytes already written to the SourceDataLine
    private double pcmBytesPerSecond = 0;

    // the decoded audio frame size, used to keep reads, writes and skips frame aligned
    private volatile int decodedFrameSize = 4; // default for 16-bit stereo

    private final DoubleProperty currentTime = new SimpleDoubleProperty(0);
    private final DoubleProperty totalDuration = new SimpleDoubleProperty(0);
    private final DoubleProperty volume = new SimpleDoubleProperty(1.0);
    private final ObjectProperty<Status> status = new SimpleObjectProperty<>(Status.READY);

    private Consumer<Mp3Player> onEndOfMedia;

    public DoubleProperty currentTimeProperty() { return currentTime; }
    public DoubleProperty totalDurationProperty() { return totalDuration; }
    public DoubleProperty volumeProperty() { return volume; }
    public ObjectProperty<Status> statusProperty() { return status; }

    public void setOnEndOfMedia(Consumer<Mp3Player> callback) {
        this.onEndOfMedia = callback;
    }

    public void setVolume(double vol) {
        vol = Math.max(0, Math.min(1, vol));
        volume.set(vol);
        if (line != null && line.isOpen() && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // The gain in dB is 20·log10(vol), so 0.5 gives about -6.02 dB and 1.0 gives 0 dB.
            // Zero is replaced by 0.0001 (-80 dB) because log10(0) is negative infinity.
            float gain = (float) (20 * Math.log10(vol == 0 ? 0.0001 : vol));
            gainControl.setValue(gain);
        }
    }

    public void open(File file) throws Exception {
        close();
        // A new file starts from its beginning, whatever the player played before.
        pcmBytesWritten = 0;
        currentTime.set(0);
        sourceFile = file;
        durationSeconds = DurationUtils.getDurationSeconds(file);
        totalDuration.set(durationSeconds);

        // Estimate PCM properties (decoded 16-bit/channel)
        try (AudioInputStream tmpStream = AudioSystem.getAudioInputStream(file)) {
            AudioFormat baseFormat = tmpStream.getFormat();
            float sampleRate = baseFormat.getSampleRate();
            int channels = baseFormat.getChannels();
            // This is a first estimate from the source format. For example, 44100 Hz stereo gives
            // 44100·2·2 = 176400 bytes/s, and 180 s gives 31,752,000 bytes. playbackLoop
            // recomputes both values from the decoded format.
            pcmBytesPerSecond = sampleRate * channels * 2;
            totalPcmBytes = (long)(durationSeconds * pcmBytesPerSecond);
        }

        status.set(Status.READY);
    }

    public void play() {
        if (status.get() == Status.PLAYING) return;
        // Resume reuses the open line. Once the loop has released it (line is null), playback
        // restarts from pcmBytesWritten.
        if (status.get() == Status.PAUSED && line != null) {
            // resume
            line.start();
            paused.set(false);
            status.set(Status.PLAYING);
            startPositionUpdater();
            return;
        }

        // fresh start from current pcmBytesWritten
        startPlaybackFromCurrentPosition();
    }

    public void pause() {
        // A pause before the playback loop has opened its line still counts: the loop then waits
        // for play(), which resumes on the line or starts afresh from the same position.
        if (status.get() == Status.PLAYING) {
            if (line != null) line.stop();
            paused.set(true);
            status.set(Status.PAUSED);
        }
    }

    public void stop() {
        LOGGER.info("Stop called");
        close();
        pcmBytesWritten = 0;
        currentTime.set(0);
        status.set(Status.STOPPED);
    }

    private double lastSeekTargetSeconds = 0.0;
    public void seek(double seconds) {
        LOGGER.info("Seeking to " + seconds + " seconds");
        if (seconds < 0) seconds = 0;
        if (seconds > durationSeconds) seconds = durationSeconds;

        // The target is rounded down to a whole frame. With 4-byte frames, 1001 becomes 1000.
        long targetPcmBytes = alignToFrame((long)(seconds * pcmBytesPerSecond));

        boolean wasPlaying = (status.get() == Status.PLAYING);
        if (wasPlaying) pause();

        lastSeekTargetSeconds = seconds;
        // For 250 ms the updater shows the seek target while the new loop is still discarding
        // bytes to reach it.
        suppressPositionUntilMs = System.currentTimeMillis() + 250;

        close(); // stop playback and close old stream

        // This is set after close() so that the new loop starts its discard from the target.
        pcmBytesWritten = targetPcmBytes;

        // close() has nulled the line, so a later play() takes the fresh-start path from this
        // position rather than resuming.
        if (wasPlaying) {
            startPlaybackFromCurrentPosition();
        } else {
            if (Platform.isFxApplicationThread()) {
                currentTime.set(seconds);
            } else {
                double finalSeconds = seconds;
                Platform.runLater(() -> currentTime.set(finalSeconds));
            }
        }
    }

    public void close() {
        closePlaybackResources();

        running.set(false);
        if (playbackThread != null) {
            playbackThread.interrupt();
            playbackThread = null;
        }
    }

    // identifies the current playback loop so stale loops leave shared resources alone
    private final AtomicLong playbackGeneration = new AtomicLong(0);

    private void startPlaybackFromCurrentPosition() {
        // stop the old playback thread
        if (playbackThread != null && playbackThread.isAlive()) {
            playbackThread.interrupt();
        }

        // running is set to false by close(). Without it set here, the playback loop and position
        // updater would exit at once.
        running.set(true);
        paused.set(false);
        status.set(Status.PLAYING);

        // The generation is taken before the thread starts, so any older loop still finishing sees
        // a mismatch and leaves the shared fields alone.
        long generation = playbackGeneration.incrementAndGet();

        // start new playback thread
        playbackThread = new Thread(() -> playbackLoop(generation), "mp3-playback");
        playbackThread.setDaemon(true);
        playbackThread.start();

        // start position updater
        startPositionUpdater();
    }

    private void playbackLoop(long generation) {
        LOGGER.info("playbackLoop started");
        AudioInputStream localStream = null;
        SourceDataLine localLine = null;
        try {

            // This throws if no installed reader handles the file. The catch below logs the error
            // and the loop ends.
            AudioInputStream srcStream = AudioSystem.getAudioInputStream(sourceFile);
            AudioFormat baseFormat = srcStream.getFormat();

            AudioFormat decodedFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    baseFormat.getSampleRate(),
                    16,
                    baseFormat.getChannels(),
                    baseFormat.getChannels() * 2,
                    baseFormat.getSampleRate(),
                    false
            );

            localStream = AudioSystem.getAudioInputStream(decodedFormat, srcStream);
            localLine = AudioSystem.getSourceDataLine(decodedFormat);
            localLine.open(decodedFormat);

            audioStream = localStream;
            line = localLine;
            setVolume(volume.get()); // the new line starts at the chosen volume

            decodedFrameSize = Math.max(1, decodedFormat.getFrameSize());

            pcmBytesPerSecond = decodedFormat.getFrameRate() * decodedFrameSize;
            totalPcmBytes = alignToFrame((long)(durationSeconds * pcmBytesPerSecond));
            pcmBytesWritten = alignToFrame(pcmBytesWritten);

            LOGGER.info("totalPcmBytes=" + totalPcmBytes +
                    ", pcmBytesWritten=" + pcmBytesWritten);

            if (pcmBytesWritten > 0) {
                long actualDiscarded = discardPcmBytesAligned(localStream, pcmBytesWritten);
                // Using the count actually skipped keeps the position true when the stream ends
                // before the target.
                pcmBytesWritten = actualDiscarded;
            }

            localLine.start();

            // With 16-bit stereo this is 4·1024 = 4096 bytes. With 3 channels it is 6·1024 = 6144.
            int bufferSize = Math.max(4096, decodedFrameSize * 1024);
            bufferSize -= (bufferSize % decodedFrameSize); // make buffers frame aligned
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;

            while (running.get() && generation == playbackGeneration.get() &&
                    (bytesRead = localStream.read(buffer, 0, buffer.length)) != -1) {

                // Never write partial frame; this avoids split 16-bit samples / stereo desync.
                int safeBytes = bytesRead - (bytesRead % decodedFrameSize);
                if (safeBytes <= 0) {
                    continue;
                }

                // A pause stops the line, so write returns early; the loop keeps its line and
                // waits, and writes the rest once play() starts the line again. Only the bytes the
                // line took count, and only while this loop is the current one.
                int written = 0;
                while (running.get() && generation == playbackGeneration.get() && written < safeBytes) {
                    if (paused.get()) {
                        try { Thread.sleep(20); } catch (InterruptedException e) { break; }
                        continue;
                    }
                    int n = localLine.write(buffer, written, safeBytes - written);
                    written += n;
                    synchronized (this) {
                        if (generation == playbackGeneration.get()) pcmBytesWritten += n;
                    }
                }

                // totalPcmBytes comes from the reported duration, so playback stops there even if
                // the stream holds more data.
                if (pcmBytesWritten >= totalPcmBytes) break;
            }

            // drain blocks until the buffered audio has been played, so end-of-media fires after
            // the sound is heard.
            if (localLine.isOpen()) {
                localLine.drain();
            }

            // The end of the stream also counts as the end of media, since the reported duration
            // is an estimate that can run past the decoded data. A loop ended by close does not
            // fire onEndOfMedia.
            if (running.get() && !paused.get() && generation == playbackGeneration.get() &&
                    (bytesRead == -1 || pcmBytesWritten >= totalPcmBytes)) {
                LOGGER.info("End of media reached");
                Platform.runLater(() -> {
                    if (onEndOfMedia != null) {
                        onEndOfMedia.accept(this);
                    }
                });
            }

        } catch (Exception e) {
            LOGGER.severe("Playback error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // only safe to touch the shared fields if this is still the current loop
            boolean isCurrentLoop = (generation == playbackGeneration.get());
            if (isCurrentLoop) {
                closeOwnedResources(localLine, localStream);
                // This is true only after a natural end or an error. stop, seek and close clear
                // running first, and they set the status themselves.
                if (running.get() && status.get() != Status.PAUSED) {
                    // Checked again when it runs: the end-of-media handler queued before it may
                    // have closed this player or started a new loop (a repeat).
                    Platform.runLater(() -> {
                        if (running.get() && generation == playbackGeneration.get()) {
                            status.set(Status.STOPPED);
                        }
                    });
                }
            } else {
                // old loop only closes its own local resources
                try {
                    if (localLine != null) {
                        localLine.stop();
                        localLine.close();
                    }
                } catch (Exception ignored) {}

                try {
                    if (localStream != null) localStream.close();
                } catch (IOException ignored) {}
            }
        }
    }

    // close only the exact resources owned by this playback loop
    private synchronized void closeOwnedResources(SourceDataLine ownedLine, AudioInputStream ownedStream) {
        // The identity check keeps this from closing a line that a newer loop has already
        // installed. The loop's own stream is always closed, also when opening the line failed
        // before the stream was stored in the shared field.
        if (ownedLine != null && line == ownedLine) {
            try { ownedLine.stop(); } catch (Exception ignored) {}
            try { ownedLine.close(); } catch (Exception ignored) {}
            line = null;
        }

        if (ownedStream != null) {
            try { ownedStream.close(); } catch (IOException ignored) {}
            if (audioStream == ownedStream) audioStream = null;
        }
    }

    // alignment independent discard
    private long discardPcmBytes(AudioInputStream stream, long targetBytes) throws IOException {
        byte[] discard = new byte[8192];
        long remaining = targetBytes;

        while (remaining > 0) {
            int toRead = (int) Math.min(discard.length, remaining);
            int n = stream.read(discard, 0, toRead);
            if (n < 0) break;
            remaining -= n;
        }

        return targetBytes - remaining;
    }

    private synchronized void closePlaybackResources() {
        LOGGER.fine("Closing playback resources");
        // A running loop stops counting into the shared position from here on, so a seek target
        // set after this is not moved by it.
        playbackGeneration.incrementAndGet();

        // The field is nulled before the line is closed, so concurrent readers see no line rather
        // than a closing one.
        SourceDataLine l = line;
        line = null;
        if (l != null) {
            try { l.stop(); } catch (Exception ignored) {}
            try { l.close(); } catch (Exception ignored) {}
        }

        AudioInputStream s = audioStream;
        audioStream = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private long alignToFrame(long bytes) {
        // This guards against a frame size of 0 to avoid a division by zero.
        int fs = decodedFrameSize > 0 ? decodedFrameSize : 1;
        return bytes - (bytes % fs);
    }

    // frame aligned discard
    private long discardPcmBytesAligned(AudioInputStream stream, long targetBytes) throws IOException {
        long alignedTarget = alignToFrame(targetBytes);
        byte[] discard = new byte[8192];
        long remaining = alignedTarget;

        while (remaining > 0) {
            int toRead = (int) Math.min(discard.length, remaining);
            // Each request is a whole number of frames. With 6-byte frames, 8192 becomes 8190. A
            // read may still return fewer bytes, so the final count is aligned down again.
            toRead -= (toRead % decodedFrameSize);

            // Safety fallback in case buffer < frame size
            if (toRead <= 0) {
                toRead = decodedFrameSize;
            }

            int n = stream.read(discard, 0, toRead);
            if (n < 0) break;

            remaining -= n;
        }

        return alignToFrame(alignedTarget - remaining);
    }

    // until this time the position updater reports the last seek target instead of the written bytes
    private volatile long suppressPositionUntilMs = 0;
    private Thread positionUpdater;
    private void startPositionUpdater() {
        // A new updater starts on every play or resume and ends the one before it. It exits when
        // the status leaves PLAYING, running is cleared or it is interrupted. It posts roughly 20
        // updates a second.
        if (positionUpdater != null) positionUpdater.interrupt();
        Thread updater = new Thread(() -> {
            while (status.get() == Status.PLAYING && running.get()) {
                long now = System.currentTimeMillis();

                // This counts bytes handed to the line, which runs ahead of the audible position
                // by the line's buffer.
                double seconds = pcmBytesWritten / pcmBytesPerSecond;

                // Right after seek, trust the target temporarily
                if (now < suppressPositionUntilMs) {
                    seconds = lastSeekTargetSeconds;
                }

                // Guard against temporary backward jumps after seek
                if (now >= suppressPositionUntilMs) {
                    double current = currentTime.get();
                    // Only backward steps of more than 0.2 s are held. If 12.0 is shown, 11.7
                    // stays at 12.0, but 11.9 is shown.
                    if (seconds + 0.2 < current) {
                        seconds = current; // keep monotonic-ish visual progression
                    }
                }

                double finalSeconds = seconds;
                Platform.runLater(() -> currentTime.set(finalSeconds));

                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
        });
        updater.setDaemon(true);
        positionUpdater = updater;
        updater.start();
    }
}
