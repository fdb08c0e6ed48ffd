/*
 * Checks that the persistent play queue keeps its positions numbered from 0 with no gaps through
 * appends, inserts, removals and moves. Each test starts from a freshly scanned library and an
 * emptied queue.
 */
package pelterio.soufone_proto.database.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.QueueItem;
import pelterio.soufone_proto.services.DirectoryService;

class QueueItemDAOTest {

    private QueueItemDAO dao;

    @BeforeEach
    void setUp() throws Exception {
        FxTestSupport.clearLibrary();
        new DirectoryService(DatabaseHelper.getInstance())
                .scanAndAddAudioFilesWithProgress(FxTestSupport.musicFolder().toString(), null);
        dao = DatabaseHelper.getInstance().getQueueItemDAO();
        dao.clear();
    }

    /**
     * Checks the queue both as items and through getAudioIds, and checks that each item's position
     * equals its list index.
     */
    private void assertQueue(List<Integer> expectedIds) throws Exception {
        List<QueueItem> items = dao.getQueue();
        assertEquals(expectedIds, items.stream().map(QueueItem::audioId).toList());
        for (int i = 0; i < items.size(); i++) {
            assertEquals(i, items.get(i).position(), "positions stay contiguous from 0");
        }
        assertEquals(expectedIds, dao.getAudioIds());
    }

    @Test
    void insertRemoveAndMoveKeepContiguousPositions() throws Exception {
        dao.addToBottom(List.of(1, 2, 3));
        dao.addToBottom(List.of(4));
        assertQueue(List.of(1, 2, 3, 4));

        // Inserting after position 0 puts the duplicate audio 2 at index 1 and shifts the later
        // items up by one.
        dao.addNext(List.of(2), 0);
        assertQueue(List.of(1, 2, 2, 3, 4));

        dao.removeItemAtPosition(1);
        assertQueue(List.of(1, 2, 3, 4));
        // Removing position 9 from a four-item queue must change nothing.
        dao.removeItemAtPosition(9);
        assertQueue(List.of(1, 2, 3, 4));

        // Moving from 0 to 3 leaves audio 1 at index 2, not at the end; moving from 3 to 0 then
        // brings the last item to the front.
        dao.moveItem(0, 3);
        assertQueue(List.of(2, 3, 1, 4));
        dao.moveItem(3, 0);
        assertQueue(List.of(4, 2, 3, 1));
        assertEquals(4, dao.getSize());
    }
}
