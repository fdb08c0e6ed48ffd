/*
 * Runs the app's side navigation panel inside a SplitPane. Six toggle buttons share one group and
 * each loads its page through the main layout controller. The panel's pixel width is derived from
 * the first divider's fraction, clamped between 80 px and half the pane, and it decides text
 * versus icon-only buttons, whether the mini cover shows, and the chevron direction. The mini
 * cover is wrapped with an overlay of music-note particles that animate while the player reports
 * PLAYING, and it shows the current track's cover, cropped square. The constructor only stores
 * references, and init() must run once to wire listeners. adjustingDividerProgrammatically is
 * shared by the listeners to tell the code's own divider moves apart from user drags.
 */
package pelterio.soufone_proto.managers;

import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import pelterio.soufone_proto.controllers.MainLayoutController;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.CoverImageCache;
import pelterio.soufone_proto.services.Mp3Player;

import org.kordamp.ikonli.javafx.FontIcon;

public class NavigationManager {

    private static final Logger LOGGER = Logger.getLogger(NavigationManager.class.getName());

    private final SplitPane mainSplitPane;
    private final BorderPane mainContainer;
    private final StackPane contentPane;
    private final VBox navVBox;
    private final BorderPane navBar;
    private final ScrollPane navScrollPane;
    private final VBox topButtonsVBox;
    private final VBox bottomButtonsVBox;
    private final Button navToggleButton;
    private final Label libraryLabel;
    private final ToggleButton AllSongsButton;
    private final ToggleButton PlaylistsButton;
    private final ToggleButton FavoritesButton;
    private final ToggleButton HistoryButton;
    private final ToggleButton GuideButton;
    private final ToggleButton SettingsButton;
    private final VBox miniCoverContainer;
    private final ImageView miniCover;
    /**
     * Created by initializeParticleEffect, which puts this pane on top of the cover and fills
     * particles with the note icons that updateParticles moves each frame.
     */
    private Pane particleContainer;
    private java.util.List<Node> particles;
    /**
     * Non-null only while the effect is running; stopParticleEffect nulls it so the next start
     * builds a fresh timeline.
     */
    private Timeline particleAnimation;
    private static final int PARTICLE_COUNT = 12;
    private RotateTransition discSpinTransition;

    /**
     * Remembers which button holds the selected pseudo-class, so the group listener can clear it
     * from that button when another is chosen.
     */
    private ToggleButton currentlySelectedButton;

    private static final double MINIMIZED_NAV_WIDTH = 80.0;
    private static final double BUTTON_MIN_WIDTH_FOR_TEXT = 120.0;
    private static final double DEFAULT_EXPANDED_WIDTH = 200.0;
    /**
     * Pixel width the panel should keep. Divider positions are fractions, so on a window resize
     * the fraction is recomputed from this value: 200 px in a 1000 px pane is 0.2, and if the pane
     * grows to 1600 px the fraction becomes 0.125 instead of letting the panel swell to 320 px.
     */
    private double desiredNavBarWidth = DEFAULT_EXPANDED_WIDTH;
    /**
     * Also rewritten by updateToggleButtonArrow from the real width, so after a manual drag the
     * toggle button still picks the right direction.
     */
    private boolean isNavMinimized = false;

    /**
     * Set around each setDividerPosition call made by this class. JavaFX listeners fire
     * synchronously, so while it is true the width and divider listeners do not record the move as
     * the user's chosen width or snap it again.
     */
    private boolean adjustingDividerProgrammatically = false;
    /**
     * When true, updateMiniCoverState hides the cover whatever the width; changed through
     * setForceHideMiniCover.
     */
    private boolean forceHideMiniCover = false;

    /**
     * The selected look is driven by this pseudo-class, set by hand instead of relying on the
     * toggle's own state.
     */
    private final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

    private final AudioPlayerService playerService;
    private final AudioDAO audioDAO;

    private final MainLayoutController mainLayoutController;

