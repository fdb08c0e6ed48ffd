/*
 * Lists every hotkey binding from HotKeyManager in a two-column table and lets the user rebind the
 * selected one through a modal dialog that captures the next key press, or reset all of them after
 * confirming. The table uses the manager's own binding list, and the key column is bound to each
 * binding's display property, so the table shows whatever that property holds. The Change button
 * is enabled only while a row is selected.
 */
package pelterio.soufone_proto.controllers;

import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import pelterio.soufone_proto.managers.HotKeyManager;

/**
 * Logic controller for KeyBindingsSection.fxml.
 * <p>
 * Uses: HotKeyManager, Button, TableColumn, TableView
 */
@SuppressWarnings("unused")
public class KeyBindingsSectionController {

    private static final Logger LOGGER = Logger.getLogger(KeyBindingsSectionController.class.getName());
    @FXML
    private TableView<HotKeyManager.KeyBinding> bindingsTable;
    @FXML
    private TableColumn<HotKeyManager.KeyBinding, String> keyActionColumn;
    @FXML
    private TableColumn<HotKeyManager.KeyBinding, String> keyBindColumn;
    @FXML
    private Button ChangeBindingButton;
    @FXML
    private Button BindingsDefaultButton;

    @FXML
    public void initialize() {
        setupKeyBindingsSection();
    }

    // ---- Key bindings ----

    private void setupKeyBindingsSection() {
        HotKeyManager hkm = HotKeyManager.getInstance();

        // The action name is wrapped once in a new property and not observed afterwards; sorting
        // is off on both columns so rows keep the manager's order.
        keyActionColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDisplayName()));
        keyActionColumn.setSortable(false);

        keyBindColumn.setCellValueFactory(data -> data.getValue().currentKeyDisplayProperty());
        keyBindColumn.setSortable(false);

        bindingsTable.setItems(hkm.getBindings());

        // Starts disabled because nothing is selected yet; the listener keeps it in step with the
        // selection.
        ChangeBindingButton.setDisable(true);
        bindingsTable.getSelectionModel()
                .selectedItemProperty()
                .addListener((_, _, selected) ->
                    ChangeBindingButton.setDisable(selected == null));

        ChangeBindingButton.setOnAction(event -> {
            HotKeyManager.KeyBinding selected = bindingsTable.getSelectionModel().getSelectedItem();
            // Guards against the selection having been cleared before the click.
            if (selected != null) showChangeBindingDialog(selected);
        });

        BindingsDefaultButton.setOnAction(event -> {
            boolean confirmed = NotificationController.showConfirmation(
                    getOwnerWindow(),
                    "Reset Key Bindings",
                    "Reset all key bindings to their defaults?");
            // The reset happens only when the confirmation returns true.
            if (confirmed) {
                hkm.resetToDefaults();
            }
        });
    }

    /**
     * Shows a small modal dialog that captures the next key press for a binding.
     */
    private void showChangeBindingDialog(HotKeyManager.KeyBinding binding) {
        Stage dialog = new Stage();
        // Application modality plus showAndWait blocks input to other windows until the dialog
        // closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        // The owner can be null when the table has no scene.
        dialog.initOwner(getOwnerWindow());
        dialog.setTitle("Change Key Binding");
        dialog.setResizable(false);

        Label actionLabel = new Label(binding.getDisplayName());
        actionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        Label currentLabel = new Label("Current: " + binding.getCurrentKey().getName());

        Label promptLabel = new Label("Press any key to assign\u2026\n(Escape to cancel)");
        promptLabel.setStyle("-fx-text-alignment: center;");
        promptLabel.setWrapText(true);

        VBox content = new VBox(16, actionLabel, currentLabel, promptLabel);
        content.setPadding(new Insets(28));
        content.setAlignment(Pos.CENTER);
        content.setMinWidth(300);

        Scene dialogScene = new Scene(content);
        // A scene-level filter sees every key press before any node does, and consuming it keeps
        // the key from reaching anything else.
        dialogScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            KeyCode code = event.getCode();
            event.consume();
            // Escape always cancels, so it can never be assigned as a binding.
            if (code == KeyCode.ESCAPE) {
                dialog.close();
                return;
            }
            // A lone modifier leaves the dialog open with a new prompt; for example, pressing
            // Shift shows the message, then pressing F5 assigns F5.
            if (code.isModifierKey()) {
                promptLabel.setText("Modifier keys alone cannot be used.\nPress any other key\u2026");
                return;
            }
            // Only the key code is stored, so modifiers held with the key are not part of the
            // binding.
            HotKeyManager.getInstance().updateBinding(binding, code);
            dialog.close();
        });

        dialog.setScene(dialogScene);
        dialog.showAndWait();
    }

    /**
     * Returns null while the table is not in a scene.
     */
    private Window getOwnerWindow() {
        if (bindingsTable != null && bindingsTable.getScene() != null) {
            return bindingsTable.getScene().getWindow();
        }
        return null;
    }
}
