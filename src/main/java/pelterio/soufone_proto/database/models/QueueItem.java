package pelterio.soufone_proto.database.models;

/**
 * One stored queue entry: an audio track at a position in the queue.
 *
 * @param id       row id
 * @param audioId  the queued track
 * @param position zero-based place in the queue
 */
public record QueueItem(int id, int audioId, int position) {
}
