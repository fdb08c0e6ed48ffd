/*
 * Checks the directory scanner against folders of prepared test audio. It covers what one scan
 * stores (tracks, tags, split artist names, albums, shared cover images, duration, format,
 * bitrate), that a rescan adds nothing, how a new folder is classed against folders already
 * scanned, and that removing a source folder deletes its tracks and the artists no track uses any
 * more. The library is emptied before each test, and the service wraps the shared database
 * singleton.
 */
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

    /**
     * Sorted, so the assertions do not depend on the order in which links are stored.
     */
    private List<String> artistNames(ArtistAudioDAO dao, Audio audio) throws Exception {
        return dao.findArtistsByAudioId(audio.getId()).stream().map(Artist::getName).sorted().toList();
    }

    @Test
    void scanStoresEachFileOnceWithTagsAndSharedCovers() throws Exception {
        String folder = FxTestSupport.musicFolder().toString();
        List<Audio> added = service.scanAndAddAudioFilesWithProgress(folder, null);
        assertEquals(4, added.size());

        // toMap throws IllegalStateException on a duplicate key, so four entries also prove four
        // distinct titles.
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
        // A file without artist tags is linked to the default artist named unknown.
        assertEquals(List.of("unknown"), artistNames(artistAudio, untagged));

        assertEquals("Album One", first.getAlbum().getName());
        assertEquals(first.getAlbum().getId(), second.getAlbum().getId());
        assertEquals("Album Two", blue.getAlbum().getName());
        // Album id 1 is the default album, used when the album tag is missing.
        assertEquals(1, untagged.getAlbum().getId());

        assertNotNull(first.getCoverId());
        assertEquals(first.getCoverId(), second.getCoverId(), "same picture stored once");
        // The two Album One tracks share one cover row, which makes two cover rows for the four
        // files.
        assertEquals(2, db.getCoverImageDAO().findAll().size());
        assertEquals(2, first.getDuration());
        assertEquals("MP3", first.getFileFormat());
        assertNotNull(first.getBitrate());

        service.scanAndAddAudioFilesWithProgress(folder, null);
        assertEquals(4, db.getAudioDAO().getTotalCount(), "a rescan adds nothing");
        // Five artists after two scans means no duplicates were made; unknown, Alice, Bob and
        // Carol account for four of them.
        assertEquals(5, db.getArtistCount());
    }

    @Test
    void artistsAreSplitOnSeparatorsAndOnWordsWithSpacesAroundThem() throws Exception {
        // The split folder sits next to the music folder, not inside it.
        String folder = FxTestSupport.musicFolder().resolveSibling("split").toString();
        Audio duet = service.scanAndAddAudioFilesWithProgress(folder, null).getFirst();
        // The single file in that folder yields five artists, checked in sorted order.
        assertEquals(List.of("Andy", "Kim", "Lee", "Sandy", "Swift"), artistNames(db.getArtistAudioDAO(), duet));
    }

    @Test
    void conflictsAreFoundForTheSameFolderItsSubfoldersAndItsParents() throws Exception {
        java.nio.file.Path music = FxTestSupport.musicFolder();
        String rock = music.resolve("rock").toString();
        service.scanAndAddAudioFilesWithProgress(rock, null);

        // A folder already scanned is IS_EXACT, a folder below it IS_CHILD, and a folder above it
        // IS_PARENT, with the scanned folder listed as the conflict.
        assertEquals(DirectoryService.ConflictType.IS_EXACT, service.checkForConflicts(rock).type());
        assertEquals(DirectoryService.ConflictType.IS_CHILD,
                service.checkForConflicts(music.resolve("rock/live").toString()).type());
        DirectoryService.ConflictResult parent = service.checkForConflicts(music.toString());
        assertEquals(DirectoryService.ConflictType.IS_PARENT, parent.type());
        assertEquals(List.of(rock), parent.conflictingPaths());
        // rockabilly starts with rock as plain text, so the check must compare path segments and
        // not string prefixes.
        assertEquals(DirectoryService.ConflictType.NONE,
                service.checkForConflicts(music.resolve("rockabilly").toString()).type(), "a name prefix is no parent");
    }

    @Test
    void removingASourceFolderDeletesItsTracksAndOrphanedArtists() throws Exception {
        java.nio.file.Path music = FxTestSupport.musicFolder();
        service.scanAndAddAudioFilesWithProgress(music.resolve("rock").toString(), null);
        service.scanAndAddAudioFilesWithProgress(music.resolve("jazz").toString(), null);

        // Removing rock returns the ids of its two tracks, and the jazz tracks Blue Tune and
        // untagged remain.
        List<Integer> removed = service.removeAudioFilesBySourceDirectory(music.resolve("rock").toString());
        assertEquals(2, removed.size());
        assertEquals(List.of("Blue Tune", "untagged"), db.getAudioDAO().findAll(10, 0, false).stream()
                .map(Audio::getName).sorted().toList());
        assertEquals(List.of(music.resolve("jazz").toString()), service.getAllSourceDirectories());
        // The two remaining artists are the default unknown and one artist still linked to a jazz
        // track.
        assertEquals(2, db.getArtistCount(), "Alice, Bob and Carol go with their last track");
    }
}
