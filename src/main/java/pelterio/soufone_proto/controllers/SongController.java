/*
 * Shows the user's song library as either an all-songs list or a favorites list, depending on
 * which FXML nodes were injected, and switches sub-pages inside contentStack. initialize builds
 * the database helper and loader service. For each list that is present, it installs cells and
 * starts a stream that buffers audio rows and appends them to the list on the JavaFX thread, 75 at
 * a time. When a stream ends, the Play All count is updated and missing covers are prefetched. A
 * FavoriteService listener keeps the favorites list in step, newest first. Adding a source
 * directory runs a conflict check, an audio-file check and a background scan with a progress
 * dialog, then restarts the all-songs stream.
 */
package pelterio.soufone_proto.controllers;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioLoaderService;
import pelterio.soufone_proto.services.CoverImageCache;
import pelterio.soufone_proto.services.DirectoryService;
import pelterio.soufone_proto.services.FavoriteService;
import pelterio.soufone_proto.services.QueueService;

/**
 * Controller for SongsPage - handles all songs, favorite songs display and navigation
 */
public class SongController {
    private static final Logger LOGGER = Logger.getLogger(SongController.class.getName());

    public HBox pageHeader;
    public HBox subPageTabs;
    public Button SubArtistsButton;
    public Button SubAlbumsButton;
    public HBox controlBar;
    public ToggleButton PlayAllSongsButton;
    public StackPane contentStack;
    public Button SubMapsButton;
    public VBox pageLayout;
    @FXML
    private ListView<Audio> favoriteSongsListContainer;
    /**
     * Backing list for the favorites view. It stays null unless favoriteSongsListContainer was
     * injected, and it is only changed inside Platform.runLater blocks.
     */
    private ObservableList<Audio> favoriteSongsItems;
    public Button SearchFavoritesButton;
    @FXML
    private VBox rootVBox;
    public ToggleButton PlayAllFavoritesButton;
    public VBox headerSection;
    public Button SearchAllSongsButton;
    public Button SubAllSongsButton;
    public Label playAllCountLabel;
    public Label playAllFavoritesCountLabel;

    // ── All Songs tab ────────────────────────────────────────────────────────
    @FXML private ListView<Audio> allSongsListView;
    /**
     * Backing list for the all-songs view. It is null when allSongsListView is absent, and
     * startStream clears and refills it on every call.
     */
    private ObservableList<Audio> allSongsItems;
    @FXML private Hyperlink addSourceDirectoryLink;

    // Cached page references for lazy-loaded tab pages
    private Parent songsPage;
    /**
     * Sub-pages are loaded on the first visit to their tab and then reused, so each tab keeps its
     * own state across switches.
     */
    private Parent artistsPage;
    private Parent albumsPage;
    private Parent mapsPage;

    private AudioLoaderService audioLoaderService;
    private DatabaseHelper dbHelper;
    private DirectoryService directoryService;
    private AudioDAO audioDAO;

