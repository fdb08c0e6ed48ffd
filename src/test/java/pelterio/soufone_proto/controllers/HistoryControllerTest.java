/*
 * Checks that the history page lists played tracks newest first, and that it reorders live when a
 * track is replayed. It also checks that Play All queues the history in its shown order, starting
 * from the top.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.QueueService;

class HistoryControllerTest {

    @Test
    void historyListsPlayedTracksMostRecentFirstLiveAndPlaysAll() throws Exception {
        Stage stage = FxTestSupport.startApp();
        ListView<Audio> songs = FxTestSupport.showLibrary(stage);
        FxTestSupport.playRow(songs, "Blue Tune");
        FxTestSupport.playRow(songs, "First Song");

        click(lookup(stage, "#HistoryButton"));
        ListView<Audio> history = lookup(stage, "#songsListContainer");
        waitFor("two played tracks", () -> history.getItems().size() == 2, 3000);
        // Blue Tune was played before First Song, so the later play, First Song, comes first.
        assertEquals(List.of("First Song", "Blue Tune"), history.getItems().stream().map(Audio::getName).toList());

        FxTestSupport.playRow(history, "Blue Tune");
        // Replaying Blue Tune moves it to the top without adding a second entry, so the size stays
        // 2.
        waitFor("replayed track moves to the top", () -> history.getItems().size() == 2
                && "Blue Tune".equals(history.getItems().getFirst().getName()), 3000);
        assertEquals("Play All (2)", ((Label) lookup(stage, "#playAllCountLabel")).getText());

        // Playback is paused first so that the isPlaying wait below can only pass because Play All
        // started it again.
        click(lookup(stage, ".media-bar").lookup("#bottomPlayPauseButton"));
        click(lookup(stage, "#PlayAllButton"));
        waitFor("plays from the first", () -> AudioPlayerService.getInstance().isPlaying(), 3000);
        // After the replay Blue Tune heads the history, so Play All makes it current and queues
        // both entries.
        assertEquals("Blue Tune", QueueService.getInstance().getCurrentAudio().getName());
        assertEquals(2, QueueService.getInstance().getQueue().size());
    }
}
