/*
 * Renders one row of the play queue and connects its controls to the shared QueueService and
 * AudioPlayerService singletons. Each reuse of the row must go through updateItem, which stores
 * the row's Audio and index. The remove button, the double-click handler and the drag handlers
 * read those stored values when they fire, so they always act on the item most recently assigned.
 * Reordering works by one row's drag handle putting its index on the dragboard and another row's
 * drop handler passing both indexes to queueService.move.
 */
package pelterio.soufone_proto.controllers;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.QueueService;

/**
 * Controller for a single queue row.
 *
 * Each label is a TextFlow wrapping Text nodes built by
 * {@link ScriptFontResolver#fill(javafx.scene.text.TextFlow, String)},
 * giving per-character font selection for mixed-script track/artist names.
 *
 * Drag-to-reorder is started from a dedicated drag handle; the whole row
 * acts as a drop target, and double-clicking the row plays the track.
 */
public class QueueItemController {

    /**
     * A private format keeps drops from other sources out of the reorder logic. JavaFX rejects a
     * second DataFormat with the same identifier, so it is created once as a static.
     */
    private static final javafx.scene.input.DataFormat QUEUE_DRAG_FORMAT =
            new javafx.scene.input.DataFormat("application/x-soufone-queue-drag");

    // ── FXML injections ──────────────────────────────────────────────────────
    @FXML private HBox root;
    @FXML private Label dragHandle;
    @FXML private VBox textBox;
    @FXML private TextFlow titleFlow;
    @FXML private TextFlow artistFlow;
    @FXML private Label durationLabel;
    @FXML private Button removeButton;

    // ── Services ─────────────────────────────────────────────────────────────
    private final QueueService queueService = QueueService.getInstance();
    private final AudioPlayerService playerService = AudioPlayerService.getInstance();
    private final ScriptFontResolver fontResolver = ScriptFontResolver.getInstance();

    // ── State ────────────────────────────────────────────────────────────────
    private static final javafx.css.PseudoClass PC_PLAYING =
            javafx.css.PseudoClass.getPseudoClass("playing");

    /**
     * Both fields are read later by the event handlers, not only during updateItem, so they must
     * hold the row's current item.
     */
    private Audio currentAudio;
    private int   currentIndex;

    @FXML
    public void initialize() {
        removeButton.setOnAction(e -> {
            // An empty row has no audio, and its stale index must not remove some other entry.
            if (currentAudio != null) queueService.removeAt(currentIndex);
        });
        root.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && currentAudio != null) {
                // The queue's current entry is set before playback starts, so the queue and the
                // player agree on which track is playing.
                queueService.setCurrentByAudioId(currentAudio.getId());
                playerService.playOrPause(currentAudio.getId(), currentAudio.getPath());
            }
        });
        setupDragAndDrop();
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public void updateItem(Audio audio, int index, boolean isCurrent) {
        this.currentAudio  = audio;
        this.currentIndex  = index;

        // Hiding alone would still reserve space; setManaged(false) also takes the row out of
        // layout.
        if (audio == null) {
            root.setVisible(false);
            root.setManaged(false);
            return;
        }
        root.setVisible(true);
        root.setManaged(true);

        // A missing name shows "Unknown", while a missing or blank artist leaves the artist line
        // empty.
        String title  = audio.getName() != null ? audio.getName() : "Unknown";
        String artist = audio.getArtistNames() != null && !audio.getArtistNames().isBlank()
                ? audio.getArtistNames() : "";

        fontResolver.fill(titleFlow,  title);
        fontResolver.fill(artistFlow, artist);

        // A null duration shows as "0:00"; intValue drops any fractional seconds.
        durationLabel.setText(formatDuration(
                audio.getDuration() != null ? audio.getDuration().intValue() : 0));

        // Toggles the CSS ":playing" pseudo-class, so the stylesheet decides how the current track
        // looks.
        root.pseudoClassStateChanged(PC_PLAYING, isCurrent);
    }

    public HBox getRoot() { return root; }

    // ── Drag and drop ────────────────────────────────────────────────────────

    private void setupDragAndDrop() {
        // Drag is initiated from the drag handle only

        // ── Drag handle: start the drag gesture ──────────────────────────────
        dragHandle.setOnDragDetected(event -> {
            if (currentAudio == null) return;
            javafx.scene.input.Dragboard db =
                    dragHandle.startDragAndDrop(javafx.scene.input.TransferMode.MOVE);
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            // Only the source index travels with the drag; the target index comes from the row
            // that receives the drop.
            cc.put(QUEUE_DRAG_FORMAT, currentIndex);
            db.setContent(cc);
            event.consume();
        });

        // ── Whole row: act as drop target ────────────────────────────────────
        root.setOnDragOver(event -> {
            // A row ignores drags started from its own handle, so it neither accepts them nor
            // dims.
            if (event.getGestureSource() != dragHandle
                    && event.getDragboard().hasContent(QUEUE_DRAG_FORMAT)) {
                event.acceptTransferModes(javafx.scene.input.TransferMode.MOVE);
            }
            event.consume();
        });

        root.setOnDragEntered(event -> {
            if (event.getGestureSource() != dragHandle
                    && event.getDragboard().hasContent(QUEUE_DRAG_FORMAT)) {
                // Dimming marks the row under the pointer, and it is undone on drag exit and on
                // drop.
                root.setOpacity(0.6);
            }
        });

        root.setOnDragExited(event -> root.setOpacity(1.0));

        root.setOnDragDropped(event -> {
            javafx.scene.input.Dragboard db = event.getDragboard();
            boolean ok = false;
            if (db.hasContent(QUEUE_DRAG_FORMAT)) {
                // For example, dragging row 4 onto row 1 calls move(4, 1); a negative target index
                // is ignored.
                int from = (int) db.getContent(QUEUE_DRAG_FORMAT);
                int to   = currentIndex;
                if (from != to && to >= 0) {
                    queueService.move(from, to);
                }
                // The drop counts as completed whenever the queue format is present, even if no
                // move happened because the indexes match.
                ok = true;
            }
            event.setDropCompleted(ok);
            event.consume();
        });

        root.setOnDragDone(Event::consume);
    }

    private String formatDuration(int totalSeconds) {
        // For example, 245 seconds gives 4 minutes and 5 seconds, shown as "4:05".
        return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
