package pelterio.soufone_proto.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import pelterio.soufone_proto.database.models.CoverImage;

/**
 * Cover-art cache with two modes.
 *
 * <ul>
 *   <li>{@link #fromBytes} decodes bytes already in memory on the calling thread.
 *       The result is cached so repeated requests for the same key never decode twice.</li>
 *   <li>{@link #prefetch} extracts the cover from the audio file's tag and decodes it
 *       on a background thread, storing the result in the cache.</li>
 * </ul>
 */
public class CoverImageCache {

    private static final CoverImageCache INSTANCE = new CoverImageCache();
    /**
     * Sentinel cached for failed or absent covers, so a failure is remembered instead of retried.
     * Callers receive null in its place.
     */
    private static final Image NO_COVER = new WritableImage(1, 1);
    private static final int MAX_ENTRIES = 400;
    private static final int POOL_SIZE   = 3;

    /**
     * Keys currently being decoded – prevents duplicate submissions for the same
     * file before the first task finishes.
     */
    private final Set<String> inFlight = Collections.synchronizedSet(new HashSet<>());

    /**
     * Daemon loader threads; they are terminated automatically when the JVM exits.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, r -> {
        Thread t = new Thread(r, "cover-loader");
        t.setDaemon(true);
        return t;
    });

    /**
     * The third argument, true, gives access order, so the least recently used entry is evicted
     * once the size passes 400. The map is synchronized because loader threads and callers share
     * it.
     */
    private final Map<String, Image> cache =
            Collections.synchronizedMap(new LinkedHashMap<String, Image>(MAX_ENTRIES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    private CoverImageCache() {}

    public static CoverImageCache getInstance() { return INSTANCE; }

    // ── Mode 1: bytes already in memory ──

    /**
     * Creates and caches a JavaFX {@link Image} from raw bytes.
     * Safe to call on any thread. Returns {@code null} if the bytes are corrupt.
     */
    public Image fromBytes(String cacheKey, byte[] data) {
        Image hit = cache.get(cacheKey);
        // Identity comparison against the sentinel turns a cached failure into null.
        if (hit != null) return hit == NO_COVER ? null : hit;
        try {
            Image img = new Image(new ByteArrayInputStream(data));
            // Bytes that do not decode give an image in its error state rather than an exception.
            if (img.isError()) throw new IllegalArgumentException("Undecodable image", img.getException());
            cache.put(cacheKey, img);
            return img;
        } catch (Exception e) {
            // Caching the sentinel means a key that failed once is never decoded again.
            cache.put(cacheKey, NO_COVER);
            return null;
        }
    }

    // ── Mode 2: cover read from the file's tag ──

    /**
     * Reads and decodes the cover for {@code filePath} on a background thread,
     * then stores the result in the cache.
     *
     * <p>A no-op if the file is already cached or in-flight.</p>
     */
    public void prefetch(String filePath) {
        if (filePath == null || filePath.isBlank()) return;
        // NO_COVER counts as done, so a file that failed before is not retried.
        if (cache.get(filePath) != null) return; // already done
        // Add to inFlight; if another caller added it first,
        // return early rather than submitting a duplicate decode.
        if (!inFlight.add(filePath)) return;

        executor.submit(() -> {
            Image result = NO_COVER;
            try {
                CoverImage cover = MetadataService.extractCoverImage(new File(filePath));
                if (cover != null && cover.getImageData() != null) {
                    result = new Image(new ByteArrayInputStream(cover.getImageData()));
                    // Corrupt cover data gives an image in its error state, kept as no cover.
                    if (result.isError()) result = NO_COVER;
                }
            } catch (Exception e) {
                // Leave NO_COVER, inFlight entry removed in finally
            } finally {
                // The cache is written before inFlight is cleared, so a prefetch arriving in
                // between sees a cache hit instead of resubmitting.
                cache.put(filePath, result);
                inFlight.remove(filePath);
            }
        });
    }
}