    /**
     * Loaded from the classpath when the object is built; requireNonNull makes construction fail
     * with a NullPointerException if the resource is missing.
     */
    private final Image defaultCover = new Image(Objects.requireNonNull(getClass()
            .getResourceAsStream("/pelterio/soufone_proto/img/default_cover.png")));

    public NavigationManager(
            SplitPane mainSplitPane,
            BorderPane mainContainer,
            StackPane contentPane,
            VBox navVBox,
            BorderPane navBar,
            ScrollPane navScrollPane,
            VBox topButtonsVBox,
            VBox bottomButtonsVBox,
            Button navToggleButton,
            Label libraryLabel,
            ToggleButton allSongsButton,
            ToggleButton playlistsButton,
            ToggleButton favoritesButton,
            ToggleButton historyButton,
            ToggleButton guideButton,
            ToggleButton settingsButton,
            VBox miniCoverContainer,
            ImageView miniCover,
            AudioPlayerService playerService,
            AudioDAO audioDAO,
            MainLayoutController mainLayoutController
    ) {
        // Only stores references; no listener or layout change happens until init() is called.
        this.mainSplitPane = mainSplitPane;
        this.mainContainer = mainContainer;
        this.contentPane = contentPane;
        this.navVBox = navVBox;
        this.navBar = navBar;
        this.navScrollPane = navScrollPane;
        this.topButtonsVBox = topButtonsVBox;
        this.bottomButtonsVBox = bottomButtonsVBox;
        this.navToggleButton = navToggleButton;
        this.libraryLabel = libraryLabel;
        this.AllSongsButton = allSongsButton;
        this.PlaylistsButton = playlistsButton;
        this.FavoritesButton = favoritesButton;
        this.HistoryButton = historyButton;
        this.GuideButton = guideButton;
        this.SettingsButton = settingsButton;
        this.miniCoverContainer = miniCoverContainer;
        this.miniCover = miniCover;

        this.playerService = playerService;
        this.audioDAO = audioDAO;

        this.mainLayoutController = mainLayoutController;
    }

    /** Call this once you have @FXML fields injected and want to initialize behavior/listeners. */
    public void init() {
        // Setup toggle group
        ToggleGroup navToggleGroup = new ToggleGroup();
        // Sharing one group means selecting one button deselects the others.
        AllSongsButton.setToggleGroup(navToggleGroup);
        PlaylistsButton.setToggleGroup(navToggleGroup);
        FavoritesButton.setToggleGroup(navToggleGroup);
        HistoryButton.setToggleGroup(navToggleGroup);
        GuideButton.setToggleGroup(navToggleGroup);
        SettingsButton.setToggleGroup(navToggleGroup);

        // The initial selection is made before the group listener exists, so its style is applied
        // here directly.
        AllSongsButton.setSelected(true);
        currentlySelectedButton = AllSongsButton;
        updateSelectedButtonStyle(AllSongsButton, true);

        // setupResizableNavPanel must register its width listeners before setInitialNavWidth's
        // deferred divider move, so that move updates the views. The cover is also wrapped before
        // the status listener can start particles inside it.
        setupNavToggleButton();
        setupToggleButtonListeners(navToggleGroup);
        setupResizableNavPanel();
        setInitialNavWidth();
        initializeNavBottomAlignment();

        initializeParticleEffect();
        // The handler defers its work with Platform.runLater, so UI changes run on the FX thread
        // whichever thread reports the status.
        playerService.addStatusListener(this::onPlaybackStatusChanged);
    }

    // ───────────────────────── LISTENERS / NAV ─────────────────────────

