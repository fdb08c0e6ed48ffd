/*
 * Drives the library's artist, album and folder tabs in the running app. For each tab it checks
 * the group count and one group's track count, then expands a group into its track list and plays
 * from it. groupRow finds a row by the text of its #nameFlow and returns one node inside it, so
 * the test can read a named group's count or click its expand button. The folder part clears the
 * library database and refills it from two scanned folders, so the tab shows exactly those
 * folders.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.text;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.DirectoryService;

class GroupTrackListControllerTest {

    /** The node, by selector, in the group row whose name shows the given text. */
    private Node groupRow(ListView<?> list, String name, String selector) throws Exception {
        // A one-element array lets the lambda record the match, because a lambda can only capture
        // effectively final locals.
        Node[] found = new Node[1];
        waitFor("a row named " + name, () -> {
            // Laying out first makes the list build cells for its current items before lookupAll
            // walks them.
            list.layout();
            for (Node cell : list.lookupAll(".list-cell")) {
                Node nameFlow = cell.lookup("#nameFlow");
                // Cells with a null item are empty cells and are skipped. If several rows match,
                // the last one wins.
                if (((ListCell<?>) cell).getItem() != null && name.equals(text(nameFlow))) found[0] = cell.lookup(selector);
            }
            // The wait ends only once the selector resolves inside a matching row, so a row
            // without that node counts as not found.
            return found[0] != null;
        }, 3000);
        return found[0];
    }

    @Test
    void artistAlbumAndFolderTabsListGroupsAndOpenPlayableTrackLists() throws Exception {
        Stage stage = FxTestSupport.startApp();
        FxTestSupport.showLibrary(stage);

        click(lookup(stage, "#SubArtistsButton"));
        ListView<?> artists = lookup(stage, "#artistsListView");
        waitFor("artists listed", () -> artists.getItems().size() == 5, 3000);
        assertEquals("5 artists", ((Label) lookup(stage, "#artistCountLabel")).getText());
        assertEquals("(2) tracks", ((Label) groupRow(artists, "Alice", "#trackCountLabel")).getText());

        click(groupRow(artists, "Alice", "#expandButton"));
        ListView<Audio> tracks = lookup(stage, "#groupTrackListContainer");
        waitFor("Alice's tracks", () -> tracks.getItems().size() == 2, 3000);
        assertEquals("Alice", text(lookup(stage, "#headerTextFlow")));
        // The artist flow joins every credited artist with ", ", so First Song shows Bob too even
        // though it was opened from Alice's group.
        assertEquals("Alice, Bob", text(FxTestSupport.rowNode(tracks, "First Song", "#artistFlow")));
        assertEquals("Play All (2)", ((Label) lookup(stage, "#playAllTracksCountLabel")).getText());
        click(lookup(stage, "#playAllGroupTracksButton"));
        // Play All must start at the first track in the group's list order, not just start any
        // track.
        waitFor("group plays from its first track", () -> AudioPlayerService.getInstance().isPlaying()
                && tracks.getItems().getFirst().getName()
                .equals(AudioPlayerService.getInstance().currentAudioNameProperty().get()), 3000);
        FxTestSupport.playRow(tracks, tracks.getItems().get(1).getName());
        click(lookup(stage, "#backButton"));
        // Going back removes the track list from the scene, so the lookup finds nothing.
        assertNull(lookup(stage, "#groupTrackListContainer"));

        click(lookup(stage, "#SubAlbumsButton"));
        ListView<?> albums = lookup(stage, "#albumsListView");
        waitFor("albums listed", () -> albums.getItems().size() == 3, 3000);
        assertEquals("3 albums", ((Label) lookup(stage, "#albumsCountLabel")).getText());
        assertEquals("(2) tracks", ((Label) groupRow(albums, "Album One", "#trackCountLabel")).getText());

        // Only the rock and jazz subfolders are scanned, with no progress callback, which gives
        // the two source folders asserted below.
        FxTestSupport.clearLibrary();
        DirectoryService directories = new DirectoryService(DatabaseHelper.getInstance());
        for (String folder : List.of("rock", "jazz")) {
            directories.scanAndAddAudioFilesWithProgress(FxTestSupport.musicFolder().resolve(folder).toString(), null);
        }
        click(lookup(stage, "#AllSongsButton"));
        click(lookup(stage, "#SubMapsButton"));
        ListView<?> folders = lookup(stage, "#mapsListView");
        waitFor("folders listed", () -> folders.getItems().size() == 2, 3000);
        assertEquals("2 source folders", ((Label) lookup(stage, "#mapsCountLabel")).getText());
        click(groupRow(folders, "jazz", "#expandButton"));
        waitFor("jazz tracks", () -> ((ListView<?>) lookup(stage, "#groupTrackListContainer")).getItems().size() == 2, 3000);
        click(lookup(stage, "#FavoritesButton"));
        // Navigating to another page also closes an open group track list.
        assertNull(lookup(stage, "#groupTrackListContainer"), "navigating closes the track list");
    }
}
