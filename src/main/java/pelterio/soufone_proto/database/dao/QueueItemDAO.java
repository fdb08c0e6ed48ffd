package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import pelterio.soufone_proto.database.models.QueueItem;

    /**
     * Queue rows sit at contiguous 0-based positions. Every insert and removal shifts its
     * neighbours so that no gap or duplicate position is left.
     */
    public class QueueItemDAO extends BaseDAO {

        public QueueItemDAO(Connection connection) {
            super(connection);
        }

        /* ────────────────────────────────────────────────────────────────
           Basic queries
           ──────────────────────────────────────────────────────────────── */

        public int getSize() throws SQLException {
            String sql = "SELECT COUNT(*) FROM queue_item";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0; // should never happen, but safe fallback
            }
        }

        /**
         * -1 marks an empty queue, which lets addToBottom start at 0.
         */
        public int getMaxPosition() throws SQLException {
            String sql = "SELECT MAX(position) FROM queue_item";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    int max = rs.getInt(1);
                    // MAX() yields NULL on an empty queue → next insert will be at position 0
                    return rs.wasNull() ? -1 : max;
                }
                return -1;
            }
        }

        public List<QueueItem> getQueue() throws SQLException {
            String sql = "SELECT id, id_audio, position FROM queue_item ORDER BY position";
            List<QueueItem> items = new ArrayList<>();
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    items.add(map(rs));
                }
            }
            return items;
        }

        public List<Integer> getAudioIds() throws SQLException {
            List<Integer> ids = new ArrayList<>();
            String sql = "SELECT id_audio FROM queue_item ORDER BY position";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    ids.add(rs.getInt("id_audio"));
                }
            }
            return ids;
        }

        /**
         * Removes every row; no shift is needed because nothing remains.
         */
        public void clear() throws SQLException {
            String sql = "DELETE FROM queue_item";
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate(sql);
            }
        }

        /* ────────────────────────────────────────────────────────────────
           Core insertion - used by the insertion methods
           ──────────────────────────────────────────────────────────────── */

        /**
         * Inserts a batch of songs at a **specific position**, shifting existing items as needed.
         * All public insertion methods delegate here.
         *
         * @param audioIds list of audio IDs to insert (order preserved)
         * @param position starting position (0-based)
         */
        public void addItemsAtPosition(List<Integer> audioIds, int position) throws SQLException {
            // Null or empty input returns before auto-commit is touched.
            if (audioIds == null || audioIds.isEmpty()) {
                return;
            }

            // Joins a caller's transaction instead of committing on its own
            boolean ownTransaction = connection.getAutoCommit();
            // Auto-commit is switched off even when a caller has already switched it off. Only the
            // owner commits, rolls back and restores auto-commit.
            connection.setAutoCommit(false);
            try {
                // Step 1: shift existing items (if any) at or after target position
                shiftPositions(position, audioIds.size());

                // Step 2: insert new items in batch
                String insertSql = "INSERT INTO queue_item (id_audio, position) VALUES (?, ?)";
                try (PreparedStatement ps = connection.prepareStatement(insertSql)) {
                    for (int i = 0; i < audioIds.size(); i++) {
                        ps.setInt(1, audioIds.get(i));
                        // A position past the end shifts nothing and leaves a gap: with positions
                        // 0..2, inserting at 5 puts the items at 5 and 6. Each id is unboxed, so a
                        // null entry throws.
                        ps.setInt(2, position + i);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                if (ownTransaction) connection.commit();
            } catch (SQLException e) {
                if (ownTransaction) connection.rollback();
                throw e;
            } finally {
                if (ownTransaction) connection.setAutoCommit(true);
            }
        }

        /* ────────────────────────────────────────────────────────────────
           Public insertion methods (call addItemsAtPosition internally)
           ──────────────────────────────────────────────────────────────── */

        /**
         * Adds songs to the **bottom** of the queue (after current tail).
         */
        public void addToBottom(List<Integer> audioIds) throws SQLException {
            int currentMax = getMaxPosition();
            // MAX(position)+1 equals the size only while positions stay contiguous.
            int startPos = (currentMax == -1) ? 0 : currentMax + 1;
            addItemsAtPosition(audioIds, startPos);
        }

        /**
         * Adds songs to play **next** — inserts right after the current playing index.
         * If queue is empty or currentIndex is invalid, adds to bottom instead.
         *
         * @param currentIndex index of currently playing track (0-based, or -1 if none)
         * @param audioIds songs to insert next
         */
        public void addNext(List<Integer> audioIds, int currentIndex) throws SQLException {
            if (audioIds == null || audioIds.isEmpty()) {
                return;
            }

            int size = getSize();
            int insertPosition;

            // Example: with size 4 and current index 1, the new items go in from position 2 and
            // the old items at 2 and 3 move down.
            if (currentIndex >= 0 && currentIndex < size) {
                // Normal case: insert immediately after current song
                insertPosition = currentIndex + 1;
            } else {
                // No current song or empty queue → add to bottom
                insertPosition = size;
            }

            addItemsAtPosition(audioIds, insertPosition);
        }

        /* ────────────────────────────────────────────────────────────────
           Removal & modification helpers
           ──────────────────────────────────────────────────────────────── */

        /**
         * Removes an item at a specific position and shifts subsequent items up.
         */
        public void removeItemAtPosition(int position) throws SQLException {
            // Joins a caller's transaction instead of committing on its own
            boolean ownTransaction = connection.getAutoCommit();
            connection.setAutoCommit(false);
            // Example: removing position 2 from 0..4 moves 3 and 4 to 2 and 3.
            try {
                // Delete the item
                String deleteSql = "DELETE FROM queue_item WHERE position = ?";
                try (PreparedStatement ps = connection.prepareStatement(deleteSql)) {
                    ps.setInt(1, position);
                    int deleted = ps.executeUpdate();
                    // Returning here skips the shift, so positions are unchanged when nothing sat
                    // at that position.
                    if (deleted == 0) return; // nothing to remove
                }

                // Shift subsequent items up by 1
                shiftPositions(position + 1, -1);

                if (ownTransaction) connection.commit();
            } catch (SQLException e) {
                if (ownTransaction) connection.rollback();
                throw e;
            } finally {
                if (ownTransaction) connection.setAutoCommit(true);
            }
        }

        /**
         * Moves an item from one position to another (drag-and-drop reordering).
         */
        public void moveItem(int fromPosition, int toPosition) throws SQLException {
            if (fromPosition == toPosition) return;

            // The nested remove and insert see auto-commit off and do not commit, so the move
            // commits or rolls back as one unit. Like removeItemAtPosition, it joins a caller's
            // transaction instead of committing on its own.
            boolean ownTransaction = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Get the audioId at fromPosition
                Integer audioId = null;
                String selectSql = "SELECT id_audio FROM queue_item WHERE position = ?";
                try (PreparedStatement ps = connection.prepareStatement(selectSql)) {
                    ps.setInt(1, fromPosition);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            audioId = rs.getInt(1);
                        } else {
                            return; // no item at fromPosition
                        }
                    }
                }

                // Remove from old position
                removeItemAtPosition(fromPosition);

                // Insert back at new position
                int adjustedTo = (toPosition > fromPosition) ? toPosition - 1 : toPosition;
                // toPosition names the slot the item lands before, counted before removal. Moving
                // down, the removal has already pulled that slot up by one. Example: A,B,C,D
                // moving 0 to 3 becomes B,C,D after removal, then insertion at 2 gives B,C,A,D.
                addItemsAtPosition(List.of(audioId), adjustedTo);

                if (ownTransaction) connection.commit();
            } catch (SQLException e) {
                if (ownTransaction) connection.rollback();
                throw e;
            } finally {
                if (ownTransaction) connection.setAutoCommit(true);
            }
        }

        /* ────────────────────────────────────────────────────────────────
           Internal helpers
           ──────────────────────────────────────────────────────────────── */

        private void shiftPositions(int startPos, int delta) throws SQLException {
            // delta is negative for removals; zero skips the query.
            if (delta == 0) return;

            String updateSql = "UPDATE queue_item " +
                    "SET position = position + ? " +
                    "WHERE position >= ?";
            // Every row at or after startPos moves by delta in one UPDATE.
            try (PreparedStatement ps = connection.prepareStatement(updateSql)) {
                ps.setInt(1, delta);
                ps.setInt(2, startPos);
                ps.executeUpdate();
            }
        }

        private QueueItem map(ResultSet rs) throws SQLException {
            return new QueueItem(
                    rs.getInt("id"),
                    rs.getInt("id_audio"),
                    rs.getInt("position")
            );
        }
    }
