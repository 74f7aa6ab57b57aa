/*
 * Static JDBC helpers: optionalString turns a null or blank column into an empty Optional, and
 * setNullableString binds a null String as an SQL NULL typed VARCHAR instead of calling setString.
 */
package com.cydatix.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public final class DatabaseUtils {
    /**
     * The private constructor prevents instances of this static holder.
     */
    private DatabaseUtils() {
    }

    public static Optional<String> optionalString(ResultSet resultSet, String column) throws SQLException {
        String value = resultSet.getString(column);
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    public static void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.VARCHAR);
            return;
        }
        statement.setString(index, value);
    }
}
