/*
 * Exercises the queue panel from start to end after a library row is played. It checks the count
 * label and now-playing title, marks the current row, plays on double-click and removes a row. It
 * also checks the panel's play-mode button, closing by dragging the handle down, and clearing.
 * mouse fires synthetic mouse events on the FX thread so double-clicks and drags can run without a
 * real pointer. The player and queue singletons are kept in fields so the test can check the state
 * behind the panel.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.rowNode;
import static pelterio.soufone_proto.FxTestSupport.text;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.QueueService;

class QueueControllerTest {

    private final AudioPlayerService player = AudioPlayerService.getInstance();
    private final QueueService queue = QueueService.getInstance();

    private static void mouse(Node target, javafx.event.EventType<MouseEvent> type, double screenY, int clicks)
            throws Exception {
        // x, y and screenX are zero, and only screenY and the click count vary. The primary button
        // is marked as held, and the pick result is null.
        onFx(() -> Event.fireEvent(target, new MouseEvent(type, 0, 0, 0, screenY, MouseButton.PRIMARY, clicks,
                false, false, false, false, true, false, false, false, false, false, null)));
    }

    private boolean panelShown(Stage stage) {
        return lookup(stage, "#queuePanelOverlay").isVisible();
    }

    @Test
    void queuePanelListsMarksPlaysRemovesResizesAndClears() throws Exception {
        Stage stage = FxTestSupport.startApp();
        ListView<Audio> songs = FxTestSupport.showLibrary(stage);
        String[] names = songs.getItems().stream().map(Audio::getName).toArray(String[]::new);
        FxTestSupport.playRow(songs, names[0]);

        click(lookup(stage, "#bottomQueueButton"));
        assertTrue(panelShown(stage));
        ListView<Audio> rows = lookup(stage, "#queueListView");
        Label count = lookup(stage, "#queueCountLabel");
        // Playing one row of the four-track library puts all four tracks in the queue.
        assertEquals("Queue (4 songs)", count.getText());
        waitFor("now playing shown", () -> names[0].equals(text(lookup(stage, "#nowPlayingTitleFlow"))), 2000);
        Node firstRow = rowNode(rows, names[0], "#root");
        // The current row is marked with the "playing" CSS pseudo-class, which styling can target.
        waitFor("current row marked", () -> firstRow.getPseudoClassStates()
                .contains(PseudoClass.getPseudoClass("playing")), 2000);

        // A click count of 2 on the row's #root is taken as a double-click.
        mouse(rowNode(rows, names[2], "#root"), MouseEvent.MOUSE_CLICKED, 0, 2);
        waitFor("double-clicked row plays", () -> names[2].equals(player.currentAudioNameProperty().get())
                && player.isPlaying(), 3000);
        // The queue follows the library list order, so names[2] sits at index 2.
        assertEquals(2, queue.getCurrentIndex());

        // names[1] sits before the playing track, so removing it shifts the current index from 2
        // to 1 while the same audio stays current.
        click(rowNode(rows, names[1], "#removeButton"));
        assertEquals("Queue (3 songs)", count.getText());
        assertEquals(1, queue.getCurrentIndex(), "the playing track keeps its place");
        assertEquals(names[2], queue.getCurrentAudio().getName());

        Node panelMode = rows.getParent().lookup("#playModeButton");
        QueueService.PlayMode before = queue.getPlayMode();
        click(panelMode);
        // One click advances the mode to its next() value. The mode is then set back to NORMAL so
        // the rest of the test runs in a known mode.
        assertEquals(before.next(), queue.getPlayMode());
        onFx(() -> queue.setPlayMode(QueueService.PlayMode.NORMAL));

        // The handle is pressed at screenY 100 and dragged down by the whole stage height. A drag
        // that far closes the panel rather than resizing it.
        Node handle = lookup(stage, "#dragHandle");
        mouse(handle, MouseEvent.MOUSE_PRESSED, 100, 1);
        mouse(handle, MouseEvent.MOUSE_DRAGGED, 100 + stage.getHeight(), 1);
        mouse(handle, MouseEvent.MOUSE_RELEASED, 100 + stage.getHeight(), 1);
        waitFor("dragged low closes the panel", () -> !panelShown(stage), 2000);

        click(lookup(stage, "#bottomQueueButton"));
        click(lookup(stage, "#clearQueueButton"));
        assertEquals("Queue (0 songs)", count.getText());
        assertTrue(queue.getQueue().isEmpty());
        // Clearing the queue also leaves the player with no current audio.
        assertNull(player.getCurrentAudioId());
        click(lookup(stage, "#closeQueueButton"));
        waitFor("closed", () -> !panelShown(stage), 2000);
    }
}
