package pelterio.soufone_proto.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.Audio;

class DirectoryServiceTest {

    private DatabaseHelper db;
    private DirectoryService service;

    @BeforeEach
    void setUp() throws Exception {
        FxTestSupport.clearLibrary();
        db = DatabaseHelper.getInstance();
        service = new DirectoryService(db);
    }

    private List<String> artistNames(ArtistAudioDAO dao, Audio audio) throws Exception {
        return dao.findArtistsByAudioId(audio.getId()).stream().map(Artist::getName).sorted().toList();
    }

    @Test
    void scanStoresEachFileOnceWithTagsAndSharedCovers() throws Exception {
        String folder = FxTestSupport.musicFolder().toString();
        List<Audio> added = service.scanAndAddAudioFilesWithProgress(folder, null);
        assertEquals(4, added.size());

        Map<String, Audio> byName = db.getAudioDAO().findAll(10, 0, true).stream()
                .collect(Collectors.toMap(Audio::getName, a -> a));
        assertEquals(4, byName.size());
        Audio first = byName.get("First Song");
        Audio second = byName.get("Second Song");
        Audio blue = byName.get("Blue Tune");
        Audio untagged = byName.get("untagged");
        assertNotNull(untagged, "title falls back to the file name");

        ArtistAudioDAO artistAudio = db.getArtistAudioDAO();
        assertEquals(List.of("Alice", "Bob"), artistNames(artistAudio, first));
        assertEquals(List.of("Alice", "Carol"), artistNames(artistAudio, second));
        assertEquals(List.of("unknown"), artistNames(artistAudio, untagged));

        assertEquals("Album One", first.getAlbum().getName());
        assertEquals(first.getAlbum().getId(), second.getAlbum().getId());
        assertEquals("Album Two", blue.getAlbum().getName());
        assertEquals(1, untagged.getAlbum().getId());

        assertNotNull(first.getCoverId());
        assertEquals(first.getCoverId(), second.getCoverId(), "same picture stored once");
        assertEquals(2, db.getCoverImageDAO().findAll().size());
        assertEquals(2, first.getDuration());
        assertEquals("MP3", first.getFileFormat());
        assertNotNull(first.getBitrate());

        service.scanAndAddAudioFilesWithProgress(folder, null);
        assertEquals(4, db.getAudioDAO().getTotalCount(), "a rescan adds nothing");
        assertEquals(5, db.getArtistCount());
    }
}
