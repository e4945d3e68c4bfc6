/*
 * Looks up the place row of one calendar booking with a single parameterised JDBC query and wraps
 * the columns in a CalendarData. The connection comes from DataAccess and is released in finally
 * whatever the outcome, so a caller only ever receives a value or null.
 */
package as.asac.calendar.data.service;

import as.asac.calendar.data.model.CalendarData;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the place data of bookings from the Asac_CalendarData table (META-INF/sql/tables.sql).
 */
public class CalendarDataLocalServiceUtil {

	/**
	 * Returns null when the booking has no row or the table cannot be read; the error is logged.
	 */
	public static CalendarData getByCalendarBookingId(long calendarBookingId) {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			connection = DataAccess.getConnection();

			preparedStatement = connection.prepareStatement(_SQL_SELECT);

			preparedStatement.setLong(1, calendarBookingId);

			resultSet = preparedStatement.executeQuery();

			// Only the first matching row is read; any further rows for the same booking id are
			// ignored.
			if (resultSet.next()) {
				return new CalendarData(
					resultSet.getLong("groupId"),
					resultSet.getString("addressName"),
					resultSet.getString("address"),
					resultSet.getDouble("latitude"),
					resultSet.getDouble("longitude"),
					resultSet.getString("imageUuid"));
			}
		}
		catch (SQLException sqlException) {
			_log.error(sqlException);
		}
		finally {
			// This also runs on the early return inside the try, and only after the CalendarData
			// has been built from the still-open result set.
			DataAccess.cleanUp(connection, preparedStatement, resultSet);
		}

		return null;
	}

	private static final String _SQL_SELECT =
		"select groupId, addressName, address, latitude, longitude, " +
			"imageUuid from Asac_CalendarData where calendarBookingId = ?";

	private static final Log _log = LogFactoryUtil.getLog(
		CalendarDataLocalServiceUtil.class);

}
