package pelterio.soufone_proto;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.DirectoryService;
import pelterio.soufone_proto.services.QueueService;

/**
 * Test helpers: starts JavaFX once, runs code on its thread, waits for conditions, and empties
 * the test database.
 */
public final class FxTestSupport {
    private static boolean started;
    private static Stage mainStage;

    private FxTestSupport() {}

    public static synchronized void startFx() {
        if (started) return;
        Platform.setImplicitExit(false);
        Platform.startup(() -> {});
        started = true;
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        startFx();
        if (Platform.isFxApplicationThread()) return work.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public interface FxWork {
        void run() throws Exception;
    }

    public static void onFx(FxWork work) throws Exception {
        onFx(() -> {
            work.run();
            return null;
        });
    }

    /** Polls the condition on the FX thread until it holds, failing after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (onFx(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    /** Starts the real application once, on a stage of its own, and returns that stage. */
    public static synchronized Stage startApp() throws Exception {
        if (mainStage == null) {
            SoufoneApplication app = new SoufoneApplication();
            app.init();
            mainStage = onFx(() -> {
                Stage stage = new Stage();
                app.start(stage);
                return stage;
            });
        }
        return mainStage;
    }

    /** Closes the application's window and starts the application again on a new one. */
    public static synchronized Stage restartApp() throws Exception {
        Stage old = mainStage;
        mainStage = null;
        if (old != null) onFx(old::close);
        return startApp();
    }

    /**
     * Stops the player and empties the queue, waiting for the queue's own database writes to end,
     * then empties the library and history of the test database.
     */
    public static void clearLibrary() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance();
        onFx(() -> QueueService.getInstance().clear());
        long end = System.currentTimeMillis() + 3000;
        while (db.getPlayerStateDAO().load().getIdAudio() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        db.clearAllData();
        try (Statement stmt = db.getConnection().createStatement()) {
            stmt.execute("DELETE FROM queue_item");
        }
    }

    /** The folder of test MP3 files. */
    public static Path musicFolder() throws Exception {
        return Path.of(FxTestSupport.class.getResource("/music").toURI());
    }

    /**
     * Stops the player, empties the library, scans the test music folder and shows the All Songs
     * page, returning its list once all four tracks are in it.
     */
    public static ListView<Audio> showLibrary(Stage stage) throws Exception {
        clearLibrary();
        new DirectoryService(DatabaseHelper.getInstance())
                .scanAndAddAudioFilesWithProgress(musicFolder().toString(), null);
        click(lookup(stage, "#AllSongsButton"));
        ListView<Audio> list = lookup(stage, "#allSongsListView");
        waitFor("songs listed", () -> list.getItems().size() == 4, 5000);
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(Stage stage, String selector) {
        return (T) stage.getScene().lookup(selector);
    }

    public static void click(Node button) throws Exception {
        onFx(((ButtonBase) button)::fire);
    }

    /** The node, found by selector, inside the list row that shows the named track. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T rowNode(ListView<?> list, String name, String selector) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Node found = onFx(() -> {
                list.layout();
                for (Node n : list.lookupAll(".list-cell")) {
                    if (((ListCell<?>) n).getItem() instanceof Audio a && name.equals(a.getName())) {
                        return n.lookup(selector);
                    }
                }
                return null;
            });
            if (found != null) return (T) found;
            Thread.sleep(50);
        }
        throw new AssertionError("No row for " + name);
    }

    /** Clicks the play button of the named track's row and waits until it plays. */
    public static void playRow(ListView<Audio> list, String name) throws Exception {
        AudioPlayerService player = AudioPlayerService.getInstance();
        click(rowNode(list, name, "#playButton"));
        waitFor(name + " playing", () -> player.isPlaying()
                && name.equals(player.currentAudioNameProperty().get()), 5000);
    }

    /** The icon literal of a button's FontIcon graphic. */
    public static String icon(Node button) {
        return ((FontIcon) ((Labeled) button).getGraphic()).getIconLiteral();
    }

    /** The text shown by a TextFlow (or any parent of Text nodes). */
    public static String text(Node flow) {
        StringBuilder sb = new StringBuilder();
        for (Node n : ((javafx.scene.Parent) flow).getChildrenUnmodifiable()) {
            if (n instanceof javafx.scene.text.Text t) sb.append(t.getText());
        }
        return sb.toString();
    }

    /** Sends a key press to the node, as the keyboard does to the focused node. */
    public static void pressKey(Node target, javafx.scene.input.KeyCode code) throws Exception {
        onFx(() -> javafx.event.Event.fireEvent(target, new javafx.scene.input.KeyEvent(
                javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
    }

    /** Clicks a button that opens a modal dialog, without waiting for the dialog to close. */
    public static void clickOpeningDialog(Node button) {
        Platform.runLater(((ButtonBase) button)::fire);
    }

    /** Waits for a shown dialog holding a button with the given text and clicks that button. */
    public static void answerDialog(String buttonText) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Node button = onFx(() -> {
                for (javafx.stage.Window w : javafx.stage.Window.getWindows()) {
                    if (w != mainStage && w.isShowing() && w.getScene() != null) {
                        for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                            if (n instanceof ButtonBase b && buttonText.equals(b.getText())) return b;
                        }
                    }
                }
                return null;
            });
            if (button != null) {
                click(button);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog with " + buttonText);
    }
}
