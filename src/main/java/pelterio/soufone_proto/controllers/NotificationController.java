package pelterio.soufone_proto.controllers;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Utility class for showing custom styled dialogs in the Soufone application.
 *
 * <p>Uses a manually-built JavaFX {@link Stage} rather than
 * {@link javafx.scene.control.Alert}, with an accent bar and icon
 * coloured per notification type.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 *   NotificationController.showInfo(ownerWindow, "Saved", "Directory updated.");
 *   NotificationController.showSuccess(ownerWindow, "Files Added", "5 files scanned.");
 *   NotificationController.showError(ownerWindow, "Error", "Could not read directory.");
 *
 *   boolean confirmed = NotificationController.showConfirmation(
 *       ownerWindow, "Remove", "Delete this entry?");
 *   if (confirmed) { ... }
 * }</pre>
 *
 * <p>All methods are {@code static} — this class is never instantiated.</p>
 */
public final class NotificationController {

    /**
     * The private constructor stops instantiation, because every entry point is static.
     */
    private NotificationController() {}

    // ── Layout constants ──────────────────────────────────────────────────────

    private static final int   ACCENT_BAR_WIDTH = 5;
    private static final int   DIALOG_MIN_WIDTH = 360;
    private static final int   DIALOG_MAX_WIDTH = 460;
    /**
     * Insets are given in the order top, right, bottom, left: 22, 24, 22, 20.
     */
    private static final Insets CONTENT_INSETS   = new Insets(22, 24, 22, 20);
    private static final int   CONTENT_SPACING  = 14;
    private static final int   HEADER_SPACING   = 10;
    private static final int   BUTTON_SPACING   = 8;

    // ── Notification type ─────────────────────────────────────────────────────

    /** Visual severity / type of a notification dialog. */
    public enum Type { INFO, SUCCESS, ERROR, WARNING }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Shows an informational dialog with a single OK button.
     *
     * @param owner   the parent window (may be {@code null})
     * @param title   the dialog title
     * @param message the informational message
     */
    public static void showInfo(Window owner, String title, String message) {
        buildAndShow(owner, Type.INFO, title, message);
    }

    /**
     * Shows a success dialog with a single OK button.
     *
     * @param owner   the parent window (may be {@code null})
     * @param title   the dialog title
     * @param message the success message
     */
    public static void showSuccess(Window owner, String title, String message) {
        buildAndShow(owner, Type.SUCCESS, title, message);
    }

    /**
     * Shows an error dialog with a single OK button.
     *
     * @param owner   the parent window (may be {@code null})
     * @param title   the dialog title
     * @param message the error description
     */
    public static void showError(Window owner, String title, String message) {
        buildAndShow(owner, Type.ERROR, title, message);
    }

    /**
     * Shows a confirmation dialog with <b>Cancel</b> and <b>Confirm</b> buttons.
     *
     * @param owner   the parent window (may be {@code null})
     * @param title   the dialog title
     * @param message the question for the user
     * @return {@code true} if the user clicked Confirm, {@code false} otherwise
     */
    public static boolean showConfirmation(Window owner, String title, String message) {
        return buildConfirmAndShow(owner, title, message);
    }

    // ── Internal builders ─────────────────────────────────────────────────────

