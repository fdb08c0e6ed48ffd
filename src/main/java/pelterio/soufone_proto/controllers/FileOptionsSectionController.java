/*
 * Manages the library's list of source folders: the table shows the folders that DirectoryService
 * has stored, and three buttons add a folder, remove one, or wipe all library data. Adding a
 * folder starts on the FX thread with a folder chooser, an overlap check and a recursive probe for
 * audio files. It then hands off to a daemon-thread Task that counts the files, scans them through
 * DirectoryService and posts progress back through Platform.runLater to a modal dialog. Removing
 * deletes the folder's tracks and purges the returned ids from the player and queue before the row
 * is dropped. The progress dialog fields are shared between the dialog builder, the progress
 * updater and the closer.
 */
package pelterio.soufone_proto.controllers;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.DirectoryService;
import pelterio.soufone_proto.services.QueueService;

public class FileOptionsSectionController {

    private static final Logger LOGGER = Logger.getLogger(FileOptionsSectionController.class.getName());
    /**
     * This text is only shown to the user; the actual filter is isAudioFile, so the two lists have
     * to be kept in step by hand.
     */
    private static final String SUPPORTED_FORMATS = "MP3, WAV, FLAC, M4A, AAC, OGG, WMA";

    @FXML
    private TableView<String> directoriesTable;
    @FXML
    private TableColumn<String, String> sourcePathColumn;
    @FXML
    private Button AddSourceDirectoryButton;
    @FXML
    private Button RemoveSourceDirectoryButton;

    @FXML
    private Button clearAllDataButton;

    /**
     * showScanProgressDialog sets this and closeScanProgressDialog resets it to null, so closing
     * twice (from the task body and from setOnFailed) does nothing the second time.
     */
    private Stage   progressStage;
    /**
     * The bar and the label are rebuilt for each dialog; updateScanProgress writes to whichever
     * instance the last dialog created.
     */
    private ProgressBar dialogProgressBar;
    private Label       dialogStatusLabel;

    /**
     * Created in initialize; each handler below relies on it being non-null.
     */
    private DirectoryService directoryService;

    /**
     * Any exception here is shown with a null owner, because the table may not be in a window yet;
     * an exception thrown before the button wiring leaves the buttons without handlers.
     */
    @FXML
    public void initialize() {
        try {
            directoryService = new DirectoryService(DatabaseHelper.getInstance());
            setupDirectoriesTable();
            loadDirectories();

            AddSourceDirectoryButton.setOnAction(e -> handleAddSourceDirectory());
            RemoveSourceDirectoryButton.setOnAction(e -> handleRemoveSourceDirectory());
            clearAllDataButton.setOnAction(e -> handleClearAllData());
        } catch (Exception e) {
            LOGGER.severe("Failed to initialise FileOptionsSectionController: " + e.getMessage());
            NotificationController.showError(null, "Initialisation Error",
                    "Failed to load file options: " + e.getMessage());
        }
    }

