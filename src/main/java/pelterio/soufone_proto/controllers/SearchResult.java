package pelterio.soufone_proto.controllers;

import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.Audio;

/**
 * Typed result from a search query. Sealed so the switch in
 * {@link SearchListCell} is exhaustive and the compiler enforces coverage.
 */
public sealed interface SearchResult
        permits SearchResult.AudioResult,
                SearchResult.ArtistResult,
                SearchResult.AlbumResult {

    /**
     * Every variant carries its query so the cell can highlight the matched text.
     */
    String query();

    record AudioResult(Audio audio, String query) implements SearchResult {}
    /**
     * trackCount is 0 when the count lookup failed.
     */
    record ArtistResult(Artist artist, int trackCount, String query) implements SearchResult {}
    record AlbumResult(Album album, int trackCount, String query) implements SearchResult {}
}
