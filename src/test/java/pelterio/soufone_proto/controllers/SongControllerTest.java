/*
 * Checks the All Songs and Favourites pages against the fixture library, which setUp shows fresh
 * for each test. The first test checks newest-first order, a row's artists, title, duration and
 * cover image, and that Play All queues the whole list in order from index 0. The second test
 * hearts tracks from rows and from the media bar, and checks that the favourites list and its Play
 * All count follow every change.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.rowNode;
import static pelterio.soufone_proto.FxTestSupport.text;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.QueueService;

class SongControllerTest {

    private final AudioPlayerService player = AudioPlayerService.getInstance();
    private Stage stage;
    private ListView<Audio> songs;

    @BeforeEach
    void setUp() throws Exception {
        stage = FxTestSupport.startApp();
        songs = FxTestSupport.showLibrary(stage);
    }

    /**
     * Lists are mapped to ids so that two lists compare by track identity alone.
     */
    private List<Integer> ids(List<Audio> audios) {
        return audios.stream().map(Audio::getId).toList();
    }

    @Test
    void allSongsListsTracksNewestFirstAndPlayAllPlaysFromTheFirst() throws Exception {
        List<Audio> items = songs.getItems();
        // Each neighbouring pair must have non-increasing timeAdded; equal times are allowed.
        for (int i = 1; i < items.size(); i++) {
            assertEquals(true, items.get(i - 1).getTimeAdded() >= items.get(i).getTimeAdded(), "newest first");
        }
        assertEquals("Alice, Bob", text(rowNode(songs, "First Song", "#artistFlow")));
        assertEquals("First Song", text(rowNode(songs, "First Song", "#titleFlow")));
        // The fixture track lasts two seconds and is shown in mm:ss form.
        assertEquals("00:02", ((Label) rowNode(songs, "First Song", "#durationLabel")).getText());
        assertNotNull(((ImageView) rowNode(songs, "First Song", "#coverImage")).getImage());
        // The label may not exist yet, so the wait checks its type before reading its text.
        waitFor("count shown", () -> lookup(stage, "#playAllCountLabel") instanceof Label count && "Play All (4)".equals(count.getText()), 2000);

        click(lookup(stage, "#PlayAllSongsButton"));
        waitFor("first track plays", () -> player.isPlaying()
                && items.getFirst().getName().equals(player.currentAudioNameProperty().get()), 3000);
        // The queue holds the same ids in the same order as the list, starting at index 0.
        assertEquals(ids(items), ids(QueueService.getInstance().getQueue()));
        assertEquals(0, QueueService.getInstance().getCurrentIndex());
    }

    @Test
    void favouritesPageFollowsHeartsAnywhereAndPlaysAll() throws Exception {
        click(rowNode(songs, "Blue Tune", "#favoriteButton"));
        click(rowNode(songs, "First Song", "#favoriteButton"));
        click(lookup(stage, "#FavoritesButton"));
        ListView<Audio> favourites = lookup(stage, "#favoriteSongsListContainer");
        waitFor("two favourites", () -> favourites.getItems().size() == 2, 3000);
        // The expected order comes from the newest-first All Songs list, filtered to the two
        // hearted tracks.
        List<String> expectedOrder = songs.getItems().stream().map(Audio::getName)
                .filter(n -> n.equals("Blue Tune") || n.equals("First Song")).toList();
        assertEquals(expectedOrder, favourites.getItems().stream().map(Audio::getName).toList(), "newest first");
        waitFor("count shown", () -> lookup(stage, "#playAllFavoritesCountLabel") instanceof Label count && "Play All (2)".equals(count.getText()), 2000);

        // First Song is played so that the media bar's heart refers to it.
        FxTestSupport.playRow(favourites, "First Song");
        // The media bar heart removes the playing track from favourites. Blue Tune is then removed
        // from its own row.
        click(lookup(stage, ".media-bar").lookup("#bottomFavoriteButton"));
        waitFor("unfavourited in the media bar removes the row", () -> favourites.getItems().size() == 1, 2000);
        assertEquals("Play All (1)", ((Label) lookup(stage, "#playAllFavoritesCountLabel")).getText());
        click(rowNode(favourites, "Blue Tune", "#favoriteButton"));
        waitFor("unfavourited on the row removes it", () -> favourites.getItems().isEmpty(), 2000);
        // First Song is still current, so the media bar heart adds it back.
        click(lookup(stage, ".media-bar").lookup("#bottomFavoriteButton"));
        waitFor("favourited in the media bar adds the row", () -> favourites.getItems().size() == 1, 2000);

        // Play All queues only the one remaining favourite.
        click(lookup(stage, "#PlayAllFavoritesButton"));
        assertEquals(List.of("First Song"),
                QueueService.getInstance().getQueue().stream().map(Audio::getName).toList());
    }
}
