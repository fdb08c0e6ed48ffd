package pelterio.soufone_proto.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the DAOs: holds the shared connection and runs parameterised inserts.
 */
public abstract class BaseDAO {
    protected final Connection connection;

    protected BaseDAO(Connection connection) {
        this.connection = connection;
    }

    /**
     * Runs an insert with the given parameters in order. Returns the generated key, or null when
     * no row was written (for example an ignored {@code INSERT OR IGNORE}).
     */
    protected Integer executeInsert(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            if (stmt.executeUpdate() == 0) return null;
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : null;
            }
        }
    }
}
