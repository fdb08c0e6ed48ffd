package pelterio.soufone_proto.database.models;

/**
 * Represents a directory in the database that contains audio tracks.
 *
 * @param path       the directory path
 * @param trackCount the number of tracks under this path
 */
public record SourceDirectory(String path, int trackCount) {

    /**
     * Returns a human-readable display name extracted from the path:
     * the part after the last {@code /} or {@code \} separator, or the whole
     * path if it has no separator.
     */
    public String getDisplayName() {
        if (path == null || path.isEmpty()) return "";

        // Find the last directory separator (/ or \)
        int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

        // Both separator styles count, so "C:\music\rock" gives "rock"; a path ending in a
        // separator gives an empty name.
        return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
    }
}
