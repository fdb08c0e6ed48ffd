/*
 * Tests the search page. Typing a query lists artists, then albums, then tracks, with the matched
 * text highlighted. From the results an album can open its track list and a track can be played.
 * The page can be cleared, and it closes on going back or navigating away. describe turns each
 * SearchResult variant into a "kind:name" string so the whole result list can be compared in one
 * assertion.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.services.AudioPlayerService;

class SearchControllerTest {

    private static String describe(SearchResult r) {
        // The pattern switch has no default, so it compiles only if these three record cases cover
        // every SearchResult.
        return switch (r) {
            case SearchResult.ArtistResult a -> "artist:" + a.artist().getName();
            case SearchResult.AlbumResult a -> "album:" + a.album().getName();
            case SearchResult.AudioResult a -> "track:" + a.audio().getName();
        };
    }

    @Test
    void searchListsArtistsAlbumsThenTracksHighlightsPlaysClearsAndCloses() throws Exception {
        Stage stage = FxTestSupport.startApp();
        FxTestSupport.showLibrary(stage);
        click(lookup(stage, "#SearchAllSongsButton"));
        TextField field = lookup(stage, "#searchField");
        ListView<SearchResult> results = lookup(stage, "#searchResultContainer");

        // Only the text is set and no search is pressed, so results come after the debounce; hence
        // the longer wait.
        onFx(() -> field.setText("o"));
        waitFor("debounced results", () -> !results.getItems().isEmpty(), 3000);
        // Results are grouped as artists, then albums, then tracks, and "unknown" entries appear
        // in the artist and album groups.
        assertEquals(List.of("artist:Bob", "artist:Carol", "artist:unknown", "album:Album One", "album:Album Two",
                        "album:unknown", "track:First Song", "track:Second Song"),
                results.getItems().stream().map(SearchControllerTest::describe).toList());
        // Layout builds the cells first. The first .search-highlight node is a Text holding the
        // matched part, lowercased so the letter's case does not matter.
        Node highlighted = onFx(() -> {
            results.layout();
            return results.lookup(".search-highlight");
        });
        assertEquals("o", ((javafx.scene.text.Text) highlighted).getText().toLowerCase());

        // Finds the cell whose item is the Album One result and returns its expand button, or null
        // if no such cell is built.
        Node expand = onFx(() -> {
            for (Node cell : results.lookupAll(".list-cell")) {
                if (((ListCell<?>) cell).getItem() instanceof SearchResult.AlbumResult a
                        && a.album().getName().equals("Album One")) return cell.lookup("#expandButton");
            }
            return null;
        });
        click(expand);
        ListView<?> tracks = lookup(stage, "#groupTrackListContainer");
        waitFor("the album's tracks", () -> tracks.getItems().size() == 2, 3000);
        click(lookup(stage, "#backButton"));
        assertNull(lookup(stage, "#groupTrackListContainer"));

        // "%" must be matched as a literal character, not a wildcard, so no name matches it.
        onFx(() -> field.setText("%"));
        click(lookup(stage, "#SearchButton"));
        waitFor("a literal % matches nothing", () -> results.getItems().isEmpty(), 2000);
        onFx(() -> field.setText("blue"));
        // The Search button runs the query at once, without the debounce, so a shorter wait is
        // enough.
        click(lookup(stage, "#SearchButton"));
        waitFor("searched at once", () -> results.getItems().size() == 1, 2000);

        // The single "blue" result is a track, so the first AudioResult cell holds its play
        // button.
        Node play = onFx(() -> {
            results.layout();
            for (Node cell : results.lookupAll(".list-cell")) {
                if (((ListCell<?>) cell).getItem() instanceof SearchResult.AudioResult) return cell.lookup("#playButton");
            }
            return null;
        });
        click(play);
        waitFor("plays from the results", () -> AudioPlayerService.getInstance().isPlaying()
                && "Blue Tune".equals(AudioPlayerService.getInstance().currentAudioNameProperty().get()), 3000);

        click(lookup(stage, "#ClearSearchButton"));
        assertTrue(results.getItems().isEmpty());
        click(lookup(stage, "#BackToPageButton"));
        assertNull(lookup(stage, "#searchField"));

        // Search also opens from the favourites page, and navigating to History closes it there
        // too.
        click(lookup(stage, "#FavoritesButton"));
        click(lookup(stage, "#SearchFavoritesButton"));
        assertTrue(lookup(stage, "#searchField") != null);
        click(lookup(stage, "#HistoryButton"));
        assertNull(lookup(stage, "#searchField"), "navigating closes the search");
    }
}
