/*
 * Checks that clearing all data on the shared database singleton removes tracks, covers and play
 * history and leaves one default artist and one default album, both named "unknown". The library
 * is first emptied and then filled by scanning the test music folder, and one history row is
 * added, so the clear has real rows to remove.
 */
package pelterio.soufone_proto.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.services.DirectoryService;

class DatabaseHelperTest {

    @Test
    void clearAllDataEmptiesTheLibraryAndReseedsTheDefaults() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance();
        FxTestSupport.clearLibrary();
        new DirectoryService(db).scanAndAddAudioFilesWithProgress(FxTestSupport.musicFolder().toString(), null);
        // A history row is added so that the empty findRecent result below shows clearAllData
        // removed it.
        db.getPlayHistoryDAO().insert(new pelterio.soufone_proto.database.models.PlayHistory(1));

        db.clearAllData();

        assertEquals(0, db.getAudioCount());
        assertEquals(1, db.getArtistCount());
        assertEquals(1, db.getAlbumCount());
        assertEquals(0, db.getCoverImageDAO().findAll().size());
        assertEquals(0, db.getPlayHistoryDAO().findRecent(10, false).size());
        assertEquals("unknown", db.getArtistDAO().findById(1, false).getName());
        assertEquals("unknown", db.getAlbumDAO().findById(1, false).getName());

        Artist next = new Artist();
        next.setName("After");
        // Expecting id 2 checks that the id counter is reset along with the rows, because the
        // reseeded default artist holds id 1.
        assertEquals(2, db.getArtistDAO().insert(next), "ids start again after the default");
    }
}