    private void setupToggleButtonListeners(ToggleGroup navToggleGroup) {
        navToggleGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            // Clicking the already selected toggle clears the group's selection and yields null.
            // Reselecting the old toggle keeps one page always selected; that reselect re-enters
            // this listener with a non-null value.
            if (newToggle == null) {
                if (oldToggle != null) navToggleGroup.selectToggle(oldToggle);
                return;
            }
            ToggleButton newButton = (ToggleButton) newToggle;
            if (currentlySelectedButton != null) {
                updateSelectedButtonStyle(currentlySelectedButton, false);
            }
            currentlySelectedButton = newButton;
            updateSelectedButtonStyle(newButton, true);
        });

        // The action fires on every click, including a click on the button that is already
        // selected, so that page is loaded again.
        AllSongsButton.setOnAction(_ -> navigate("AllSongsPage.fxml"));
        PlaylistsButton.setOnAction(_ -> navigate("PlaylistsPage.fxml"));
        FavoritesButton.setOnAction(_ -> navigate("FavoritesPage.fxml"));
        HistoryButton.setOnAction(_ -> navigate("HistoryPage.fxml"));
        GuideButton.setOnAction(_ -> navigate("GuidePage.fxml"));
        SettingsButton.setOnAction(_ -> navigate("SettingsPage.fxml"));
    }

    /**
     * Navigate: hide the big player and open overlays, then load the page.
     */
    private void navigate(String fxmlFile) {
        // Order matters: the cover is hidden first if the panel is narrow, then the big player and
        // overlays are closed, and only then is the new page loaded.
        enforceMiniCoverHiddenIfMinimized();

        mainLayoutController.hideBigPlayer();

        mainLayoutController.closeSearchOverlays();
        mainLayoutController.closeGroupTrackOverlay();

        mainLayoutController.loadPage(fxmlFile);
    }

    /**
     * Below 120 px the cover is hidden and unmanaged, so it takes no space in the narrow panel.
     */
    private void enforceMiniCoverHiddenIfMinimized() {
        double currentWidth = navBar.getWidth();
        if (currentWidth < BUTTON_MIN_WIDTH_FOR_TEXT) {
            miniCoverContainer.setVisible(false);
            miniCoverContainer.setManaged(false);
        }
    }

    private void setupNavToggleButton() {
        navToggleButton.setOnAction(_ -> toggleNavigationPanel());
    }

    /**
     * isNavMinimized follows the real width through updateToggleButtonArrow, so this chooses
     * correctly even after a manual drag.
     */
    private void toggleNavigationPanel() {
        if (isNavMinimized) {
            expandNavigationPanel();
        } else {
            minimizeNavigationPanel();
        }
    }

    private void expandNavigationPanel() {
        double totalWidth = mainSplitPane.getWidth();
        // Target fraction is 200 px of the pane, capped at half. For 1000 px that is 0.2 and 200
        // px; for 300 px it is 0.5 and 150 px.
        double expandedPosition = Math.min(DEFAULT_EXPANDED_WIDTH / totalWidth, 0.5);

        desiredNavBarWidth = Math.min(DEFAULT_EXPANDED_WIDTH, totalWidth * 0.5);

        // Animates the divider for 300 ms. Every intermediate value passes through the divider
        // listener, which also updates desiredNavBarWidth. The finish handler reapplies the button
        // mode and arrow for the final width.
        Timeline timeline = new Timeline();
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(300),
                        new KeyValue(mainSplitPane.getDividers().getFirst().positionProperty(),
                                expandedPosition, Interpolator.EASE_BOTH))
        );
        timeline.setOnFinished(_ -> {
            updateButtonDisplayBasedOnWidth(desiredNavBarWidth);
            updateToggleButtonArrow(desiredNavBarWidth);
        });
        timeline.play();

        ((FontIcon) navToggleButton.getGraphic()).setIconLiteral("fas-chevron-left");
        isNavMinimized = false;
    }

    private void minimizeNavigationPanel() {
        double totalWidth = mainSplitPane.getWidth();
        // A fraction that gives exactly 80 px, for example 80 / 1000 = 0.08.
        double minimizedPosition = MINIMIZED_NAV_WIDTH / totalWidth;

        Timeline timeline = new Timeline();
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(300),
                        new KeyValue(mainSplitPane.getDividers().getFirst().positionProperty(),
                                minimizedPosition, Interpolator.EASE_BOTH))
        );
        timeline.setOnFinished(_ -> {
            updateButtonDisplayBasedOnWidth(MINIMIZED_NAV_WIDTH);
            updateToggleButtonArrow(MINIMIZED_NAV_WIDTH);
        });
        timeline.play();

        ((FontIcon) navToggleButton.getGraphic()).setIconLiteral("fas-chevron-right");
        isNavMinimized = true;
    }

    private void setupResizableNavPanel() {
        // The panel can never be narrower than the minimized width, and when a container is given
        // it can be no wider than half of it.
        navBar.setMinWidth(MINIMIZED_NAV_WIDTH);
        if (mainContainer != null) {
            navBar.maxWidthProperty().bind(mainContainer.widthProperty().divide(2));
        }
        // Width changes not caused by this class are stored as the user's chosen width. Every
        // change then refreshes the text mode, the cover and the arrow.
        navBar.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            if (!adjustingDividerProgrammatically) {
                desiredNavBarWidth = newWidth.doubleValue();
            }
            updateButtonDisplayBasedOnWidth(newWidth.doubleValue());
            updateMiniCoverState(newWidth.doubleValue());
            updateToggleButtonArrow(newWidth.doubleValue());
        });

        // Applies the mode once for the current width, which may still be 0 before the first
        // layout, giving icon-only buttons until layout runs.
        updateButtonDisplayBasedOnWidth(navBar.getWidth());

        if (!mainSplitPane.getDividers().isEmpty()) {
            // Converts the divider fraction to pixels. In a 1000 px pane a drag to 0.06 gives 60
            // px, below 80, so the divider is put back at 0.08 and the desired width becomes 80.
            // This snap is applied only when the pane is wider than 160 px.
            mainSplitPane.getDividers().getFirst().positionProperty().addListener((obs, oldPos, newPos) -> {
                double totalWidthNow = mainSplitPane.getWidth();
                double navWidth = totalWidthNow * newPos.doubleValue();

                if (!adjustingDividerProgrammatically) {
                    desiredNavBarWidth = navWidth;
                    if (navWidth < MINIMIZED_NAV_WIDTH && totalWidthNow > 2 * MINIMIZED_NAV_WIDTH) {
                        adjustingDividerProgrammatically = true;
                        mainSplitPane.setDividerPosition(0, MINIMIZED_NAV_WIDTH / mainSplitPane.getWidth());
                        desiredNavBarWidth = MINIMIZED_NAV_WIDTH;
                        adjustingDividerProgrammatically = false;
                    }
                }

                updateButtonDisplayBasedOnWidth(navWidth);
                updateMiniCoverState(navWidth);
                updateToggleButtonArrow(navWidth);
            });
        }

        // Keeps the panel's pixel width when the window is resized, by recomputing the fraction.
        // It is skipped for a zero width and during the class's own moves.
        mainSplitPane.widthProperty().addListener((obs, oldW, newW) -> {
            if (newW.doubleValue() > 0 && !adjustingDividerProgrammatically) {
                recalculateDividerPositionForDesiredWidth();
            }
        });

        // Minimum sizes of 1 let the content side shrink freely, leaving the panel's own minimum
        // to bound the layout.
        mainSplitPane.setMinWidth(MINIMIZED_NAV_WIDTH);
        mainSplitPane.setMinHeight(1);
        contentPane.setMinWidth(1);
        contentPane.setMinHeight(1);
    }

    private void setInitialNavWidth() {
        // Deferred so the split pane has a real width after layout. If the width is still 0,
        // nothing is set and the resize listener handles it later.
        Platform.runLater(() -> {
            double totalWidth = mainSplitPane.getWidth();
            if (totalWidth > 0) {
                double initialPosition = calculateInitialPosition(totalWidth);
                if (!mainSplitPane.getDividers().isEmpty()) {
                    adjustingDividerProgrammatically = true;
                    mainSplitPane.setDividerPosition(0, initialPosition);
                    adjustingDividerProgrammatically = false;
                    desiredNavBarWidth = totalWidth * initialPosition;
                    updateButtonDisplayBasedOnWidth(desiredNavBarWidth);
                    updateMiniCoverState(desiredNavBarWidth);
                    updateToggleButtonArrow(desiredNavBarWidth);
                }
            }
        });
    }

    /**
     * Clamps 200 / total into [80 / total, 0.5]. At 1000 px this gives 0.2. At 300 px it gives
     * min(0.667, 0.5) = 0.5. At 120 px the 0.5 cap is below 0.667, so the minimum wins and the
     * result is 0.667.
     */
    private double calculateInitialPosition(double totalWidth) {
        double maxPosition = 0.5;
        double desiredPosition = DEFAULT_EXPANDED_WIDTH / totalWidth;
        double initialPosition = Math.min(desiredPosition, maxPosition);
        double minPosition = MINIMIZED_NAV_WIDTH / totalWidth;
        return Math.max(initialPosition, minPosition);
    }

    /**
     * Does nothing when the pane is narrower than 160 px. Otherwise the desired width is clamped
     * into [80, total / 2] and stored back. For example, 200 px in a 300 px pane becomes 150 px,
     * so widening the pane later keeps 150, not 200.
     */
    private void recalculateDividerPositionForDesiredWidth() {
        double totalWidth = mainSplitPane.getWidth();
        if (totalWidth < 2 * MINIMIZED_NAV_WIDTH) {
            return;
        }
        double maxAllowedWidth = totalWidth * 0.5;
        double clampedWidth = Math.max(MINIMIZED_NAV_WIDTH, Math.min(desiredNavBarWidth, maxAllowedWidth));
        if (clampedWidth != desiredNavBarWidth) {
            desiredNavBarWidth = clampedWidth;
        }
        double newPosition = Math.max(MINIMIZED_NAV_WIDTH / totalWidth,
                Math.min(desiredNavBarWidth / totalWidth, 0.5));
        if (!mainSplitPane.getDividers().isEmpty()) {
            adjustingDividerProgrammatically = true;
            mainSplitPane.setDividerPosition(0, newPosition);
            adjustingDividerProgrammatically = false;
        }
    }

    private void updateButtonDisplayBasedOnWidth(double width) {
        // At 120 px or more the button labels show; below that the buttons are icon-only.
        boolean showText = width >= BUTTON_MIN_WIDTH_FOR_TEXT;

        // show/hide the text by toggling the nav-button-minimized style
        ToggleButton[] buttons = {AllSongsButton, PlaylistsButton, FavoritesButton, HistoryButton, GuideButton, SettingsButton};
        for (ToggleButton button : buttons) {
            if (showText) {
                // show text mode → REMOVE the minimized style-class
                button.getStyleClass().remove("nav-button-minimized");
            } else {
                // icon-only mode → ADD the minimized style-class if it's not already there
                if (!button.getStyleClass().contains("nav-button-minimized")) {
                    button.getStyleClass().add("nav-button-minimized");
                }
            }
        }

        // Hidden and unmanaged together, so the label leaves no gap in icon-only mode.
        libraryLabel.setVisible(showText);
        libraryLabel.setManaged(showText);

        // Clears and re-sets the pseudo-class on the selected button, so its selected state is
        // applied again after its style classes changed.
        if (currentlySelectedButton != null) {
            currentlySelectedButton.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, false);
            currentlySelectedButton.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, true);
        }
    }

    private void updateSelectedButtonStyle(ToggleButton button, boolean selected) {
        // Keep selection visual behavior (pseudo-class toggles your CSS rule)
        button.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, selected);

        // Ensure the base style class remains (so nav-button CSSs that depend on it still apply)
        if (!button.getStyleClass().contains("nav-button")) {
            // The base class is put first in the list if it is missing.
            button.getStyleClass().addFirst("nav-button");
        }
    }

    /**
     * Allows 5 px of slack: any width up to 85 px counts as minimized and also sets
     * isNavMinimized, so the next toggle expands the panel.
     */
    private void updateToggleButtonArrow(double width) {
        FontIcon icon = (FontIcon) navToggleButton.getGraphic();
        if (width <= (MINIMIZED_NAV_WIDTH + 5.0)) {
            icon.setIconLiteral("fas-chevron-right");
            isNavMinimized = true;
        } else {
            icon.setIconLiteral("fas-chevron-left");
            isNavMinimized = false;
        }
    }

    private void initializeNavBottomAlignment() {
        navVBox.setMinHeight(0);
        navVBox.setPrefHeight(Region.USE_COMPUTED_SIZE);

        // Takes the first child that is a Region but not a VBox as the spacer between the top and
        // bottom button groups. Its height is bound to the viewport height minus both groups,
        // floored at 0. For example, 600 - 300 - 150 gives 150 px, which pushes the bottom group
        // down; when the groups overflow it is 0 and the scroll pane scrolls.
        navVBox.getChildren().stream()
                .filter(n -> n instanceof Region && !(n instanceof VBox))
                .findFirst()
                .ifPresent(spacer -> {
                    Region spacerRegion = (Region) spacer;
                    spacerRegion.setMinHeight(0);
                    spacerRegion.prefHeightProperty().bind(
                            Bindings.createDoubleBinding(() -> {
                                double viewportH = navScrollPane.getViewportBounds().getHeight();
                                double topH = topButtonsVBox.getHeight();
                                double bottomH = bottomButtonsVBox.getHeight();
                                return Math.max(0, viewportH - topH - bottomH);
                            },
                            navScrollPane.viewportBoundsProperty(),
                            topButtonsVBox.heightProperty(),
                            bottomButtonsVBox.heightProperty()
                            )
                    );
                });
    }

    /**
     * Applies the new setting at once, using the panel's current width.
     */
    public void setForceHideMiniCover(boolean force) {
        this.forceHideMiniCover = force;
        updateMiniCoverState(navBar.getWidth());
    }

    /**
     * Has three outcomes: forced hidden, hidden because narrow (with opacity 0), or shown. The
     * layout calls run layout immediately instead of waiting for the next pulse, so the spacer and
     * scroll pane reflect the change right away.
     */
    private void updateMiniCoverState(double navWidth) {
        if (forceHideMiniCover) {
            miniCoverContainer.setVisible(false);
            miniCoverContainer.setManaged(false);
            navVBox.layout();
            navScrollPane.layout();
            return;
        }

        boolean shouldHide = navWidth < BUTTON_MIN_WIDTH_FOR_TEXT;
        if (shouldHide) {
            miniCoverContainer.setVisible(false);
            miniCoverContainer.setManaged(false);
            miniCoverContainer.setOpacity(0);
            navVBox.layout();
            navScrollPane.layout();
            return;
        }

        miniCoverContainer.setVisible(true);
        miniCoverContainer.setManaged(true);

        miniCoverContainer.setPrefHeight(Region.USE_COMPUTED_SIZE);
        // A minimum of 160 px stops the container from collapsing when it is shown.
        miniCoverContainer.setMinHeight(160);

        // This branch is reached only at 120 px or more, where t is at least 1, so opacity comes
        // out as 1.0. For example, 150 px gives t = 1.75, clamped to 1.
        double t = (navWidth - MINIMIZED_NAV_WIDTH) / (BUTTON_MIN_WIDTH_FOR_TEXT - MINIMIZED_NAV_WIDTH);
        miniCoverContainer.setOpacity(Math.min(1.0, Math.max(0.0, t)));

        topButtonsVBox.applyCss();
        topButtonsVBox.layout();
        navVBox.layout();
        navScrollPane.layout();
        navScrollPane.viewportBoundsProperty().getValue();
        navVBox.requestLayout();
    }

    private void onPlaybackStatusChanged(Integer changedId, Mp3Player.Status status) {
        Platform.runLater(() -> {
            // Particles run only for PLAYING; any other status stops them and clears their
            // opacity.
            boolean isPlaying = (status == Mp3Player.Status.PLAYING);

            Integer currentId = playerService.getCurrentAudioId();

            if (isPlaying) {
                startParticleEffect();
            } else {
                stopParticleEffect();
            }

            // With no current track the cover falls back to the default image. Otherwise the cover
            // is reloaded only when the change concerns the current track.
            if (currentId == null) {
                applyCenterCropToMiniCover(defaultCover);
                return;
            }
            if (changedId != null && changedId.equals(currentId)) {
                // Only refresh when the status change concerns the current track
                refreshMiniCoverForCurrentTrack();
            }
        });
    }

    private void initializeParticleEffect() {
        // If the cover has no parent yet, it is not wrapped and particles stay unset.
        Pane parent = (Pane) miniCover.getParent();
        if (parent == null) return;

        // Capture image size/placement BEFORE wrapping
        double fitW = miniCover.getFitWidth();
        double fitH = miniCover.getFitHeight();
        boolean preserve = miniCover.isPreserveRatio();

        StackPane wrapper = new StackPane();
        wrapper.setAlignment(Pos.CENTER);
        wrapper.setPrefSize(fitW, fitH);
        wrapper.setMinSize(fitW, fitH);
        wrapper.setMaxSize(fitW, fitH);

        // Replacing the cover at its own index keeps the wrapper in the cover's place among its
        // siblings. The cover leaves its old parent before being added to the wrapper.
        int index = parent.getChildren().indexOf(miniCover);
        parent.getChildren().set(index, wrapper);
        wrapper.getChildren().add(miniCover);

        particleContainer = new Pane();
        // Mouse-transparent and not picked on bounds, so clicks pass through the overlay to the
        // cover beneath.
        particleContainer.setMouseTransparent(true);
        particleContainer.setPickOnBounds(false);
        particleContainer.setPrefSize(fitW, fitH);
        particleContainer.setMaxSize(fitW, fitH);
        particleContainer.prefWidthProperty().bind(wrapper.widthProperty());
        particleContainer.prefHeightProperty().bind(wrapper.heightProperty());
        wrapper.getChildren().add(particleContainer); // on top

        miniCover.setFitWidth(fitW);
        miniCover.setFitHeight(fitH);
        miniCover.setPreserveRatio(preserve);
        
        // Crops whatever image the view already holds to a centered square; a null image leaves it
        // unchanged.
        applyCenterCropToMiniCover(miniCover.getImage());

        // Create particles
        particles = new java.util.ArrayList<>();
        // Twelve 10 px note icons are created once, start invisible, and are only moved and faded
        // afterwards.
        int iconSize = 10;
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            FontIcon note = new FontIcon("fas-music");
            note.setIconSize(iconSize);
            note.getStyleClass().add("nav-particle");
            note.setOpacity(0.0);
            particleContainer.getChildren().add(note);
            particles.add(note);
        }
        
        wrapper.setAlignment(Pos.CENTER);
    }

    private void startParticleEffect() {
        // Returns if an animation is already running, so repeated PLAYING events do not start a
        // second one.
        if (particleAnimation != null && particleAnimation.getStatus() == Animation.Status.RUNNING) return;

        java.util.Random rand = new java.util.Random();
        // The first key frame calls updateParticles, and the empty 120 ms frame sets the cycle
        // length. With indefinite cycles the particles update about eight times a second until
        // stopped.
        particleAnimation = new Timeline(
                new KeyFrame(Duration.ZERO, e -> updateParticles(rand)),
                new KeyFrame(Duration.millis(120))
        );
        particleAnimation.setCycleCount(Animation.INDEFINITE);
        particleAnimation.play();
    }

    private void stopParticleEffect() {
        if (particleAnimation != null) {
            particleAnimation.stop();
            particleAnimation = null;
        }
        // Hide all particles
        for (Node p : particles) p.setOpacity(0);
    }

    /**
     * Public so callers can redraw the cover after the current track's cover data changes.
     */
    public void refreshMiniCoverForCurrentTrack() {
        Integer currentId = playerService.getCurrentAudioId();
        updateMiniCoverFromAudioId(currentId);
    }
    
    /**
     * Falls back to the default cover when there is no id or DAO, when the record, cover or bytes
     * are missing, or when the cache returns null. A SQLException is logged at WARNING and also
     * falls back. The cache key includes the id, so repeated refreshes of one track can reuse its
     * decoded image.
     */
    private void updateMiniCoverFromAudioId(Integer audioId) {
        if (audioId == null || audioDAO == null) {
            applyCenterCropToMiniCover(defaultCover);
            return;
        }
        try {
            Audio audio = audioDAO.findById(audioId, true);
            if (audio != null && audio.getCoverImage() != null && audio.getCoverImage().getImageData() != null) {
                byte[] data = audio.getCoverImage().getImageData();
                Image cover = CoverImageCache.getInstance().fromBytes("audio-cover:" + audioId, data);
                if (cover != null) {
                    applyCenterCropToMiniCover(cover);
                    return;
                }
            }
            applyCenterCropToMiniCover(defaultCover);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load cover for audio " + audioId, e);
            applyCenterCropToMiniCover(defaultCover);
        }
    }

    private void updateParticles(java.util.Random rand) {
        double w = particleContainer.getWidth();
        double h = particleContainer.getHeight();
        // Skips frames until the overlay has been laid out with a real size.
        if (w <= 0 || h <= 0) return;

        final double centerX = w / 2.0;
        final double centerY = h / 2.0;
        // Particles spawn just outside the cover. For a 100 x 100 overlay the radius is 55, and
        // each spawn lands 55 to 70 px from the center.
        final double radius = Math.min(w, h) / 2.0 + 5;

        // icon size for centering
        double iconSize = 10;
        // Uses the first icon's real size for centering, with 10 px as the fallback.
        if (!particles.isEmpty() && particles.getFirst() instanceof FontIcon fi) {
            iconSize = fi.getIconSize();
        }
        final double half = iconSize / 2.0;

        final double emitChance = 0.3;

        for (Node p : particles) {
            // Each frame a particle has a 30% chance to respawn at a random angle with opacity 0.4
            // to 1.0. Otherwise it fades by 5%; from 1.0, ten frames without a respawn leave about
            // 0.6.
            if (rand.nextDouble() < emitChance) {
                double angle = rand.nextDouble() * 2 * Math.PI;
                double r = radius + rand.nextDouble() * 15;
                double x = centerX + r * Math.cos(angle);
                double y = centerY + r * Math.sin(angle);

                // center the icon
                p.setLayoutX(x - half);
                p.setLayoutY(y - half);

                p.setOpacity(0.4 + rand.nextDouble() * 0.6);
            } else {
                p.setOpacity(p.getOpacity() * 0.95);
            }
        }
    }
    
    /**
     * Shows a centered square of the image. A 400 x 300 image gives size 300, x 50 and y 0.
     * Turning off preserveRatio lets that square fill the fit box.
     */
    private void applyCenterCropToMiniCover(Image img) {
        if (img == null || miniCover == null) return;
        double w = img.getWidth();
        double h = img.getHeight();
        double size = Math.min(w, h);
        double x = (w - size) / 2.0;
        double y = (h - size) / 2.0;
        miniCover.setViewport(new javafx.geometry.Rectangle2D(x, y, size, size));
        miniCover.setPreserveRatio(false);
        miniCover.setImage(img);
    }
}
