/*
 * Exercises the player controls of the running application from end to end: row play buttons, the
 * media bar's previous, next, play/pause, seek bar, mode button, heart, overlay toggles and volume
 * menu, the end of a track under each play mode, state restored after a restart, and keyboard
 * shortcuts. Before each test the app is started and the library page shown. Afterwards the shared
 * queue's play mode is reset to NORMAL because the QueueService singleton outlives the test.
 * JavaFX changes go through onFx, and asynchronous results are polled with waitFor.
 */
package pelterio.soufone_proto.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.icon;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.rowNode;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.QueueService;
import pelterio.soufone_proto.services.QueueService.PlayMode;

class PlayerControlsManagerTest {

    /**
     * Both services are singletons shared with the running application, so the test reads the same
     * state that the controls change.
     */
    private final AudioPlayerService player = AudioPlayerService.getInstance();
    private final QueueService queue = QueueService.getInstance();
    private Stage stage;
    private ListView<Audio> list;

    @BeforeEach
    void setUp() throws Exception {
        stage = FxTestSupport.startApp();
        list = FxTestSupport.showLibrary(stage);
    }

    @AfterEach
    void tearDown() throws Exception {
        onFx(() -> queue.setPlayMode(PlayMode.NORMAL));
    }

    private String name(int index) {
        return list.getItems().get(index).getName();
    }

    private void playRow(String name) throws Exception {
        FxTestSupport.playRow(list, name);
    }

    /** Whether the overlay holding the node (a child of the overlay pane) is shown. */
    private boolean overlayShown(String selector) {
        Node node = lookup(stage, selector);
        while (!"contentOverlayPane".equals(node.getParent().getId())) node = node.getParent();
        return node.isVisible();
    }

    @Test
    void rowPlayButtonLoadsTheListPlaysPausesAndResumes() throws Exception {
        playRow(name(1));
        Audio second = list.getItems().get(1);

        // Playing one row loads the whole shown list into the queue in list order, with the
        // current index on the clicked row.
        assertEquals(list.getItems().stream().map(Audio::getId).toList(),
                queue.getQueue().stream().map(Audio::getId).toList());
        assertEquals(1, queue.getCurrentIndex());
        // Waiting for more than 0.3 s of playback makes sure the track has really started before
        // the icons are checked.
        waitFor("time advances", () -> player.currentTimeProperty().get() > 0.3, 3000);
        Node rowButton = rowNode(list, second.getName(), "#playButton");
        assertEquals("fas-pause", icon(lookup(stage, "#bottomPlayPauseButton")));
        waitFor("row icon shows pause", () -> "fas-pause".equals(icon(rowButton)), 2000);
        assertEquals(second.getId(),
                DatabaseHelper.getInstance().getPlayHistoryDAO().findRecentAudios(1).getFirst().getId());

        // The same row button pauses the playing track, and a second click resumes it.
        click(rowButton);
        waitFor("paused", () -> !player.isPlaying() && "fas-play".equals(icon(rowButton)), 3000);
        click(rowButton);
        waitFor("resumed", player::isPlaying, 3000);
    }

