package pelterio.soufone_proto;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import pelterio.soufone_proto.database.DatabaseHelper;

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

    /** Empties the library, queue and history of the test database. */
    public static void clearLibrary() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.clearAllData();
        try (Statement stmt = db.getConnection().createStatement()) {
            stmt.execute("DELETE FROM queue_item");
        }
    }

    /** The folder of test MP3 files. */
    public static Path musicFolder() throws Exception {
        return Path.of(FxTestSupport.class.getResource("/music").toURI());
    }
}