    private void setupDirectoriesTable() {
        // Each row item is the path string itself, wrapped in a property so the column can show
        // it.
        sourcePathColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()));
        sourcePathColumn.setSortable(false);
    }

    private void loadDirectories() {
        try {
            List<String> dirs = directoryService.getAllSourceDirectories();
            // setAll replaces every row, so calling this again does not duplicate entries.
            directoriesTable.getItems().setAll(dirs);
            LOGGER.info("Loaded " + dirs.size() + " source directories.");
        } catch (SQLException e) {
            LOGGER.warning("Failed to load source directories: " + e.getMessage());
            NotificationController.showError(getOwnerWindow(), "Load Error",
                    "Failed to load source directories: " + e.getMessage());
        }
    }

    /**
     * Flow: pick a folder, resolve overlaps with listed folders, require audio somewhere under it,
     * then scan in the background.
     */
    private void handleAddSourceDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Audio Source Directory");
        chooser.setInitialDirectory(new File(System.getProperty("user.home")));

        File selected = chooser.showDialog(getOwnerWindow());
        // The chooser returns null when the user cancels.
        if (selected == null) return;

        String path = selected.getAbsolutePath();
        // resolveConflicts turns any failure into NONE with an empty list, so a lookup error still
        // lets the add go ahead as a plain scan.
        DirectoryService.ConflictResult conflict = resolveConflicts(path);
        if (conflict == null) return;

        switch (conflict.type()) {
            case IS_EXACT -> {
                NotificationController.showInfo(getOwnerWindow(),
                        "Directory Already Added",
                        "This directory is already in your library source list.");
                return;
            }
            case IS_CHILD -> {
                String parents = String.join("\n  ", conflict.conflictingPaths());
                NotificationController.showInfo(getOwnerWindow(),
                        "Already Covered",
                        "The selected folder is a subfolder of a directory that is\n" +
                                "already in your library:\n\n  " + parents + "\n\n" +
                                "Its files are already included. No action needed.");
                return;
            }
            // Only the table rows of the nested folders are replaced, once the scan lists the
            // parent; their tracks stay in the library, as the dialog says.
            case IS_PARENT -> {
                String children = String.join("\n  ", conflict.conflictingPaths());
                boolean replace = NotificationController.showConfirmation(getOwnerWindow(),
                        "Replace Existing Directories?",
                        "The following directories are subfolders of the one you selected:\n\n  "
                                + children + "\n\n" +
                                "Replace them with the parent folder?\n\n  " + path + "\n\n" +
                                "All existing tracks will remain in your library.");
                // Confirming leaves the switch and goes on to the audio check; conflictingPaths
                // then carries the child folders that the scan result will take out of the table.
                if (!replace) return;
            }
            default -> { /* NONE — continue with the normal scan */ }
        }

        // Subfolders are checked too, as the scan recurses into them.
        if (!directoryContainsAudioFiles(selected)) {
            NotificationController.showInfo(getOwnerWindow(),
                    "No Audio Files Found",
                    "The selected directory does not contain any supported audio files.\n" +
                            "Supported formats: " + SUPPORTED_FORMATS);
            return;
        }

        // The conflicting paths are passed along because table rows change only after the
        // background scan has finished.
        startScanWithProgress(path, conflict.conflictingPaths());
    }

    /**
     * Catches every exception from the service and returns a NONE result with an empty immutable
     * list in its place.
     */
    private DirectoryService.ConflictResult resolveConflicts(String path) {
        try {
            return directoryService.checkForConflicts(path);
        } catch (Exception e) {
            LOGGER.warning("Could not check directory conflicts: " + e.getMessage());
            return new DirectoryService.ConflictResult(
                    DirectoryService.ConflictType.NONE, List.of());
        }
    }

    private void handleRemoveSourceDirectory() {
        // The selected item is the stored path string, which is used both as the service key and
        // to remove the row.
        String selected = directoriesTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            NotificationController.showInfo(getOwnerWindow(), "No Selection",
                    "Please select a directory to remove."); return;
        }

        boolean confirmed = NotificationController.showConfirmation(getOwnerWindow(),
                "Confirm Removal", "Remove directory:\n" + selected +
                        "\n\nThis will also remove all its audio files from your library.");
        if (!confirmed) return;

        try {
            // The service returns the ids of the deleted tracks; the player stops only if its
            // current track is among them, and the queue drops exactly those ids.
            List<Integer> deleted = directoryService.removeAudioFilesBySourceDirectory(selected);
            AudioPlayerService.getInstance().stopIfCurrentIdDeleted(deleted);
            QueueService.getInstance().removeByIds(deleted);
            // The row is removed only after the database step succeeded; on an exception the table
            // stays unchanged.
            directoriesTable.getItems().remove(selected);
            NotificationController.showSuccess(getOwnerWindow(), "Directory Removed",
                    "Removed " + deleted.size() + " file(s) from:\n" + selected);
            LOGGER.info("Removed directory: " + selected + " (" + deleted.size() + " files)");
        } catch (SQLException | IOException e) {
            LOGGER.log(Level.WARNING, "Failed to remove directory", e);
            NotificationController.showError(getOwnerWindow(), "Removal Error",
                    "Failed to remove: " + e.getMessage());
        }
    }

    private void handleClearAllData() {
        boolean confirmed = NotificationController.showConfirmation(getOwnerWindow(),
                "Clear All Library Data",
                "All songs, artists, albums, playlists, play history, and source\n" +
                        "directories will be removed from the database.\n\n" +
                        "Your actual audio files will NOT be deleted from disk.\n\n" +
                        "This action cannot be undone. Are you sure?");
        if (!confirmed) return;

        // The wipe runs off the FX thread so the window stays responsive; the thread is a daemon,
        // so it does not keep the JVM running at exit.
        Task<Void> task = buildClearAllDataTask();

        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    private Task<Void> buildClearAllDataTask() {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                directoryService.clearAllData();
                return null;
            }
        };

        // JavaFX already runs Task event handlers on the FX thread; runLater only defers this body
        // to a later pulse. Player, queue and table are reset only after the database wipe
        // succeeded.
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            AudioPlayerService.getInstance().stop();
            QueueService.getInstance().clear();
            directoriesTable.getItems().clear();
            NotificationController.showInfo(getOwnerWindow(),
                    "Library Cleared",
                    "All library data has been removed successfully.\n" +
                            "Re-add your music directories to rebuild your library.");
            LOGGER.info("All library data cleared by user.");
        }));

        task.setOnFailed(e -> Platform.runLater(() -> {
            // getException holds the throwable that call() threw, which is the error from
            // clearAllData.
            LOGGER.log(Level.SEVERE, "Failed to clear library data", task.getException());
            NotificationController.showError(getOwnerWindow(), "Clear Failed",
                    "Could not clear library data: " + task.getException().getMessage());
        }));
        return task;
    }

    private void startScanWithProgress(String directoryPath, List<String> replacedPaths) {
        // The dialog opens on the FX thread before the task starts, so it is visible during the
        // counting phase.
        showScanProgressDialog(directoryPath);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                try {
                    // The count walks the whole tree on the background thread and becomes the
                    // denominator for the progress bar.
                    int total = countAudioFilesInDirectory(directoryPath);
                    // Zero is possible here even after directoryContainsAudioFiles passed, for
                    // example if files vanished in between; the dialog is closed and the scan is
                    // skipped.
                    if (total == 0) {
                        Platform.runLater(() -> {
                            closeScanProgressDialog();
                            NotificationController.showInfo(getOwnerWindow(),
                                    "No Audio Files", "No audio files found.");
                        });
                        return null;
                    }

                    Platform.runLater(() ->
                            dialogStatusLabel.setText("Processing 0/" + total + " files…"));

                    // The progress callback runs on the background thread, so UI updates
                    // are handed to the FX thread via Platform.runLater().
                    Consumer<Integer> onProgress = count ->
                            Platform.runLater(() -> updateScanProgress(count, total));

                    // onProgress receives the number of files handled so far; the returned list
                    // holds only the tracks that were newly added.
                    List<Audio> added = directoryService.scanAndAddAudioFilesWithProgress(directoryPath, onProgress);

                    Platform.runLater(() -> {
                        closeScanProgressDialog();
                        // The path is listed only when the scan added at least one file and it is
                        // not already in the table, so a repeat scan adds no duplicate row. Only
                        // then do the nested folders it replaces leave the table.
                        if (!added.isEmpty() && !directoriesTable.getItems().contains(directoryPath)) {
                            // Nested folders come off the table only when the parent row is really
                            // added, so declining or a no-op scan leaves them listed.
                            directoriesTable.getItems().removeAll(replacedPaths);
                            directoriesTable.getItems().add(directoryPath);
                        }
                        NotificationController.showInfo(getOwnerWindow(), "Processing Complete",
                                added.isEmpty()
                                        ? "No new files added – all may already be in your library."
                                        : "Added " + added.size() + " file(s) from:\n" + directoryPath);
                    });

                } catch (Exception e) {
                    Platform.runLater(() -> {
                        closeScanProgressDialog();
                        NotificationController.showError(getOwnerWindow(), "Scan Error",
                                "Failed to scan: " + e.getMessage());
                    });
                }
                return null;
            }
        };

        task.setOnFailed(e -> Platform.runLater(() -> {
            closeScanProgressDialog();
            NotificationController.showError(getOwnerWindow(), "Scan Error",
                    "Failed to scan: " + task.getException().getMessage());
        }));

        // Daemon thread, so an unfinished scan does not block application exit.
        Thread t = new Thread(task); t.setDaemon(true); t.start();
    }

    private void showScanProgressDialog(String directoryPath) {
        progressStage = new Stage();
        progressStage.initModality(Modality.APPLICATION_MODAL);
        // The owner comes from the table's scene, so this needs the table to be attached to a
        // window; APPLICATION_MODAL blocks input to the other windows while scanning.
        progressStage.initOwner(directoriesTable.getScene().getWindow());
        progressStage.setTitle("Scanning Directory");
        progressStage.setResizable(false);

        Label titleLabel = new Label("Scanning audio files…");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        Label pathLabel = new Label(directoryPath);
        pathLabel.setWrapText(true); pathLabel.setMaxWidth(360);

        dialogProgressBar = new ProgressBar(0); dialogProgressBar.setPrefWidth(360);
        dialogStatusLabel = new Label("Counting files…");

        // Spacing is 14 px between the title, path, bar and status lines.
        VBox content = new VBox(14, titleLabel, pathLabel, dialogProgressBar, dialogStatusLabel);
        content.setPadding(new Insets(28));
        content.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        content.setMinWidth(420);

        progressStage.setScene(new javafx.scene.Scene(content));
        progressStage.show();
    }

    private void updateScanProgress(int count, int total) {
        // count 25 of total 100 gives progress 0.25; total is never 0 here because the task
        // returns before scanning when the count is 0.
        dialogProgressBar.setProgress((double) count / total);
        dialogStatusLabel.setText("Processing " + count + "/" + total + " files…");
    }

    private void closeScanProgressDialog() {
        // Null check and reset make repeated calls harmless.
        if (progressStage != null) { progressStage.close(); progressStage = null; }
    }

    /**
     * Depth-first search that returns at the first match, so a large tree with an audio file near
     * the top is cheap to check.
     */
    private boolean directoryContainsAudioFiles(File directory) {
        if (!directory.exists() || !directory.isDirectory()) return false;
        File[] files = directory.listFiles();
        // listFiles returns null for unreadable folders or on an I/O error; that branch is treated
        // as having no audio.
        if (files == null) return false;
        for (File f : files) {
            if (f.isFile() && isAudioFile(f.getName())) return true;
            if (f.isDirectory() && directoryContainsAudioFiles(f)) return true;
        }
        return false;
    }

    /**
     * A missing path or a plain file counts as 0, which the scan task treats as "nothing to do".
     */
    private int countAudioFilesInDirectory(String path) {
        File dir = new File(path);
        return (!dir.exists() || !dir.isDirectory()) ? 0 : countAudioFilesRecursive(dir);
    }

    private int countAudioFilesRecursive(File directory) {
        // An unreadable subfolder contributes 0 rather than failing the whole count.
        int count = 0; File[] files = directory.listFiles(); if (files == null) return 0;
        for (File f : files) {
            if (f.isDirectory()) count += countAudioFilesRecursive(f);
            else if (isAudioFile(f.getName())) count++;
        }
        return count;
    }

    private boolean isAudioFile(String name) {
        // The match is a case-insensitive suffix test: "Song.MP3" matches ".mp3", while "mp3" with
        // no dot does not.
        String n = name.toLowerCase();
        return n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".flac") ||
                n.endsWith(".m4a") || n.endsWith(".aac") || n.endsWith(".ogg") ||
                n.endsWith(".wma");
    }

    private Window getOwnerWindow() {
        // Returns null until the table is in a scene; dialogs opened then have no owner window.
        return (directoriesTable != null && directoriesTable.getScene() != null)
                ? directoriesTable.getScene().getWindow() : null;
    }
}
