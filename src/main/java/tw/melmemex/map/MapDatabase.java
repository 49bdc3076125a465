package tw.melmemex.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.utils.PerfectUtils;

/**
 * Static helpers over SQLite files under baseDirectory, with one file per access key. Each query
 * opens and closes its own connection.
 */
public class MapDatabase {

	/**
	 * Must be set before any open call. Otherwise openDatabase throws inside its catch, and every
	 * lookup sees a null connection.
	 */
	private static File baseDirectory;

	public static void setBaseDirectory(File basePath) {
		baseDirectory = basePath;
	}
	
	public static File getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Gets current project version.
	 * @param context App context
	 * @return Project version; -2 if no version is found, the database file does not exist or an
	 * error occurred.
	 */
	public static float getProjectVersion(Context context) {
		try {
			// -2 covers a missing database, no rows, and an unparseable or null ver (parseFloat
			// throws on null).
			List<Map<String, String>> rows = queryRootDatabase(context, N_String.getProjectVer());
			if (rows != null && rows.size() > 0) {
				Map<String, String> row = rows.get(0);
				return Float.parseFloat(row.get("ver"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -2f;
	}

	/**
	 * Gets the data version of a map in the current project.
	 * @param context App context
	 * @param mapId Map ID
	 * @return Map data version; -1 if the version cannot be read.
	 */
	public static float getMapVersion(Context context, String mapId) {
		try {
			// Runs the project version query against the map's own database. A missing database
			// gives null rows; the exception lands in the catch and returns -1.
			return Float.parseFloat(queryDatabase(context, mapId, N_String.getProjectVer()).get(0).get("ver"));
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Opens a database connection with either a building or the root database.
	 * @param context App context
	 * @param containerId Container ID; if it is {@code null} or empty, root database will be opened
	 * @return Database connection if database file exists; otherwise {@code null}
	 */
	public static SQLiteDatabase openDatabase(Context context, String containerId) {
		try {
			// The path combines baseDirectory, the access key and, for buildings, containerId, so
			// different keys never share a file.
			String accessKey = PerfectMap.getInstance().getAccessKey();
			File file;
			if (PerfectUtils.isEmptyString(containerId)) {
				file = new File(String.format(N_String.getRootSQL(), baseDirectory.getAbsolutePath(),
						accessKey));
			}
			else {
				file = new File(String.format(N_String.getMapSQL(), baseDirectory.getAbsolutePath(),
						accessKey, containerId));
			}
			// Checked first so openOrCreateDatabase never creates an empty file; a missing file
			// returns null.
			if (file.exists()) {
				return SQLiteDatabase.openOrCreateDatabase(file, null);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a connection to the root database.
	 * @param context App context
	 * @return Connection to the root database if the database file exists; otherwise {@code null}
	 */
	public static SQLiteDatabase openRootDatabase(Context context) {
		return openDatabase(context, null);
	}

	/**
	 * Allows a query to be executed on a database.
	 * @param database Database to use for the query
	 * @param query SQL statement to be executed
	 * @return {@code null} if {@code query} is empty; otherwise the list of rows returned by the
	 * database, which may be empty
	 * @throws Exception Exception thrown by SQLiteDatabase or any error occurred in this method
	 */
	public static List<Map<String, String>> queryRows(SQLiteDatabase database, String query) throws Exception {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		Cursor cursor = null;
		try {
			// An empty query returns null, not an empty list.
			if (PerfectUtils.isEmptyString(query)) {
				return null;
			}
			cursor = database.rawQuery(query, null);
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String columnName = cursor.getColumnName(i);
					// Every column is read with getString. If the result repeats a column name,
					// the later value overwrites the earlier one in the map.
					String columnValue = cursor.getString(i);
					row.put(columnName, columnValue);
				}
				rows.add(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown wrapped; the finally block still closes the cursor.
			throw new Exception(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return rows;
	}

	/**
	 * Gets the file of a building.
	 * @param context App context
	 * @param containerId Container ID
	 * @return File of the building, or {@code null} if it cannot be found
	 */
	public static String getBuildingFile(Context context, String containerId) {
		try {
			List<Map<String, String>> rows = queryRootDatabase(context, String.format(N_String.getBuildingURLById(),
					containerId));
			String url = null;
			// If the root database is missing, rows is null. The resulting exception is caught and
			// null is returned.
			if (rows.size() > 0) {
				Map<String, String> row = rows.get(0);
				url = row.get("vchBuildingFile");
			}
			rows.clear();
			return url;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Queries the root database using a query statement.
	 * @param context App context
	 * @param query SQL statement to be executed
	 * @return List of rows returned by the root database; {@code null} if the database does not
	 * exist or {@code query} is empty
	 * @throws Exception Exception thrown by SQLiteDatabase or any error occurred in this method
	 */
	public static List<Map<String, String>> queryRootDatabase(Context context, String query)
			throws Exception {
		return queryDatabase(context, null, query);
	}

	/**
	 * Queries a building database using a query statement.
	 * @param context App context
	 * @param containerId Container ID of the building; if this parameter is {@code null} or empty, the root database will be queried
	 * @param query SQL statement to be executed
	 * @return List of rows returned by the database; {@code null} if the database does not exist
	 * or {@code query} is empty
	 * @throws Exception Exception thrown by SQLiteDatabase or any error occurred in this method
	 */
	public static List<Map<String, String>> queryDatabase(Context context, String containerId,
														  String query) throws Exception {

		SQLiteDatabase database;
		if (PerfectUtils.isEmptyString(containerId)) {
			database = openRootDatabase(context);
		}
		else {
			database = openDatabase(context, containerId);
		}

		List<Map<String, String>> rows = null;
		if (database != null) {
			try {
				rows = queryRows(database, query);
			} finally {
				database.close();
			}
		}
		return rows;
	}

}
