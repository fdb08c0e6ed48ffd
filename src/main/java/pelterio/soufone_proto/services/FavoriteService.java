/*
 * Holds one shared list of favorite-change listeners and calls each one with an audio ID and its
 * new favorite flag when notifyFavoriteChanged runs. The copy-on-write list iterates a snapshot,
 * so listeners can be added or removed even during a notification.
 */
package pelterio.soufone_proto.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class FavoriteService {
    private static final FavoriteService instance = new FavoriteService();
    private final List<BiConsumer<Integer, Boolean>> listeners = new CopyOnWriteArrayList<>();

    private FavoriteService() {}

    public static FavoriteService getInstance() {
        return instance;
    }

    public void addListener(BiConsumer<Integer, Boolean> listener) {
        listeners.add(listener);
    }

    public void removeListener(BiConsumer<Integer, Boolean> listener) {
        listeners.remove(listener);
    }

    public void notifyFavoriteChanged(Integer audioId, boolean isFavorite) {
        for(BiConsumer<Integer, Boolean> l : listeners)
            l.accept(audioId, isFavorite);
    }
}