    @FXML
    public void initialize() {
        // Any SQLException from building the helper or the loader service ends in the catch at the
        // bottom and is rethrown unchecked, which makes the FXML load fail.
        try {
            dbHelper = new DatabaseHelper();
            audioLoaderService = new AudioLoaderService(dbHelper);

            // A non-null contentStack means this controller hosts the tabbed page; the songs page
            // is attached at once and its tab is marked active.
            if (contentStack != null) {
                loadSongsPage();
                initializeTabButtons();
                updateTabButtonStyles(SubAllSongsButton);
                if (SearchAllSongsButton != null) {
                    SearchAllSongsButton.setOnAction(e -> openSearchOverlay());
                }
            }

            // Load all songs
            if (allSongsListView != null) {
                allSongsItems = FXCollections.observableArrayList();
                allSongsListView.setItems(allSongsItems);
                // The factory cannot throw checked exceptions, so a failure to get the DAO is
                // wrapped unchecked. The supplier hands each cell a fresh copy of the list at the
                // moment it is called.
                allSongsListView.setCellFactory(lv ->
                        {
                            try {
                                return new AudioListCell(dbHelper.getAudioDAO(), false,
                                        () -> List.copyOf(allSongsItems));
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        });

                // Init directory services
                if (directoryService == null) {
                    // Services come from the shared DatabaseHelper instance. A failure here is
                    // only logged, so the rest of the setup still runs.
                    try {
                        directoryService = new DirectoryService(DatabaseHelper.getInstance());
                        audioDAO = DatabaseHelper.getInstance().getAudioDAO();
                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, "Failed to init services for SongsPage", e);
                    }
                }
                addSourceDirectoryLink.setOnAction(e -> handleAddSourceDirectory());
                // Unselecting at once makes the toggle behave like a push button. playAll receives
                // a copy, so later stream appends do not change the queued list.
                PlayAllSongsButton.setOnAction(e -> {
                    PlayAllSongsButton.setSelected(false);
                    QueueService.getInstance().playAll(List.copyOf(allSongsItems));
                });

                startStream();

                if (SearchAllSongsButton != null) {
                    SearchAllSongsButton.setOnAction(e -> openSearchOverlay());
                }
            }

            // Load favorite songs
            if (favoriteSongsListContainer != null) {
                favoriteSongsItems = FXCollections.observableArrayList();
                favoriteSongsListContainer.setItems(favoriteSongsItems);
                favoriteSongsListContainer.setCellFactory(lv ->
                        {
                            try {
                                return new AudioListCell(dbHelper.getAudioDAO(), true,
                                        () -> List.copyOf(favoriteSongsItems));
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        });
                startFavoritesStream();
                PlayAllFavoritesButton.setOnAction(e -> {
                    PlayAllFavoritesButton.setSelected(false);
                    QueueService.getInstance().playAll(List.copyOf(favoriteSongsItems));
                });
                if (SearchFavoritesButton != null) {
                    SearchFavoritesButton.setOnAction(e -> openSearchOverlay());
                }

                // Register as listener for favorite-changed events from FavoriteService
                BiConsumer<Integer, Boolean> favoriteChangeListener = (audioId, isFavorite) ->
                        Platform.runLater(() -> {
                            if (isFavorite) {
                                // Only add if not already in the list
                                boolean alreadyExists = favoriteSongsItems.stream()
                                        .anyMatch(a -> a.getId().equals(audioId));
                                if (!alreadyExists) {
                                    try {
                                        Audio newFavorite = dbHelper.getAudioDAO().findById(audioId, true);
                                        if (newFavorite != null) {
                                            insertSortedByTimeAdded(newFavorite);
                                        }
                                    } catch (SQLException e) {
                                        LOGGER.log(Level.SEVERE, "Failed to fetch newly favorited audio", e);
                                    }
                                }
                            } else {
                                // Removes every entry with that id, so duplicates, if present, all
                                // disappear.
                                favoriteSongsItems.removeIf(a -> a.getId().equals(audioId));
                            }
                            updatePlayAllFavoritesCount();
                        });
                FavoriteService.getInstance().addListener(favoriteChangeListener);
            }

            // Bind rootVBox pref height to fill its parent
            if (rootVBox != null) {
                // Each time rootVBox gets a Region parent, its preferred height is bound to that
                // parent's height; binding again replaces the earlier binding.
                rootVBox.parentProperty().addListener((_, _, newParent) -> {
                    if (newParent instanceof Region region) {
                        rootVBox.prefHeightProperty().bind(region.heightProperty());
                    }
                });
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The songs page is loaded eagerly, unlike the other tabs. If loading fails, the error is
     * logged and songsPage stays null.
     */
    private void loadSongsPage() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/SongsPage.fxml"));
            songsPage = loader.load();
            contentStack.getChildren().add(songsPage);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to load SongsPage", e);
        }
    }

    // ── All Songs streaming ──────────────────────────────────────────────────

    private static final int UI_FLUSH_BATCH_SIZE = 75;

    private void startStream() {
        // Clearing first lets a rescan rebuild the list from scratch. The buffer and lock are
        // local to each call, so a restarted stream never shares a buffer with the previous one.
        allSongsItems.clear();
        final Object lock = new Object();
        final List<Audio> buffer = new ArrayList<>(UI_FLUSH_BATCH_SIZE);
        audioLoaderService.streamAllAudio(
                audio -> {
                    List<Audio> toFlush = null;
                    // The lock guards the shared buffer between callbacks. The full batch is
                    // copied under the lock and flushed outside it, so runLater is never called
                    // while the lock is held.
                    synchronized (lock) {
                        buffer.add(audio);
                        if (buffer.size() >= UI_FLUSH_BATCH_SIZE) {
                            toFlush = new ArrayList<>(buffer);
                            buffer.clear();
                        }
                    }
                    if (toFlush != null) flushToAllSongsUi(toFlush);
                },
                b -> {
                    List<Audio> remainder;
                    synchronized (lock) { remainder = new ArrayList<>(buffer); buffer.clear(); }
                    flushToAllSongsUi(remainder);
                    Platform.runLater(() -> {
                        updatePlayAllCount();
                        // Only the first 120 songs that lack an embedded cover are queued for
                        // prefetch.
                        prefetchMissingCovers(allSongsItems, 120);
                    });
                });
    }

    private void startFavoritesStream() {
        // Returns at once when the favorites view was not injected.
        if (favoriteSongsItems == null) return;
        favoriteSongsItems.clear();
        final Object lock = new Object();
        final List<Audio> buffer = new ArrayList<>(UI_FLUSH_BATCH_SIZE);
        audioLoaderService.streamFavorites(
                audio -> {
                    List<Audio> toFlush = null;
                    synchronized (lock) {
                        buffer.add(audio);
                        if (buffer.size() >= UI_FLUSH_BATCH_SIZE) {
                            toFlush = new ArrayList<>(buffer);
                            buffer.clear();
                        }
                    }
                    if (toFlush != null) flushToFavoritesUi(toFlush);
                },
                b -> {
                    List<Audio> remainder;
                    synchronized (lock) { remainder = new ArrayList<>(buffer); buffer.clear(); }
                    flushToFavoritesUi(remainder);
                    Platform.runLater(() -> {
                        updatePlayAllFavoritesCount();
                        // The sort runs after all batches have landed, giving newest-first order
                        // by time added. Rows with no time added count as 0 and sink to the end.
                        prefetchMissingCovers(favoriteSongsItems, 50);
                        FXCollections.sort(favoriteSongsItems, Comparator.comparingLong(
                                (Audio a) -> a.getTimeAdded() != null ? a.getTimeAdded().intValue() : 0
                        ).reversed());
                    });
                });
    }

    /**
     * Walks source in order and queues a cache prefetch for each song with a path but no non-empty
     * cover bytes from the database, stopping once limit songs are queued. Songs that already have
     * a cover do not count toward the limit. With limit 50, the first 50 cover-less songs are
     * queued however far down they sit. After 700 ms, the all-songs view is redrawn, through the
     * throttle, so cells can pick up the cached covers.
     */
    private void prefetchMissingCovers(List<Audio> source, int limit) {
        if (source == null || source.isEmpty()) return;
        int queued = 0;
        for (Audio a : source) {
            if (queued >= limit) break;
            if (a == null || a.getPath() == null) continue;
            boolean hasDbCover = a.getCoverImage() != null
                    && a.getCoverImage().getImageData() != null
                    && a.getCoverImage().getImageData().length > 0;
            if (!hasDbCover) {
                CoverImageCache.getInstance().prefetch(a.getPath());
                queued++;
            }
        }
        PauseTransition t =
                new PauseTransition(Duration.millis(700));
        t.setOnFinished(ev -> {
            if (allSongsListView != null) refreshListThrottled(allSongsListView);
        });
        t.play();
    }

    /**
     * Time of the last redraw, shared by every caller. A call within 300 ms of the previous redraw
     * is dropped; for example, calls at 1000 ms and 1200 ms redraw only once.
     */
    private long lastListRefreshMs = 0;
    private void refreshListThrottled(ListView<?> listView) {
        long now = System.currentTimeMillis();
        if (now - lastListRefreshMs < 300) return;
        lastListRefreshMs = now;
        listView.refresh();
    }

    /**
     * Insert a new favorite into the list at the correct position based on time added (newest first).
     * The first cell in the ListView is the most recently added favorite.
     */
    private void insertSortedByTimeAdded(Audio newAudio) {
        // Linear scan that stops at the first entry older than the new one; equal times go after
        // the existing ones. For times [30,20,10] and a new 20, the index becomes 2, giving
        // [30,20,20,10]. A missing time counts as 0.
        int index = 0;
        long newTime = newAudio.getTimeAdded() != null ? newAudio.getTimeAdded() : 0;
        while (index < favoriteSongsItems.size()) {
            Audio existing = favoriteSongsItems.get(index);
            long existingTime = existing.getTimeAdded() != null ? existing.getTimeAdded() : 0;
            if (newTime > existingTime) {
                break;
            }
            index++;
        }
        favoriteSongsItems.add(index, newAudio);
    }

    private void updatePlayAllCount() {
        // A list that was never created shows a count of 0.
        int count = allSongsItems != null ? allSongsItems.size() : 0;
        playAllCountLabel.setText("Play All (" + count + ")");
    }

    private void updatePlayAllFavoritesCount() {
        int count = favoriteSongsItems != null ? favoriteSongsItems.size() : 0;
        playAllFavoritesCountLabel.setText("Play All (" + count + ")");
    }

    // ── Source Directory Management ─────────────────────────────────────────

    private void handleAddSourceDirectory() {
        // The dialog owner is taken from the all-songs list, so this path relies on that list
        // being in a shown scene. The chooser opens in the user's home directory, and cancelling
        // returns null, which ends the flow.
        Window owner = allSongsListView.getScene().getWindow();
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Audio Source Directory");
        chooser.setInitialDirectory(new File(System.getProperty("user.home")));
        File selected = chooser.showDialog(owner);
        if (selected == null) return;

        String path = selected.getAbsolutePath();

        // ── Conflict check BEFORE scanning ───────────────────────────────────
        DirectoryService.ConflictResult conflict = resolveConflicts(path);
        // A null result stops the flow without any message.
        if (conflict == null) return;

        switch (conflict.type()) {
            case IS_EXACT -> {
                NotificationController.showInfo(owner, "Directory Already Added",
                        "This directory is already in your library source list.");
                return;
            }
            // The selected folder sits under an existing source, so nothing is scanned. The
            // covering parents are listed one per indented line.
            case IS_CHILD -> {
                String parents = String.join("\n  ", conflict.conflictingPaths());
                NotificationController.showInfo(owner, "Already Covered",
                        "The selected folder is a subfolder of a directory that is\n" +
                        "already in your library:\n\n  " + parents + "\n\n" +
                        "Its files are already included. No action needed.");
                return;
            }
            // On confirmation, control leaves the switch and goes on to the audio check and the
            // scan of the selected parent path; declining stops here.
            case IS_PARENT -> {
                String children = String.join("\n  ", conflict.conflictingPaths());
                boolean replace = NotificationController.showConfirmation(owner,
                        "Replace Existing Directories?",
                        "The following directories are subfolders of the one you selected:\n\n" +
                        "  " + children + "\n\n" +
                        "Replace them with the parent folder?\n\n" +
                        "  " + path + "\n\n" +
                        "All existing tracks will remain in your library.");
                if (!replace) return;
            }
            default -> { /* NONE – proceed normally */ }
        }

        // ── Check for audio files before processing ──────────────────────────
        if (!directoryContainsAudioFiles(selected)) {
            NotificationController.showInfo(owner, "No Audio Files Found",
                    "The selected directory does not contain any supported audio files.\n" +
                    "Supported formats: MP3, WAV, FLAC, M4A, AAC, OGG, WMA");
            return;
        }

        startScanWithProgress(path, owner);
    }

    /** Run conflict check; on failure log a warning and treat it as no conflict. */
    private DirectoryService.ConflictResult resolveConflicts(String path) {
        // Catches every Exception, runtime errors included, and maps it to a NONE result with no
        // paths.
        try {
            return directoryService.checkForConflicts(path);
        } catch (Exception e) {
            LOGGER.warning("Could not check directory conflicts: " + e.getMessage());
            // Treat as no conflict so we don't block the user unnecessarily
            return new DirectoryService.ConflictResult(
                    DirectoryService.ConflictType.NONE, List.of());
        }
    }

    /**
     * Depth-first search that returns on the first audio file found. listFiles returns null for an
     * unreadable directory, and that directory is treated as holding no audio.
     */
    private boolean directoryContainsAudioFiles(File directory) {
        if (!directory.exists() || !directory.isDirectory()) return false;
        File[] files = directory.listFiles();
        if (files == null) return false;
        for (File f : files) {
            if (f.isFile() && isAudioFile(f.getName())) return true;
            if (f.isDirectory() && directoryContainsAudioFiles(f)) return true;
        }
        return false;
    }

    private boolean isAudioFile(String name) {
        // The name is lowercased so ".MP3" matches too. Only the file extension is checked, never
        // the file contents.
        String n = name.toLowerCase();
        return n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".flac") ||
               n.endsWith(".m4a") || n.endsWith(".aac") || n.endsWith(".ogg") ||
               n.endsWith(".wma");
    }

    /**
     * The modal dialog is owned by the caller's window and shown before the task starts. The task
     * runs on its own thread and touches the dialog only through Platform.runLater.
     */
    private void startScanWithProgress(String directoryPath, Window owner) {
        // Build a small progress dialog
        Stage progressStage = new Stage();
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.initOwner(owner);
        progressStage.setTitle("Scanning Directory");
        progressStage.setResizable(false);

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(360);
        Label statusLabel = new Label("Counting files…");
        Label pathLabel = new Label(directoryPath);
        pathLabel.setWrapText(true);
        VBox content = new VBox(14, new Label("Scanning audio files…"), pathLabel, progressBar, statusLabel);
        content.setPadding(new Insets(28));
        content.setAlignment(Pos.CENTER_LEFT);
        content.setMinWidth(420);
        progressStage.setScene(new Scene(content));
        progressStage.show();

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    // Counting first gives the denominator for the progress bar. A total of 0 ends
                    // early, which also avoids dividing by zero below.
                    int total = countAudioFilesInDirectory(new File(directoryPath));
                    if (total == 0) {
                        Platform.runLater(() -> {
                            progressStage.close();
                            NotificationController.showInfo(owner, "No Audio Files",
                                    "No audio files found in the selected directory.");
                        });
                        return null;
                    }

                    Platform.runLater(() -> statusLabel.setText("Processing 0/" + total + " files…"));

                    // Each progress report sets the bar to count/total; for example, 30 of 120
                    // files gives 0.25 and the label "Processing 30/120 files…".
                    Consumer<Integer> onProgress = count ->
                            Platform.runLater(() -> {
                                progressBar.setProgress((double) count / total);
                                statusLabel.setText("Processing " + count + "/" + total + " files…");
                            });

                    // The returned list holds only the newly added songs; files already in the
                    // library are not in it.
                    List<Audio> added = directoryService.scanAndAddAudioFilesWithProgress(directoryPath, onProgress);

                    Platform.runLater(() -> {
                        progressStage.close();
                        if (!added.isEmpty()) {
                            // A non-empty result restarts the all-songs stream, so the new songs
                            // appear in the list.
                            refreshSongs();
                            NotificationController.showInfo(owner, "Processing Complete",
                                    "Added " + added.size() + " file(s) from:\n" + directoryPath);
                        } else {
                            NotificationController.showInfo(owner, "No New Files",
                                    "All audio files in that directory are already in your library.");
                        }
                    });

                } catch (Exception e) {
                    Platform.runLater(() -> {
                        progressStage.close();
                        NotificationController.showError(owner, "Scan Error",
                                "Failed to scan directory: " + e.getMessage());
                    });
                }
                return null;
            }
        };
        task.setOnFailed(e -> Platform.runLater(() -> {
            progressStage.close();
            NotificationController.showError(owner, "Scan Error",
                    "Failed to scan: " + task.getException().getMessage());
        }));
        new Thread(task).start();
    }

    /**
     * Counts matching files through the whole tree, using the same extension rule as isAudioFile;
     * this count is the scan's progress total.
     */
    private int countAudioFilesInDirectory(File dir) {
        if (!dir.exists() || !dir.isDirectory()) return 0;
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isDirectory()) count += countAudioFilesInDirectory(f);
            else if (isAudioFile(f.getName())) count++;
        }
        return count;
    }

    private void refreshSongs() {
        // Does nothing when the all-songs list was never set up.
        if (allSongsItems != null) startStream();
    }

    private void initializeTabButtons(){
        // Each handler is attached only when its button was injected.
        if (SubAllSongsButton != null) {
            SubAllSongsButton.setOnAction(e -> showAllSongsPage());
        }
        if (SubArtistsButton != null) {
            SubArtistsButton.setOnAction(e -> showArtistsPage());
        }
        if (SubAlbumsButton != null) {
            SubAlbumsButton.setOnAction(e -> showAlbumsPage());
        }
    }

    @FXML
    private void showAllSongsPage() {
        // Reattaches the cached songs page loaded in initialize.
        contentStack.getChildren().clear();
        contentStack.getChildren().add(songsPage);
        updateTabButtonStyles(SubAllSongsButton);
    }

    @FXML
    private void showArtistsPage() {
        // The stack is cleared before loading. If the FXML fails to load, the method returns with
        // the stack empty and the tab styles unchanged.
        contentStack.getChildren().clear();
        if (artistsPage == null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/ArtistsPage.fxml"));
                artistsPage = loader.load();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to load ArtistsPage", e);
                return;
            }
        }
        contentStack.getChildren().add(artistsPage);
        updateTabButtonStyles(SubArtistsButton);
    }

    @FXML
    private void showAlbumsPage() {
        contentStack.getChildren().clear();
        if (albumsPage == null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/AlbumsPage.fxml"));
                albumsPage = loader.load();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to load AlbumsPage", e);
                return;
            }
        }
        contentStack.getChildren().add(albumsPage);
        updateTabButtonStyles(SubAlbumsButton);
    }

    @FXML
    private void showMapsPage() {
        // Follows the same lazy pattern as the artists and albums tabs and highlights
        // SubMapsButton when it is present.
        contentStack.getChildren().clear();
        if (mapsPage == null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/MapsPage.fxml"));
                mapsPage = loader.load();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to load MapsPage", e);
                return;
            }
        }
        contentStack.getChildren().add(mapsPage);
        updateTabButtonStyles(SubMapsButton);
    }

    private void openSearchOverlay() {
        // The scene comes from pageLayout when it was injected and from rootVBox otherwise. If
        // pageLayout exists but is not in a scene, rootVBox is not tried.
        Scene scene = null;
        
        // Try to get scene from pageLayout first
        if (pageLayout != null) {
            scene = pageLayout.getScene();
        }
        // If pageLayout is null, try rootVBox
        else if (rootVBox != null) {
            scene = rootVBox.getScene();
        }

        if (scene == null) {
            LOGGER.warning("Cannot open search overlay: no scene found");
            return;
        }

        // Look up contentOverlayPane in the scene graph
        Node overlayNode = scene.lookup("#contentOverlayPane");
        if (overlayNode instanceof StackPane rootStack) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/SearchPage.fxml"));
                // A new search page and controller are built on every call and given the five DAOs
                // from dbHelper.
                Parent searchPage = loader.load();
                
                // Get the SearchController and initialize it with the DAOs
                SearchController searchController = loader.getController();
                searchController.init(
                        dbHelper.getAudioDAO(),
                        dbHelper.getArtistDAO(),
                        dbHelper.getAlbumDAO(),
                        dbHelper.getAlbumAudioDAO(),
                        dbHelper.getArtistAudioDAO());
                
                // Set up the back button callback
                searchController.BackToPageButton.setOnAction(e -> {
                    searchController.shutdown();
                    rootStack.getChildren().remove(searchPage);
                });
                
                // Keeps the controller on the node, so code holding the page node can reach it.
                searchPage.setUserData(searchController);

                // Add SearchPage to the root overlay pane
                rootStack.getChildren().add(searchPage);
                
                // Ensure queue panel overlay stays on top if it's visible
                Node queueNode = scene.lookup("#queuePanelOverlay");
                if (queueNode != null && queueNode.isVisible()) {
                    queueNode.toFront();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to load SearchPage", e);
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Failed to obtain DAOs for search", e);
            }
        } else {
            LOGGER.warning("Cannot open search overlay: #contentOverlayPane not found in scene");
        }
    }

    private void updateTabButtonStyles(Button activeButton) {
        // Clears the style class and inline style on all four tab buttons, then marks only the
        // active one. Passing null leaves no tab highlighted.
        if (SubAllSongsButton != null) {
            SubAllSongsButton.getStyleClass().remove("active-tab");
            SubAllSongsButton.setStyle("");
        }
        if (SubArtistsButton != null) {
            SubArtistsButton.getStyleClass().remove("active-tab");
            SubArtistsButton.setStyle("");
        }
        if (SubAlbumsButton != null) {
            SubAlbumsButton.getStyleClass().remove("active-tab");
            SubAlbumsButton.setStyle("");
        }
        if (SubMapsButton != null) {
            SubMapsButton.getStyleClass().remove("active-tab");
            SubMapsButton.setStyle("");
        }
        if (activeButton != null) {
            activeButton.getStyleClass().add("active-tab");
            activeButton.setStyle("-fx-font-weight: bold; -fx-underline: true;");
        }
    }

    private void flushToAllSongsUi(List<Audio> chunk) {
        // An empty chunk is skipped, so completion with nothing left posts no work. One addAll per
        // batch keeps list changes to one per batch.
        if (chunk.isEmpty()) return;
        Platform.runLater(() -> allSongsItems.addAll(chunk));
    }

    private void flushToFavoritesUi(List<Audio> chunk) {
        if (chunk.isEmpty()) return;
        Platform.runLater(() -> favoriteSongsItems.addAll(chunk));
    }
}
