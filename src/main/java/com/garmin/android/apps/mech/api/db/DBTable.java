package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garmin.android.apps.mech.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Generic database table handler.
 * 
 * <p>Subclasses must implement the following abstract methods:</p>
 * <ul>
 *   <li>{@link #getCreateTableSql(Context)}: Return SQL statement(s) to create the table.</li>
 *   <li>{@link #getUpgradeTableSql(Context, int, int)}: Return SQL statement(s) to update the table schema.</li>
 *   <li>{@link #idOf(Object)}: Return the ID of an object.</li>
 *   <li>{@link #newItem()}: Construct an object of the item type.</li>
 *   <li>{@link #onPostInsert(Object, long)}: Callback for post-insert logic.</li>
 *   <li>{@link #onPreDelete(Object)}: Callback for pre-delete logic.</li>
 *   <li>{@link #onPreUpdate(Object)}: Callback for pre-update logic.</li>
 *   <li>{@link #populate(ContentValues, Object)}: Populate a ContentValues object from an object's property values.</li>
 *   <li>{@link #populate(Object, Cursor)}: Populate an object's property values from a query result set {@link Cursor}.</li>
 * </ul> 
 */
public abstract class DBTable<T> {
	
	/**
	 * Callback listener for individual database row cursor iterators ({@link #forEachRowIn(Cursor, RowListener)}).
	 */
	public static abstract class RowListener {
		/**
		 * Callback method when a database row is accessed in a select query ({@link DBTable#forEachRowIn(Cursor, RowListener)}).
		 * @param c The cursor at the current row being accessed.
		 * @return {@code true} to continue with remaining rows, or {@code false} to exit row cursor iteration.
		 */
		protected abstract boolean onRow(Cursor c);
	}
	
	/**
	 * Callback listener for object iterators ({@link #forEachItemIn(Cursor, ItemListener)}).
	 */
	public static abstract class ItemListener<T1> {
		/**
		 * Callback method when an object is accessed in a select query ({@link DBTable#forEachItemIn(Cursor, ItemListener)}).
		 * @param item The object accessed in the iterated query.
		 * @return {@code true} to continue with remaining rows, or {@code false} to exit object iteration.
		 */
		protected abstract boolean onItem(T1 item);
	}
	
	/**
	 * Uses the runtime subclass name, so log lines show the concrete table class rather than
	 * DBTable.
	 */
	protected final String TAG = getClass().getSimpleName();

	protected Context mContext;
	
	protected final String mTableName;
	protected final String[] mColumnNames;
	protected Class<T> mItemType;
	protected MechanicDB mMechanicDb;

	/**
	 * Every query and write method dereferences mDb, so setDb must be called before any of them.
	 * delete and deleteAll also need setMechanicDb.
	 */
	protected SQLiteDatabase mDb;
	
	/**
	 * Constructs a DBTable object for handling database operations on the associated object type.
	 * @param tableName The associated table name.
	 * @param columns The associated table column names.
	 */
	public DBTable(String tableName, String[] columns) {
		mTableName = tableName;
		mColumnNames = columns;
	}
	
	/**
	 * Retrieves the SQL statement(s) used to create the database table.
	 * @param context API context
	 * @return Array of SQL statement(s) for table creation.
	 * @throws Exception if an error occurred retrieving the statement(s).
	 */
	protected abstract String[] getCreateTableSql(Context context) throws Exception;

	/**
	 * Retrieves the SQL statement(s) used to update the database table given an old and new version number. The
	 * implementation may use as few or as many of the supplied versions to compute the appropriate SQL statement(s)
	 * to execute.
	 * @param oldVersion Old version number.
	 * @param newVersion New version number.
	 * @param context API context
	 * @return Array of SQL statement(s) for table definition upgrades.
	 * @throws Exception if an error occurred retrieving the statement(s).
	 */
	protected abstract String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) throws Exception;
	
	/**
	 * Retrieves the ID of an object.
	 * @param item the object to interrogate.
	 * @return Object's ID value.
	 */
	protected abstract long idOf(T item);
	
	/**
	 * Vends a new instance of an object for this table handler.
	 * @return New object instance.
	 */
	protected abstract T newItem();
	
	/**
	 * Callback method triggered after an object has been inserted into the table.
	 * @param item The object inserted into the database table.
	 * @param id The row ID returned by the insert.
	 * @return Resulting object for the insert operation.
	 */
	protected abstract T onPostInsert(T item, long id);
	
	/**
	 * Callback method triggered before an object is deleted in the table.
	 * @param item The object to delete from the database table.
	 * @return {@code true} to continue with the delete, otherwise {@code false} to cancel the delete.
	 */
	protected abstract boolean onPreDelete(T item);
	
	/**
	 * Callback method triggered before an object is inserted into the table.
	 * @param item The object to insert into the database table.
	 * @return {@code true} to continue with the insert, otherwise {@code false} to cancel the insert.
	 */
	protected boolean onPreInsert(T item) {
		return true;
	}
	
	/**
	 * Callback method triggered before an object is updated in the table.
	 * @param item The object to update.
	 * @return {@code true} to continue with the update, otherwise {@code false} to cancel the update.
	 */
	protected abstract boolean onPreUpdate(T item);
	
	/**
	 * Runs only after the row delete, inside the delete transaction. Its return value becomes the
	 * result of delete.
	 */
	protected T onPostDelete(T item) {
		return item;
	}
	
	/**
	 * The default allows the delete. An override may remove dependent rows here, as FuelRatesTable
	 * does for a UserVehicle.
	 */
	protected boolean onExternalPreDeleteItem(Object item) {
		return true;
	}
	
	protected boolean onExternalPreDeleteAll(Class<?> itemType) {
		return true;
	}
	
	/**
	 * Returning null makes insert and update skip the write, but the transaction still commits.
	 */
	public abstract ContentValues populate(ContentValues values, T item);
	
	/**
	 * Populates column values in a database table row cursor onto an object's properties.
	 * @param item object to populated on.
	 * @param c Cursor at the row from which to access the column values.
	 * @return The object.
	 */
	public abstract T populate(T item, Cursor c);
	
	/**
	 * null means no ORDER BY clause. Both findAll and exportTo use this ordering.
	 */
	protected String getOrderByForFindAll() {
		return null;
	}
	
	protected void close() {
		// default no-op
	}
	
	/**
	 * @return Table name.
	 */
	public String getTableName() {
		return mTableName;
	}
	
	/**
	 * @return Table column names.
	 */
	public String[] getColumnNames() {
		return mColumnNames;
	}
	
	/**
	 * Callback executed when a database is freshly created with tables. Subclasses should override as necessary
	 * to perform any database-related operations (e.g. insert default table rows, etc.).
	 * @param context API context
	 * @throws Exception if an error occurs on database creation.
	 */
	public void onDatabaseCreate(Context context) throws Exception {
		
	}
	
	/**
	 * Callback executed before a database version upgrade. Subclasses should override as necessary to handle any
	 * database-related operations.
	 * @param context API context
	 * @param oldVersion Old version of the API.
	 * @param newVersion Requested API version.
	 * @throws Exception 
	 */
	public void onBeforeDatabaseUpgrade(Context context, int oldVersion, int newVersion) throws Exception {
		
	}
	
	/**
	 * Callback executed after a database table version change.
	 * @param context API context
	 * @param oldVersion Old version of the API.
	 * @param newVersion Requested API version.
	 * @throws Exception 
	 */
	public void onAfterDatabaseUpgrade(Context context, int oldVersion, int newVersion) throws Exception {
		
	}

	/**
	 * Fluent-style property setter.
	 * @param context Android context
	 * @return this
	 */
	public DBTable<T> setContext(Context context) {
		mContext = context;
		return this;
	}

	/**
	 * Fluent-style property setter.
	 * @param db Writeable database handler 
	 * @return this
	 */
	public DBTable<T> setDb(SQLiteDatabase db) {
		mDb =db;
		return this;
	}

	/**
	 * Fluent-style property setter.
	 * @param mechanicDb database helper instance
	 * @return this
	 */
	public DBTable<T> setMechanicDb(MechanicDB mechanicDb) {
		mMechanicDb = mechanicDb;
		return this;
	}

	/**
	 * Fluent-style property setter.
	 * @param type class to assign
	 * @return this
	 */
	@SuppressWarnings("unchecked")
	public DBTable<T> setItemType(Class<?> type) {
		mItemType = (Class<T>) type;
		return this;
	}
	
	/**
	 * Retrieves an object from the table query by object ID. If the object is not found for the ID then
	 * {@code null} is returned.
	 * @param id Object ID
	 * @return Object matching the given object ID or {@code null} if no object is found matching the ID.
	 */
	public T findById(long id) throws SQLException {
		Log.v(TAG, "findById(): id=" + id);
		T item = null;
		// The id is formatted into the WHERE clause as an ASCII decimal number rather than bound. A
		// "_id" column must exist. Only the first matching row is used, and the result is null when
		// nothing matches.
		Cursor c = mDb.query(mTableName
				, mColumnNames
				, String.format(Locale.US, "%s = %d", "_id", id)
				, null
				, null
				, null
				, null);
		try {
			if(c.moveToFirst()) {
				item = populate(newItem(), c);
			}
		} finally {
			c.close();
		}
		return item;
	}
	
	/**
	 * Iterates table rows in a given {@link Cursor}.
	 * @param c Open database query cursor of rows from this table.
	 * @param listener callback listener
	 * @see RowListener#onRow(Cursor)
	 */
	public void forEachRowIn(Cursor c, RowListener listener) {
		// The cursor is always closed here, even when onRow throws, so callers must not use it
		// afterwards. An empty cursor never calls the listener. A false return stops iteration
		// before the next move.
		try {
			if(c.moveToFirst() && listener.onRow(c)) {
				while(c.moveToNext() && listener.onRow(c))
					;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Iterates objects populated from rows in a given {@link Cursor}.
	 * @param c Open database query cursor of rows from this table.
	 * @param listener callback listener
	 * @see ItemListener#onItem(Object)
	 */
	public void forEachItemIn(Cursor c, final ItemListener<T> listener) {
		forEachRowIn(c, new RowListener() {
			@Override
			protected boolean onRow(Cursor c) {
				// A new item is built for every row, so a listener may keep references to earlier
				// items.
				return listener.onItem(populate(newItem(), c));
			}
		});
	}
	
	/**
	 * Queries this table.
	 * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
	 * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
	 * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
	 * @param orderBy How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
	 * @return Cursor over the matching rows.
	 */
	public Cursor queryFor(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// The caller owns the returned cursor and must close it, for example by passing it to
		// forEachRowIn.
		return mDb.query(mTableName
				, mColumnNames
				, selection
				, selectionArgs
				, groupBy
				, having
				, orderBy);
	}
	
	/**
	 * Retrieves all table rows as objects into an {@link ArrayList} and returns the array of objects.
	 * @return Array of objects of table's item type.
	 * @throws SQLException if an error occurs reading database.
	 */
	public ArrayList<T> findAll() throws SQLException {
		final ArrayList<T> rows = new ArrayList<T>();
		forEachItemIn(queryFor(null, null, null, null, getOrderByForFindAll()), new ItemListener<T>() {
			@Override
			protected boolean onItem(T item) {
				// A null item ends iteration, so rows after it are not returned.
				final boolean b = item != null;
				if(b) {
					rows.add(item);
				}
				return b;
			}
		});
		return rows;
	}
	
	/**
	 * Inserts object into the database instance using a new transaction.
	 */
	public T insert(T item) {
		// The pre-insert check and the insert share one transaction. A veto or null ContentValues
		// still commits with nothing written and returns the item unchanged. SQLiteDatabase.insert
		// returns -1 on failure, and that value is passed to onPostInsert as is.
		mDb.beginTransaction();
		try {
			if(onPreInsert(item)) {
				ContentValues values = populate(new ContentValues(), item);
				if(values != null) {
					long id = mDb.insert(mTableName, null, values);
					item = onPostInsert(item, id);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return item;
	}
	
	/**
	 * Updates this object using this object's ID as a match criteria and populating the column values from the object's property values.
	 */
	public T update(T item) {
		mDb.beginTransaction();
		try {
			if(onPreUpdate(item)) {
				ContentValues values = populate(new ContentValues(), item);
				if(values != null) {
					// Rows are matched only by "_id". If no row matches, nothing is updated and no
					// error is reported.
					mDb.update(mTableName
							, values
							, String.format(Locale.US, "%s = %d", "_id", idOf(item))
							, null);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return item;
	}

	/**
	 * Deletes this object from the database instance from a database transaction.
	 */
	public T delete(T item) {
		mDb.beginTransaction();
		try {
			// The MechanicDB check runs first. Because of short-circuit evaluation, onPreDelete is
			// not called when that check vetoes the delete. A vetoed delete still commits and
			// returns the item unchanged.
			if(mMechanicDb.onExternalTablePreDeleteItem(item) && onPreDelete(item)) {
				mDb.delete(mTableName
						, String.format(Locale.US, "%s = %d", "_id", idOf(item))
						, null);
				item = onPostDelete(item);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return item;
	}
	
	public void deleteAll() {
		mDb.beginTransaction();
		try {
			// Only a permitted delete marks the transaction successful. When the delete is vetoed,
			// endTransaction rolls back any writes made on mDb inside this transaction.
			if(mMechanicDb.onExternalTablePreDeleteAll(mItemType)) {
				mDb.delete(mTableName, null, null);
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Returns the tab-delimited row string for the query result column values in a given row.
	 * @param c Cursor
	 * @param cols Column names
	 * @return the tab-delimited row string.
	 */
	protected String toExportString(Cursor c, String[] cols) {
		StringBuilder sb = new StringBuilder();
		// Values come from the cursor's own columns in cursor order. Null becomes an empty field,
		// so the values "P0100", null, "1" produce "P0100\t\t1".
		int iMax = c.getColumnCount();
		for(int i = 0; i < iMax - 1; ++i) {
			String value = c.getString(i);
			sb.append(value != null ? value : "").append("\t");
		}
		String value = c.getString(iMax - 1);
		sb.append(value != null ? value : "");
		return sb.toString();
	}
	
	/**
	 * Exports all table rows to a given {@link OutputStream}. The output stream is formatted as a tab-delimited file
	 * containing the column header followed by each database row on a newline in the output file.
	 * @param out Output stream to write to.
	 * @return {@code true}
	 * @throws Exception if an I/O error occurs.
	 */
	public boolean exportTo(final OutputStream out) throws Exception {
		// The header comes from the same column array used as the query projection, so each header
		// name lines up with its values. getBytes uses the platform default charset.
		final String[] cols = getColumnNames();
		out.write(Strings.join(cols, '\t').getBytes());
		out.write("\n".getBytes());
		Cursor c = mDb.query(getTableName()
				, getColumnNames()
				, null
				, null
				, null
				, null
				, getOrderByForFindAll());
		try {
			// A write failure ends the export and is thrown to the caller.
			forEachRowIn(c, new RowListener() {
				@Override
				protected boolean onRow(Cursor c) {
					try {
						out.write(toExportString(c, cols).getBytes());
						out.write("\n".getBytes());
						return true;
					} catch (IOException ex) {
						throw new RuntimeException(ex);
					}
				}
			});
		} finally {
			c.close();
		}
		return true;
	}
	
	/**
	 * Imports table database row data from a tab-delimited input stream to create into the database table. This uses
	 * an <code>insert ... into</code> SQL statement directly executed on the database to create row data in this table.
	 * 
	 * <p><b>Note:</b> The caller must supply the InputStream from which to import the data. This allows for implementations
	 * that read from different sources (assets, file system, etc.) to ensure flexible client code.</p>
	 * @param in Input stream to read from.
	 * @return {@code true}
	 * @throws Exception if an error occurs.
	 */
	public boolean importFrom(InputStream in) throws Exception {
		// The first line is treated as the header, and every later line is inserted through its
		// own execSQL call.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String[] cols = null;
		String colNames = null;
		for(String line = reader.readLine(); line != null; line = reader.readLine()) {
			if(cols == null) {
				// For example, the header "_id\tname" becomes "\"_id\",\"name\"".
				cols = line.split("\t");
				int iMax = cols.length;
				final StringBuilder sb = new StringBuilder();
				for(int i = 0; i < iMax - 1; ++i) {
					sb.append(quoteIdentifier(cols[i])).append(",");
				}
				sb.append(quoteIdentifier(cols[iMax -1]));
				colNames = sb.toString();
			} else {
				final StringBuilder sb = new StringBuilder();
				// Trailing empty fields are kept, so a line that ends in tabs yields as many
				// values as header columns. Blank or whitespace-only fields become SQL
				// null. For example, "5\tO'Neil\t x" becomes '5','O''Neil','x'.
				String[] parts = line.split("\t", -1);
				int iMax = parts.length;
				// single quotes are doubled so values stay inside their SQL string literals
				for(int i = 0; i < iMax - 1; ++i) {
					sb.append(parts[i] != null && parts[i].trim().length() > 0 ? String.format("'%s'", parts[i].replace("'", "''")) : "null").append(",");
				}
				sb.append(parts[iMax - 1] != null && parts[iMax - 1].trim().length() > 0 ? String.format("'%s'", parts[iMax - 1].replace("'", "''")) : "null");
				String sql = String.format("insert into %s(%s) values(%s)", getTableName(), colNames, sb.toString());
				Log.v(TAG, sql);
				mDb.execSQL(sql);
			}
		}
		return true;
	}
	
	private static String quoteIdentifier(String name) {
		// The name is trimmed first and embedded double quotes are doubled, so  na"me  becomes
		// "na""me".
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Loads a properties file from assets and retrieves the property value (SQL statement).
	 * @param context API context
	 * @param propsFile Properties file
	 * @param key Property key
	 * @return Property value.
	 * @throws IOException if an I/O error is thrown.
	 */
	protected static String loadSqlStatement(Context context, String propsFile, String key) throws IOException {
		// The properties file is reloaded on every call. The result is null when the key is
		// absent.
		Properties props = loadProperties(context, propsFile);
		return props.getProperty(key);
	}
	
	protected static Properties loadProperties(Context context, String propsFile) throws IOException {
		// The stream is closed even if Properties.load throws.
		final InputStream in = context.getAssets().open(propsFile);
		try {
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			in.close();
		}
	}
}
