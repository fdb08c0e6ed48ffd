package pelterio.soufone_proto.database;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * Converts between UTC and the JVM default zone. The zone is read once when the class loads, so
 * later changes to the default zone are not seen here.
 */
public class TimestampHelper {
    private static final Logger LOGGER = Logger.getLogger(TimestampHelper.class.getName());
    
    // System default timezone
    private static final ZoneId SYSTEM_ZONE = ZoneId.systemDefault();
    
    // Formatter for SQL timestamp strings
    private static final DateTimeFormatter SQL_FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Gets current timestamp in local time
     */
    public static Timestamp getCurrentLocalTimestamp() {
        return Timestamp.valueOf(LocalDateTime.now());
    }
    
    /**
     * Converts UTC timestamp to local time
     */
    public static Timestamp convertToLocal(Timestamp utcTimestamp) {
        // A null input gives a null result.
        if (utcTimestamp == null) return null;
        
        try {
            // Treat timestamp as UTC and convert to local
            Instant instant = utcTimestamp.toInstant();
            LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, SYSTEM_ZONE);
            return Timestamp.valueOf(localDateTime);
        } catch (Exception e) {
            // On any failure, the input comes back unchanged, so callers cannot tell whether a
            // conversion happened.
            LOGGER.warning("Failed to convert timestamp to local: " + e.getMessage());
            return utcTimestamp;
        }
    }
    
    /**
     * Converts local timestamp to UTC
     */
    public static Timestamp convertToUTC(Timestamp localTimestamp) {
        if (localTimestamp == null) return null;
        
        try {
            // Treat as local time and convert to UTC
            LocalDateTime localDateTime = localTimestamp.toLocalDateTime();
            Instant instant = localDateTime.atZone(SYSTEM_ZONE).toInstant();
            return Timestamp.from(instant);
        } catch (Exception e) {
            LOGGER.warning("Failed to convert timestamp to UTC: " + e.getMessage());
            return localTimestamp;
        }
    }
    
    /**
     * Gets current time as SQL string in local timezone
     */
    public static String getCurrentLocalTimestampAsSQL() {
        // The pattern keeps whole seconds only and uses a 24-hour clock. Fractional seconds are
        // dropped.
        return LocalDateTime.now().format(SQL_FORMATTER);
    }
    
    /**
     * Gets current time as SQL string in UTC
     */
    public static String getCurrentUTCTimestampAsSQL() {
        return LocalDateTime.now(ZoneOffset.UTC).format(SQL_FORMATTER);
    }
}
