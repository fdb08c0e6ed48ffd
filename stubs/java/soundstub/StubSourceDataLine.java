package soundstub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in source data line (not part of the product): {@link #write} takes as long as the
 * written PCM lasts at the line's format and then drops it, so playback time advances as with a
 * real device. It keeps the value of its master gain control.
 */
class StubSourceDataLine implements SourceDataLine {

    private static final long SLICE_MS = 10;

    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
            -80f, 6.0206f, 0.01f, 0, 0f, "dB") { };
    private AudioFormat format;
    private volatile boolean open;
    private volatile boolean running;
    private long framesPlayed;

    @Override
    public void open(AudioFormat format, int bufferSize) {
        open(format);
    }

    @Override
    public void open(AudioFormat format) {
        this.format = format;
        open = true;
    }

    @Override
    public void open() {
        throw new IllegalStateException("A format is needed to open this line");
    }

    /**
     * Blocks for the duration of the given bytes, in slices, and returns early with the bytes
     * consumed so far when the line is stopped or closed.
     */
    @Override
    public int write(byte[] b, int off, int len) {
        int frameSize = Math.max(1, format.getFrameSize());
        int sliceBytes = Math.max(frameSize, (int) (format.getFrameRate() * SLICE_MS / 1000) * frameSize);
        int done = 0;
        while (done < len && open && running) {
            int chunk = Math.min(sliceBytes, len - done);
            try {
                Thread.sleep(Math.max(1, SLICE_MS * chunk / sliceBytes));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            done += chunk;
            framesPlayed += chunk / frameSize;
        }
        return done;
    }

    /** Nothing is buffered: written data has already been played. */
    @Override public void drain() { }
    @Override public void flush() { }
    @Override public void start() { running = true; }
    @Override public void stop() { running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return format == null ? 0 : format.getFrameSize() * 1024; }
    @Override public int available() { return getBufferSize(); }
    @Override public int getFramePosition() { return (int) framesPlayed; }
    @Override public long getLongFramePosition() { return framesPlayed; }
    @Override public long getMicrosecondPosition() { return (long) (framesPlayed * 1_000_000L / format.getFrameRate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    @Override
    public void close() {
        running = false;
        open = false;
    }

    @Override public boolean isOpen() { return open; }
    @Override public Line.Info getLineInfo() { return new Line.Info(SourceDataLine.class); }
    @Override public Control[] getControls() { return new Control[] {gain}; }
    @Override public boolean isControlSupported(Control.Type control) { return FloatControl.Type.MASTER_GAIN.equals(control); }

    @Override
    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) throw new IllegalArgumentException("Unsupported control: " + control);
        return gain;
    }

    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