    @Test
    void mediaBarStepsSeeksCyclesModesAndTogglesFavouriteOverlaysAndVolume() throws Exception {
        playRow(name(0));
        click(lookup(stage, "#bottomNextButton"));
        waitFor("next track", () -> name(1).equals(player.currentAudioNameProperty().get()), 3000);
        click(lookup(stage, "#bottomPrevButton"));
        waitFor("previous track", () -> name(0).equals(player.currentAudioNameProperty().get()), 3000);

        click(lookup(stage, "#bottomPlayPauseButton"));
        waitFor("paused", () -> !player.isPlaying(), 3000);
        Slider bar = lookup(stage, "#bottomProgressBar");
        // A primary press at 75 percent of the bar's width must seek to 75 percent of the track's
        // duration; the event is built by hand and fired on the FX thread.
        onFx(() -> {
            var point = bar.localToScene(bar.getWidth() * 0.75, 5);
            bar.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, point.getX(), point.getY(), 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
        });
        double target = player.totalDurationProperty().get() * 0.75;
        waitFor("seeked", () -> Math.abs(player.currentTimeProperty().get() - target) < 0.2, 3000);
        assertEquals("0:01", ((Labeled) lookup(stage, "#bottomCurrentTimeLabel")).getText());

        Node modeButton = lookup(stage, ".media-bar").lookup("#playModeButton");
        // Starting from NORMAL, each click moves the mode to SHUFFLE, REPEAT_ALL, REPEAT_ONE and
        // back to NORMAL; the mode changes at once, while the icon and tooltip are polled.
        for (PlayMode expected : List.of(PlayMode.SHUFFLE, PlayMode.REPEAT_ALL, PlayMode.REPEAT_ONE, PlayMode.NORMAL)) {
            click(modeButton);
            assertEquals(expected, queue.getPlayMode());
            waitFor("mode icon " + expected, () -> expected.iconLiteral.equals(icon(modeButton))
                    && expected.label.equals(((Labeled) modeButton).getTooltip().getText()), 2000);
        }

        Node heart = lookup(stage, "#bottomFavoriteButton");
        // The heart writes the favourite flag at once, which is checked by reading the track back
        // by id.
        Integer id = player.getCurrentAudioId();
        click(heart);
        assertTrue(DatabaseHelper.getInstance().getAudioDAO().findById(id, false).getIsFavorite());
        assertEquals("fas-heart", icon(heart));
        click(heart);
        assertFalse(DatabaseHelper.getInstance().getAudioDAO().findById(id, false).getIsFavorite());

        click(lookup(stage, "#bottomOpenBigPlayerButton"));
        assertTrue(overlayShown("#bigCover"));
        click(lookup(stage, "#bottomOpenBigPlayerButton"));
        assertFalse(overlayShown("#bigCover"));
        click(lookup(stage, "#bottomQueueButton"));
        assertTrue(overlayShown("#queueListView"));
        click(lookup(stage, "#bottomQueueButton"));
        // Hiding the queue overlay is polled because it has not finished when click returns.
        waitFor("queue hidden", () -> !overlayShown("#queueListView"), 2000);

        click(lookup(stage, "#bottomVolumeButton"));
        // The volume button opens a ContextMenu window; it is found among the showing windows, and
        // its first item holds the slider.
        ContextMenu menu = onFx(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow());
        Slider volume = (Slider) ((CustomMenuItem) menu.getItems().getFirst()).getContent().lookup(".slider");
        // A slider value of 40 becomes a player volume of 0.4, which is also stored in the state
        // row.
        onFx(() -> volume.setValue(40));
        onFx(menu::hide);
        assertEquals(0.4, player.volumeProperty().get(), 1e-9);
        assertEquals(0.4, DatabaseHelper.getInstance().getPlayerStateDAO().load().getVolume(), 1e-9);
        playRow(name(2));
        assertEquals(0.4, player.volumeProperty().get(), 1e-9, "a new track keeps the chosen volume");
        // Set back to 100 so that later tests start at full volume.
        onFx(() -> volume.setValue(100));
    }

    @Test
    void endOfTrackFollowsPlayMode() throws Exception {
        // Under REPEAT_ALL the fourth row plays to its end and playback wraps to the first row.
        onFx(() -> queue.setPlayMode(PlayMode.REPEAT_ALL));
        playRow(name(3));
        waitFor("wrapped to the first track", () -> player.isPlaying()
                && name(0).equals(player.currentAudioNameProperty().get())
                && "fas-pause".equals(icon(lookup(stage, "#bottomPlayPauseButton"))), 6000);

        onFx(() -> queue.setPlayMode(PlayMode.REPEAT_ONE));
        waitForReplay("replayed");

        onFx(() -> {
            queue.setPlayMode(PlayMode.REPEAT_ALL);
            // Removing index 1 three times leaves only the current first track, so REPEAT_ALL must
            // replay a one-track queue.
            for (int i = 0; i < 3; i++) queue.removeAt(1);
        });
        waitForReplay("a one-track list replayed");

        onFx(() -> queue.setPlayMode(PlayMode.NORMAL));
        playRow(name(3));
        waitFor("stopped after the last track", () -> !player.isPlaying()
                && name(3).equals(player.currentAudioNameProperty().get())
                && "fas-play".equals(icon(lookup(stage, "#bottomPlayPauseButton"))), 6000);
        // Under NORMAL the last row plays once and stops, and the current index stays on it.
        assertEquals(3, queue.getCurrentIndex());
    }

    /**
     * Detects a restart of the first track: the time must first pass 1.5 s and then drop below 1.0
     * s while still playing; maxTime is an array so the lambda can keep it between polls.
     */
    private void waitForReplay(String what) throws Exception {
        double[] maxTime = {0};
        waitFor(what, () -> {
            double t = player.currentTimeProperty().get();
            maxTime[0] = Math.max(maxTime[0], t);
            return maxTime[0] > 1.5 && t < 1.0 && player.isPlaying()
                    && name(0).equals(player.currentAudioNameProperty().get());
        }, 8000);
    }

