/*
 * Exercises the shared QueueService singleton through next, previous, removal, moving and clearing
 * in each play mode, using a fixed queue of four tracks with ids 10 to 13 at indexes 0 to 3. Every
 * queue mutation and step goes through onFx, and track ids are compared rather than Audio objects.
 * Because the singleton outlives each test, setUp stops the player first and tearDown resets the
 * play mode to NORMAL and empties the queue, so no order or mode carries over into the next test.
 */
package pelterio.soufone_proto.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pelterio.soufone_proto.FxTestSupport.onFx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.QueueService.PlayMode;

class QueueServiceTest {

    private final QueueService queue = QueueService.getInstance();

    private static Audio audio(int id) {
        Audio a = new Audio();
        a.setId(id);
        a.setPath("/nowhere/" + id + ".mp3");
        return a;
    }

    /**
     * Maps a null result to -1, so tests can assert that the end of the queue was reached without
     * a null check.
     */
    private int next() throws Exception {
        Audio a = onFx(queue::next);
        return a == null ? -1 : a.getId();
    }

    private int previous() throws Exception {
        return onFx(queue::previous).getId();
    }

    /**
     * Sets the mode before loading, and start is an index into the ids 10..13, so start 2 makes 12
     * the current track.
     */
    private void load(PlayMode mode, int start) throws Exception {
        onFx(() -> {
            queue.setPlayMode(mode);
            queue.loadQueue(List.of(audio(10), audio(11), audio(12), audio(13)), start);
        });
    }

    @BeforeEach
    void setUp() throws Exception {
        onFx(() -> AudioPlayerService.getInstance().stop());
    }

    @AfterEach
    void tearDown() throws Exception {
        onFx(() -> {
            queue.setPlayMode(PlayMode.NORMAL);
            queue.getQueue().clear();
        });
    }

    @Test
    void inOrderAndRepeatCurrentStopAtTheEndsWithoutWrapping() throws Exception {
        for (PlayMode mode : List.of(PlayMode.NORMAL, PlayMode.REPEAT_ONE)) {
            // From index 2, one step reaches 13 and the next finds nothing; the current index must
            // stay 3 rather than move past the end.
            load(mode, 2);
            assertEquals(13, next());
            assertEquals(-1, next(), "no track after the last one");
            assertEquals(3, queue.getCurrentIndex());
            load(mode, 0);
            assertEquals(10, previous(), "previous stays on the first track");
        }
    }

    @Test
    void repeatListWrapsBothWays() throws Exception {
        load(PlayMode.REPEAT_ALL, 3);
        assertEquals(10, next());
        assertEquals(13, previous());
    }

    @Test
    void shuffleVisitsEveryOtherTrackOnceBeforeRepeatingAndStepsBack() throws Exception {
        load(PlayMode.SHUFFLE, 1);
        Set<Integer> seen = new HashSet<>();
        int second = next();
        seen.add(second);
        seen.add(next());
        seen.add(next());
        assertEquals(Set.of(10, 12, 13), seen);
        // This first step back lands on the third shuffled track and is discarded, so the next two
        // steps back should give the second track and then 11.
        onFx(queue::previous);
        assertEquals(second, previous());
        assertEquals(11, previous(), "the track that was playing heads the shuffle order");
    }

    @Test
    void shuffleStepsOnlyThroughTracksStillQueuedAfterRemovals() throws Exception {
        load(PlayMode.SHUFFLE, 0);
        onFx(() -> {
            queue.removeAt(3);
            queue.removeAt(2);
        });
        // The assertion also requires that no call returns -1 within these four steps over only 10
        // and 11.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) played.add(next());
        assertEquals(Set.of(10, 11), played);
    }

    @Test
    void removingAndMovingKeepTheCurrentTrack() throws Exception {
        load(PlayMode.NORMAL, 2);
        // Trace: [10,11,12,13] at index 2 becomes [11,12,13] at 1 and then [11,12] at 1. The moves
        // then give [12,11] at 0, [11,12] at 1 and [12,11] at 0.
        onFx(() -> queue.removeAt(0));
        assertEquals(1, queue.getCurrentIndex());
        assertEquals(12, queue.getCurrentAudio().getId());
        onFx(() -> queue.removeAt(2));
        assertEquals(1, queue.getCurrentIndex());

        onFx(() -> queue.move(1, 0));
        assertEquals(0, queue.getCurrentIndex(), "the moved current track is followed");
        onFx(() -> queue.move(1, 0));
        assertEquals(1, queue.getCurrentIndex(), "a track moved above shifts it down");
        onFx(() -> queue.move(0, 1));
        assertEquals(0, queue.getCurrentIndex(), "a track moved below shifts it up");
        assertEquals(12, queue.getCurrentAudio().getId());
    }

    @Test
    void clearEmptiesTheQueueAndForgetsTheCurrentTrack() throws Exception {
        load(PlayMode.NORMAL, 1);
        onFx(queue::clear);
        assertEquals(-1, queue.getCurrentIndex());
        assertNull(queue.getCurrentAudio());
    }
}