    private static void buildAndShow(Window owner, Type type, String title, String message) {
        // Every dialog blocks in showAndWait until it closes, so these methods must run on the FX
        // thread.
        Stage stage = createStage(owner, title);

        Button okBtn = new Button("OK");
        // OK is both the default and the cancel button, so Enter and Escape both dismiss the
        // dialog.
        okBtn.setDefaultButton(true);
        okBtn.setCancelButton(true);
        okBtn.setOnAction(e -> stage.close());

        HBox buttonRow = new HBox(okBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        HBox root = buildRoot(type, title, message, buttonRow);
        show(stage, owner, root);
    }

    private static boolean buildConfirmAndShow(Window owner, String title, String message) {
        Stage   stage  = createStage(owner, title);
        // This is a one-element array because the lambda can only capture effectively final
        // locals, yet the handler must write the result.
        boolean[] confirmed = {false};

        Button cancelBtn = new Button("Cancel");
        // Escape, Cancel and the window's close box all close the dialog without setting the flag,
        // so they all return false.
        cancelBtn.setCancelButton(true);
        cancelBtn.setOnAction(e -> stage.close());

        Button confirmBtn = new Button("Confirm");
        confirmBtn.setDefaultButton(true);
        confirmBtn.setStyle("-fx-background-color: #e53935; -fx-text-fill: white;");
        confirmBtn.setOnAction(e -> {
            confirmed[0] = true;
            stage.close();
        });

        HBox buttonRow = new HBox(BUTTON_SPACING, cancelBtn, confirmBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        // Confirmation dialogs always use the WARNING icon and accent colour.
        HBox root = buildRoot(Type.WARNING, title, message, buttonRow);
        show(stage, owner, root);
        // This is read only after showAndWait returns, that is, after the dialog has closed.
        return confirmed[0];
    }

    private static HBox buildRoot(Type type, String title,
                                  String message,
                                  HBox buttonRow) {
        // Icon + title header
        Label iconLabel = new Label(iconFor(type));
        iconLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: " +
                accentColorFor(type) + ";");

        Label titleLabel = new Label(title);
        titleLabel.setWrapText(true);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        HBox header = new HBox(HEADER_SPACING, iconLabel, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        // Message body
        Label msgLabel = new Label(message);
        msgLabel.setWrapText(true);
        // The message wraps at 460 - 40 = 420 px.
        msgLabel.setMaxWidth(DIALOG_MAX_WIDTH - 40);

        // Content column
        VBox content = new VBox(CONTENT_SPACING, header, msgLabel, buttonRow);
        content.setPadding(CONTENT_INSETS);
        content.setMinWidth(DIALOG_MIN_WIDTH);
        content.setMaxWidth(DIALOG_MAX_WIDTH);

        // Left accent bar
        Region accent = new Region();
        accent.setPrefWidth(ACCENT_BAR_WIDTH);
        // The minimum width stops the accent bar from shrinking below 5 px when space is tight.
        accent.setMinWidth(ACCENT_BAR_WIDTH);
        accent.setStyle("-fx-background-color: " + accentColorFor(type) + ";");

        // Root HBox fills the whole dialog: accent bar + content column
        HBox root = new HBox(accent, content);
        // Any extra width goes to the content column, and the accent bar stays fixed.
        HBox.setHgrow(content, Priority.ALWAYS);

        return root;
    }

    private static Stage createStage(Window owner, String title) {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setResizable(false);
        // initOwner and initModality must be called before the stage is shown. With an owner, only
        // that window is blocked. Without one, all of the app's windows are.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        return stage;
    }

    private static void show(Stage stage, Window owner, HBox root) {
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.sizeToScene();
        centerOnOwner(stage, owner);
        stage.showAndWait();
    }

    private static void centerOnOwner(Stage stage, Window owner) {
        if (owner == null) return;
        // Centring waits for onShown, since the stage has its final size only then. E.g. owner
        // x=100, width 800, dialog width 400 gives x = 100 + (800 - 400) / 2 = 300.
        stage.setOnShown(e -> {
            stage.setX(owner.getX() + (owner.getWidth()  - stage.getWidth())  / 2);
            stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
        });
    }

    // ── Icon and colour helpers ───────────────────────────────────────────────

    /** Returns the icon glyph for the given notification type. */
    private static String iconFor(Type type) {
        // This switch has no default, so adding a Type constant will not compile until each switch
        // here gets a case for it.
        return switch (type) {
            case INFO    -> "ℹ";
            case SUCCESS -> "✔";
            case ERROR   -> "✖";
            case WARNING -> "⚠";
        };
    }

    /** Returns the accent colour hex for the given notification type. */
    private static String accentColorFor(Type type) {
        return switch (type) {
            case INFO    -> "#1e88e5";
            case SUCCESS -> "#43a047";
            case ERROR   -> "#e53935";
            case WARNING -> "#fb8c00";
        };
    }

}