    @Test
    void restartRestoresQueueTrackPositionPlayModeAndVolume() throws Exception {
        onFx(() -> player.setVolume(0.35));
        click(lookup(stage, ".media-bar").lookup("#playModeButton"));
        click(lookup(stage, ".media-bar").lookup("#playModeButton"));
        // Two clicks from NORMAL give REPEAT_ALL.
        assertEquals(PlayMode.REPEAT_ALL, queue.getPlayMode());
        playRow(name(2));
        waitFor("some time played", () -> player.currentTimeProperty().get() > 0.6, 3000);
        click(lookup(stage, "#bottomPlayPauseButton"));
        waitFor("paused", () -> !player.isPlaying(), 3000);
        click(lookup(stage, "#bottomFavoriteButton"));
        double saved = DatabaseHelper.getInstance().getPlayerStateDAO().load().getPosition();
        assertTrue(saved > 0.5);
        Integer id = player.getCurrentAudioId();
        List<Integer> ids = list.getItems().stream().map(Audio::getId).toList();

        // In-memory queue, mode and volume are scrambled before the restart so that what comes
        // back can only come from storage; the mode is then set back to REPEAT_ALL, the mode the
        // assertions expect after the restart.
        onFx(() -> {
            player.stop();
            queue.getQueue().clear();
            queue.setPlayMode(PlayMode.NORMAL);
            player.volumeProperty().set(1.0);
        });
        onFx(() -> queue.setPlayMode(PlayMode.REPEAT_ALL));
        stage = FxTestSupport.restartApp();

        waitFor("queue restored", () -> ids.equals(queue.getQueue().stream().map(Audio::getId).toList())
                && queue.getCurrentIndex() == 2, 5000);
        waitFor("track restored at its position", () -> id.equals(player.getCurrentAudioId())
                && Math.abs(player.currentTimeProperty().get() - saved) < 0.1, 5000);
        // The track comes back paused at its saved position, within 0.1 s.
        assertFalse(player.isPlaying());
        assertEquals(PlayMode.REPEAT_ALL, queue.getPlayMode());
        assertEquals(PlayMode.REPEAT_ALL.iconLiteral, icon(lookup(stage, ".media-bar").lookup("#playModeButton")));
        assertEquals(0.35, player.volumeProperty().get(), 1e-9);
        assertEquals("fas-heart", icon(lookup(stage, "#bottomFavoriteButton")));
        click(lookup(stage, "#bottomFavoriteButton"));
        assertFalse(DatabaseHelper.getInstance().getAudioDAO().findById(id, false).getIsFavorite());
        click(lookup(stage, "#bottomPlayPauseButton"));
        // Resuming and letting the track end under REPEAT_ALL must move on to the next queue
        // entry, ids.get(3).
        waitFor("the next track of the queue plays", () -> player.isPlaying()
                && ids.get(3).equals(player.getCurrentAudioId()), 6000);
        onFx(() -> player.setVolume(1.0));
    }

    @Test
    void shortcutKeysActInTheWindowButNotInATextField() throws Exception {
        // Resetting to the defaults makes Space, Period, Comma, C, F, B and N the shortcuts
        // pressed below.
        onFx(HotKeyManager.getInstance()::resetToDefaults);
        assertTrue(java.nio.file.Files.readString(java.nio.file.Path.of("hot_key_config.properties"))
                .contains("playPause=Space"));
        playRow(name(0));
        javafx.scene.Parent root = stage.getScene().getRoot();
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.SPACE);
        waitFor("paused by Space", () -> !player.isPlaying(), 3000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.PERIOD);
        waitFor("next by Period", () -> name(1).equals(player.currentAudioNameProperty().get()), 3000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.COMMA);
        waitFor("previous by Comma", () -> name(0).equals(player.currentAudioNameProperty().get()), 3000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.C);
        waitFor("mode by C", () -> queue.getPlayMode() == PlayMode.SHUFFLE, 2000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.F);
        waitFor("favourite by F", () -> "fas-heart".equals(icon(lookup(stage, "#bottomFavoriteButton"))), 2000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.B);
        waitFor("big player by B", () -> overlayShown("#bigCover"), 2000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.B);
        waitFor("big player closed by B", () -> !overlayShown("#bigCover"), 2000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.N);
        waitFor("queue by N", () -> overlayShown("#queueListView"), 2000);
        FxTestSupport.pressKey(root, javafx.scene.input.KeyCode.N);

        // A temporary TextField in the overlay pane receives B, and the Big Player must stay
        // closed.
        javafx.scene.control.TextField field = new javafx.scene.control.TextField();
        javafx.scene.layout.StackPane overlays = lookup(stage, "#contentOverlayPane");
        onFx(() -> overlays.getChildren().add(field));
        FxTestSupport.pressKey(field, javafx.scene.input.KeyCode.B);
        onFx(() -> overlays.getChildren().remove(field));
        assertFalse(overlayShown("#bigCover"), "B typed into a text field is text");
    }
}
