/*
 * Starts the real application on a fresh stage and checks that the main window, its controls, the
 * All Songs page and the default stylesheet are present. It also checks that the database file
 * exists under the user's home folder and holds the seed artist and album.
 */
package pelterio.soufone_proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Parent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.config.DatabaseConfig;
import pelterio.soufone_proto.database.DatabaseHelper;

class SoufoneApplicationTest {

    @Test
    void startOpensMainWindowWithAllSongsPageAndCreatesDatabase() throws Exception {
        // Uses restartApp rather than startApp, so the checks run on a window built here and not
        // on one left by another test class.
        Stage stage = FxTestSupport.restartApp();

        assertTrue(FxTestSupport.onFx(stage::isShowing));
        Parent root = stage.getScene().getRoot();
        assertNotNull(root.lookup("#navBar"));
        assertNotNull(root.lookup("#bottomPlayPauseButton"));
        assertNotNull(root.lookup("#subPageTabs"), "All Songs page in the content area");
        assertNotNull(root.lookup("#allSongsListView"));
        assertTrue(stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("Dark-Abyss.css")));

        assertTrue(DatabaseConfig.getDatabasePath().startsWith(System.getProperty("user.home")));
        assertTrue(DatabaseConfig.databaseFileExists());
        DatabaseHelper db = DatabaseHelper.getInstance();
        // In a new database, row 1 of both the artist and album tables is expected to be named
        // "unknown".
        assertEquals("unknown", db.getArtistDAO().findById(1, false).getName());
        assertEquals("unknown", db.getAlbumDAO().findById(1, false).getName());
    }
}
