/*
 * Exercises the LIKE-style name searches of the artist, album and audio DAOs, and the favourites
 * paging of the audio DAO, on a library that is emptied before each test. Patterns are passed
 * already wrapped in % and with wildcards escaped by a backslash, so the tests pin down which
 * escapes the DAOs honour. The audio tests fill the library by scanning the shared test music
 * folder.
 */
package pelterio.soufone_proto.database.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.DirectoryService;

class LibrarySearchDAOTest {

    private DatabaseHelper db;

    @BeforeEach
    void setUp() throws Exception {
        FxTestSupport.clearLibrary();
        db = DatabaseHelper.getInstance();
    }

    /**
     * Maps a mixed result list to names; any row that is not an Artist is cast to Album, so other
     * row types throw ClassCastException.
     */
    private static List<String> names(List<?> rows) {
        return rows.stream().map(r -> r instanceof Artist a ? a.getName() : ((Album) r).getName()).toList();
    }

    @Test
    void artistAndAlbumSearchTreatEscapedWildcardsLiterally() throws Exception {
        ArtistDAO artists = db.getArtistDAO();
        AlbumDAO albums = db.getAlbumDAO();
        // Each name becomes both an artist and an album; 500 Off and AxB are the rows that an
        // unescaped % or _ would also match.
        for (String name : List.of("50% Off", "500 Off", "A_B", "AxB")) {
            Artist artist = new Artist();
            artist.setName(name);
            artists.insert(artist);
            albums.findOrInsert(name);
        }
        assertEquals(List.of("50% Off"), names(artists.searchByName("%50\\%%", 10)));
        assertEquals(List.of("A_B"), names(artists.searchByName("%a\\_b%", 10)));
        // Without the backslash, _ matches any single character, so AxB is found as well; a
        // lower-case pattern still finds A_B, so matching ignores case.
        assertEquals(List.of("A_B", "AxB"), names(artists.searchByName("%a_b%", 10)));
        assertEquals(List.of("50% Off"), names(albums.searchByName("%50\\%%", 10)));
        assertEquals(List.of("A_B"), names(albums.searchByName("%a\\_b%", 10)));
        assertEquals(1, artists.searchByName("%off%", 1).size(), "the limit applies");
        // Both spellings must resolve to the same id, so the lookup folds case.
        assertEquals(artists.findIdByNameIgnoreCase("AXB"), artists.findIdByNameIgnoreCase("axb"));
    }

    @Test
    void audioSearchAndFavouritePagesFollowTheirOrder() throws Exception {
        new DirectoryService(db).scanAndAddAudioFilesWithProgress(FxTestSupport.musicFolder().toString(), null);
        AudioDAO audios = db.getAudioDAO();

        assertEquals(List.of("First Song", "Second Song"),
                audios.searchByName("%song%", 10).stream().map(Audio::getName).toList());
        // search takes a bare term plus limit and offset; two tracks match rock, and with limit 1
        // and offset 1 only the second of them comes back.
        assertEquals(2, audios.search("rock", 10, 0, false).size(), "search also matches the path");
        assertEquals(1, audios.search("rock", 1, 1, false).size());

        List<Audio> all = audios.findAll(10, 0, false);
        for (Audio a : all) {
            // Every track except Second Song is made a favourite, which leaves the three
            // favourites asserted below.
            if (!a.getName().equals("Second Song")) audios.toggleFavorite(a.getId());
        }
        assertEquals(3, audios.getTotalFavoritesCount());
        List<Audio> page1 = audios.findFavorites(2, 0, true);
        List<Audio> page2 = audios.findFavorites(2, 2, true);
        assertEquals(2, page1.size());
        assertEquals(1, page2.size());
        // The expected order is the findAll order with Second Song filtered out, so pages of 2 and
        // 1 joined together must match it item by item.
        List<Integer> expected = all.stream().filter(a -> !a.getName().equals("Second Song")).map(Audio::getId).toList();
        assertEquals(expected, java.util.stream.Stream.concat(page1.stream(), page2.stream()).map(Audio::getId).toList(),
                "favourites page newest first like the library");
    }
}
