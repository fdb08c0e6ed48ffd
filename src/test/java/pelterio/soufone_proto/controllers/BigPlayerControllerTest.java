/*
 * Drives the big player page through the running application. After a library scan and playing one
 * track, it opens the page, checks the title, artist, album and cover, toggles pause and minimises
 * the page. A second test loads the page's FXML on its own, calls unbind, and forces garbage
 * collection to check that nothing still references the controller.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.icon;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.text;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.lang.ref.WeakReference;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;

class BigPlayerControllerTest {

    @Test
    void bigPlayerShowsTrackPlaysPausesAndMinimises() throws Exception {
        Stage stage = FxTestSupport.startApp();
        ListView<Audio> songs = FxTestSupport.showLibrary(stage);
        // Looked up by name so the test does not depend on list order; orElseThrow fails at once
        // if the scan did not add the track.
        Audio track = songs.getItems().stream().filter(a -> "First Song".equals(a.getName())).findFirst().orElseThrow();
        FxTestSupport.playRow(songs, track.getName());

        ToggleButton open = lookup(stage, "#bottomOpenBigPlayerButton");
        click(open);
        Node title = lookup(stage, "#songTitle");
        // Polled, since the title may appear only after the click returns.
        waitFor("title shown", () -> "First Song".equals(text(title)), 2000);
        assertEquals(track.getArtistNames(), text(lookup(stage, "#artistName")));
        assertEquals("Album One", text(lookup(stage, "#albumName")));
        assertNotNull(((ImageView) lookup(stage, "#bigCover")).getImage());

        Node playPause = lookup(stage, "#playPauseButton");
        // The icon shows fas-pause while playing. Clicking must change both the player state and
        // the icon to fas-play, and both are checked together.
        waitFor("pause icon", () -> "fas-pause".equals(icon(playPause)), 2000);
        click(playPause);
        waitFor("paused", () -> !AudioPlayerService.getInstance().isPlaying() && "fas-play".equals(icon(playPause)), 3000);

        click(lookup(stage, "#minimizeButton"));
        assertFalse(open.isSelected());
        // The title's third ancestor is the container that minimising is expected to hide.
        assertFalse(title.getParent().getParent().getParent().isVisible());
    }

    @Test
    void aDiscardedBigPlayerViewIsReleasedOnceUnbound() throws Exception {
        FxTestSupport.startFx();
        WeakReference<BigPlayerController> view = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/BigPlayerPage.fxml"));
            loader.load();
            BigPlayerController controller = loader.getController();
            // Called before the controller is dropped; the check below expects no listener on the
            // player service to keep it reachable after this.
            controller.unbind();
            return new WeakReference<>(controller);
        });
        // System.gc is only a request, so it is tried up to 50 times, about a second in all,
        // stopping as soon as the reference clears.
        for (int i = 0; i < 50 && view.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(view.get(), "no listener on the player service keeps the discarded view");
    }
}
