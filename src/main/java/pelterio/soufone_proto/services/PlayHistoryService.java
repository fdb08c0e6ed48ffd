/*
 * Single shared instance that passes each played audio id to the listeners registered at that
 * moment, calling them in turn on the caller's thread.
 */
package pelterio.soufone_proto.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PlayHistoryService {
    private static final PlayHistoryService INSTANCE = new PlayHistoryService();
    public static PlayHistoryService getInstance() { return INSTANCE; }
    private PlayHistoryService() {}

    /**
     * Copy-on-write, so a listener may add or remove listeners during notifyPlayed; that running
     * loop still walks the old snapshot.
     */
    private final List<Consumer<Integer>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<Integer> listener) { listeners.add(listener); }
    public void removeListener(Consumer<Integer> listener) { listeners.remove(listener); }

    public void notifyPlayed(int audioId) {
        for (Consumer<Integer> l : listeners) {
            l.accept(audioId);
        }
    }
}
