/*
 * Creates playlists through the name dialog and checks the playlist page's count label, each row's
 * track count and the name sort toggle. newPlaylist clicks New Playlist, finds the dialog window
 * by its text field, types the name and presses the given button. rowNames reads the names shown
 * in the container's rows, in order. The library is cleared first so the page starts at zero
 * playlists.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pelterio.soufone_proto.FxTestSupport.answerDialog;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.clickOpeningDialog;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.text;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;

class PlaylistControllerTest {

    /**
     * Children without a #nameFlow are dropped, so only real playlist rows give names.
     */
    private List<String> rowNames(VBox container) {
        return container.getChildren().stream()
                .map(row -> row.lookup("#nameFlow")).filter(n -> n != null).map(n -> text(n)).toList();
    }

    private void newPlaylist(Stage stage, String name, String answer) throws Exception {
        clickOpeningDialog(lookup(stage, "#NewPlaylistButton"));
        // A one-element array lets the lambda hand the found field back out.
        TextField[] field = {null};
        waitFor("name dialog", () -> {
            for (Window w : Window.getWindows()) {
                // Skips the main stage and takes the first other showing window whose root holds a
                // TextField as the name dialog.
                if (w != stage && w.isShowing() && w.getScene().getRoot().lookup(".text-field") instanceof TextField t) {
                    field[0] = t;
                    return true;
                }
            }
            return false;
        }, 3000);
        // The field belongs to a live scene, so its text is set on the FX thread.
        onFx(() -> field[0].setText(name));
        answerDialog(answer);
    }

    @Test
    void newPlaylistsAppearWithTheirCountAndSortByNameBothWays() throws Exception {
        Stage stage = FxTestSupport.startApp();
        FxTestSupport.clearLibrary();
        click(lookup(stage, "#PlaylistsButton"));
        VBox container = lookup(stage, "#playlistContainer");
        HBox bar = lookup(stage, "#playlistControlBar");
        // The count is the first Label among the bar's direct children. orElseThrow fails the test
        // at once if the bar has none.
        Label count = (Label) bar.getChildren().stream().filter(n -> n instanceof Label).findFirst().orElseThrow();
        waitFor("empty page", () -> "0 playlists".equals(count.getText()), 2000);

        newPlaylist(stage, "Road trip", "OK");
        waitFor("first playlist", () -> rowNames(container).equals(List.of("Road trip")), 3000);
        newPlaylist(stage, "Chill", "OK");
        // A blank name and a cancelled dialog must both create nothing, so only two playlists
        // remain.
        newPlaylist(stage, "   ", "OK");
        newPlaylist(stage, "Never", "Cancel");
        waitFor("two playlists", () -> rowNames(container).size() == 2 && "2 playlists".equals(count.getText()), 3000);
        // Row nodes are read on the FX thread. A new playlist shows zero tracks.
        Node trackCount = onFx(() -> container.getChildren().get(1).lookup("#trackCountLabel"));
        assertEquals("(0) tracks", ((Label) trackCount).getText());

        // Each toggle flips the name order: the first click gives Chill before Road trip, and the
        // second reverses it.
        click(lookup(stage, "#ToggleSortButton"));
        assertEquals(List.of("Chill", "Road trip"), onFx(() -> rowNames(container)));
        click(lookup(stage, "#ToggleSortButton"));
        assertEquals(List.of("Road trip", "Chill"), onFx(() -> rowNames(container)));
    }
}
