/*
 * Drives the started application window to check the navigation panel: its six page buttons with
 * exactly one selected, collapsing and expanding through the chevron, a too-narrow divider drag
 * snapping to 80 pixels, and the mini cover shown while a track plays. A track is played first so
 * the mini cover has something to show. Every scene action goes through the FxTestSupport helpers,
 * and conditions that depend on animations are polled with waitFor until a timeout.
 */
package pelterio.soufone_proto.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.icon;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;

class NavigationManagerTest {

    private static final List<String> BUTTONS = List.of("#AllSongsButton", "#PlaylistsButton", "#FavoritesButton",
            "#HistoryButton", "#GuideButton", "#SettingsButton");

    /**
     * The nav bar's laid-out width in pixels stands for the panel width.
     */
    private double navWidth(Stage stage) {
        return ((Region) lookup(stage, "#navBar")).getWidth();
    }

    @Test
    void sixPageButtonsOneSelectedCollapseResizeAndMiniCover() throws Exception {
        Stage stage = FxTestSupport.startApp();
        FxTestSupport.playRow(FxTestSupport.showLibrary(stage), "Blue Tune");

        click(lookup(stage, "#PlaylistsButton"));
        assertNotNull(lookup(stage, "#playlistContainer"));
        click(lookup(stage, "#GuideButton"));
        VBox guide = lookup(stage, "#userGuideContent");
        assertFalse(guide.getChildren().isEmpty(), "the guide page shows its sections");
        // Only the guide button may be selected, both as toggle state and as the selected CSS
        // pseudo-class.
        for (String id : BUTTONS) {
            ToggleButton button = lookup(stage, id);
            boolean isGuide = id.equals("#GuideButton");
            assertEquals(isGuide, button.isSelected(), id);
            assertEquals(isGuide, button.getPseudoClassStates().contains(PseudoClass.getPseudoClass("selected")), id);
        }

        VBox miniCover = lookup(stage, "#miniCoverContainer");
        // Being visible is not enough: at least one particle must have an opacity above zero,
        // which shows the animation is running.
        waitFor("mini cover with note particles while playing", () -> miniCover.isVisible()
                && miniCover.lookupAll(".nav-particle").stream().anyMatch(n -> n.getOpacity() > 0), 3000);

        Node chevron = lookup(stage, "#navToggleButton");
        click(chevron);
        // Collapsed means about 80 px wide, within 2 px, with the minimized style class on the
        // buttons.
        waitFor("collapsed to icons", () -> Math.abs(navWidth(stage) - 80) < 2
                && lookup(stage, "#HistoryButton").getStyleClass().contains("nav-button-minimized"), 3000);
        assertEquals("fas-chevron-right", icon(chevron));
        assertFalse(miniCover.isVisible(), "no mini cover on a narrow panel");
        click(chevron);
        SplitPane split = lookup(stage, "#mainSplitPane");
        // The expand animation sets the divider on every frame until it ends, so the divider is
        // only dragged once it stays put between two polls.
        double[] lastPosition = {-1};
        waitFor("expanded, the animation over", () -> {
            double position = split.getDividerPositions()[0];
            boolean settled = position == lastPosition[0];
            lastPosition[0] = position;
            // A divider at fraction p sits p times the split width from the left; expanded means
            // that lies within 1 px of 200.
            return settled && Math.abs(position * split.getWidth() - 200) < 1
                    && !lookup(stage, "#HistoryButton").getStyleClass().contains("nav-button-minimized");
        }, 3000);
        assertEquals("fas-chevron-left", icon(chevron));

        // A fraction of 30 divided by the width asks for a 30 px panel, and the panel is expected
        // to end at 80 px instead.
        onFx(() -> split.setDividerPosition(0, 30 / split.getWidth()));
        waitFor("a divider dragged too far snaps to 80 px", () -> Math.abs(navWidth(stage) - 80) < 2, 3000);
        onFx(() -> split.setDividerPosition(0, 220 / split.getWidth()));
        // At 220 px, wider than 200, the mini cover returns.
        waitFor("dragged wider", () -> navWidth(stage) > 200 && miniCover.isVisible(), 3000);

        click(lookup(stage, "#bottomOpenBigPlayerButton"));
        assertFalse(miniCover.isVisible(), "hidden while the Big Player is open");
        click(lookup(stage, "#bottomOpenBigPlayerButton"));
        assertTrue(miniCover.isVisible());
    }
}
