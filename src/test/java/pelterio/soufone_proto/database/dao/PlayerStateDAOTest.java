/*
 * Checks the DAO that keeps the player's single saved state row. Position, volume and play mode
 * are saved by separate calls and read back together, and clearing the current audio resets the
 * position but keeps the volume.
 */
package pelterio.soufone_proto.database.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.PlayerState;
import pelterio.soufone_proto.services.DirectoryService;
import pelterio.soufone_proto.services.QueueService.PlayMode;

class PlayerStateDAOTest {

    @Test
    void savesAndLoadsTheSingleStateRowAlsoAfterClearingAllData() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance();
        PlayerStateDAO dao = db.getPlayerStateDAO();
        dao.load();
        FxTestSupport.clearLibrary();
        new DirectoryService(db).scanAndAddAudioFilesWithProgress(FxTestSupport.musicFolder().toString(), null);

        dao.savePosition(3, 12.5);
        dao.saveVolume(0.3);
        dao.savePlayMode(PlayMode.REPEAT_ONE);
        PlayerState state = dao.load();
        assertEquals(3, state.getIdAudio());
        assertEquals(12.5, state.getPosition());
        assertEquals(0.3, state.getVolume());
        // The mode is stored as an int and turned back into the enum through PlayMode.fromInt.
        assertEquals(PlayMode.REPEAT_ONE, PlayMode.fromInt(state.getPlayMode()));

        dao.clearCurrentAudio();
        state = dao.load();
        assertNull(state.getIdAudio());
        assertEquals(0.0, state.getPosition());
        assertEquals(0.3, state.getVolume());
        // Volume and mode are set back to 1.0 and NORMAL because the state row lives on in the
        // shared database that other tests read.
        dao.saveVolume(1.0);
        dao.savePlayMode(PlayMode.NORMAL);
    }
}
