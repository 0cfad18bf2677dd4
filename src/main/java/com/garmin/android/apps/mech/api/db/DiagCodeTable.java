/*
 * Stores diagnostic trouble code names and descriptions in one table, reading its create, drop and
 * batch-insert SQL from a properties asset. On database creation and after an upgrade, it seeds
 * the table from a generic code file and a manufacturer file, both without a locale. Descriptions
 * for a locale are added later by installDtcDescriptionsForLocale, from an asset named after that
 * locale. Lookups match a code name plus either a given locale or a null locale. Rows are mapped
 * to objects by column position, so ALL_COLUMNS order and both populate methods must stay in step.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garmin.android.apps.mech.model.DiagCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

public class DiagCodeTable extends DBTable<DiagCode> implements DiagCodeColumns {
	private static final String TABLE = "DiagCode";
	/**
	 * Properties-formatted database table SQL lookup file.
	 */
	private static final String PROPS_FILE = "db/diagcode.table.properties";
	
	private static final String TABLE_DROP = "table.drop";
	private static final String TABLE_CREATE = "table.create";
	private static final String TABLE_BATCH_INSERT_LOCALE = "table.batchInsert.locale";
	private static final String TABLE_BATCH_INSERT_NOLOCALE = "table.batchInsert.noLocale";

	/**
	 * Properties-formatted file of generic OBD-II diagnostic codes for insert during database schema creation.
	 */
	private static final String DTC_PROPS_FILE = "dtc/dtc-generic.properties";

	/**
	 * Properties-formatted file of custom, manufacturer-specific OBD-II diagnostic codes for insert during database schema creation.
	 */
	private static final String DTC_PROPS_CUSTOM_FILE = "dtc/dtc-manuf.properties";

	public DiagCodeTable() {
		super(DiagCodeTable.TABLE, ALL_COLUMNS);
	}
	
	@Override
	public void onDatabaseCreate(Context context) throws Exception {
		// Generic codes are inserted first. A failure there propagates to the caller, while a
		// failure on the manufacturer file is only printed (see insertCustomDtcsFromProps).
		insertDtcsFromProps(context);
		insertCustomDtcsFromProps(context);
	}
	
	@Override
	public void onAfterDatabaseUpgrade(Context context, int oldVersion, int newVersion) throws Exception {
		// The upgrade SQL drops and recreates the table, and this repeats the same seeding that
		// runs on creation.
		insertDtcsFromProps(context);
		insertCustomDtcsFromProps(context);
	}
	
	@Override
	protected String[] getCreateTableSql(Context context) throws Exception {
		return new String[] {
			loadSqlStatement(context, DiagCodeTable.PROPS_FILE, DiagCodeTable.TABLE_CREATE)
		};
	}

	/**
	 * Gets the SQL statements to run during a database schema update: drops and recreates the table.
	 * @param oldVersion The previous version of the application's schema.
	 * @param newVersion The new application schema version.
	 */
	@Override
	protected String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) throws Exception {
		// The drop runs before the create, so an upgrade discards every stored row, including
		// descriptions installed for a locale.
		return new String[] {
			loadSqlStatement(context, DiagCodeTable.PROPS_FILE, DiagCodeTable.TABLE_DROP)
			, loadSqlStatement(context, DiagCodeTable.PROPS_FILE, DiagCodeTable.TABLE_CREATE)
		};
	}

	@Override
	protected long idOf(DiagCode item) {
		return item.getId();
	}

	@Override
	protected DiagCode newItem() {
		return new DiagCode();
	}

	@Override
	protected DiagCode onPostInsert(DiagCode item, long id) {
		item.setId(id);
		return item;
	}

	@Override
	protected boolean onPreDelete(DiagCode item) {
		// NOOP
		return true;
	}

	@Override
	protected boolean onPreInsert(DiagCode item) {
		// NOOP
		return true;
	}

	@Override
	protected boolean onPreUpdate(DiagCode item) {
		// NOOP
		return true;
	}
	
	// no-ops
	public boolean exportTo(OutputStream out) throws Exception {
		// Export and import are turned off for this table and report false.
		return false;
	}
	public boolean importFrom(InputStream in) throws Exception {
		return false;
	}

	@Override
	public ContentValues populate(ContentValues values, DiagCode item) {
		// _id is left out so the insert assigns the row ID, which onPostInsert then copies back
		// onto the item.
		values.put(NAME, item.getName());
		values.put(DESCRIPTION, item.getDescription());
		values.put(LOCALE, item.getLocale());
		values.put(CUSTOM, item.isCustom());
		return values;
	}

	@Override
	public DiagCode populate(DiagCode item, Cursor c) {
		// Columns are read by position in ALL_COLUMNS order: _id, name, description, locale,
		// custom. The custom flag is true only when the stored integer is 1.
		int idx = 0;
		item.setId(c.getLong(idx++));
		item.setName(c.getString(idx++));
		item.setDescription(c.getString(idx++));
		item.setLocale(c.getString(idx++));
		item.setCustom(c.getInt(idx++) == 1);
		return item;
	}
	
	public DiagCode findFirstByNameAndLocale(String name, String locale) throws Exception {
		ArrayList<DiagCode> list = findByNameAndLocale(name, locale);
		// Returns null when nothing matches. With several matches, the first row the query returns
		// wins, and the query sets no order.
		return list.size() > 0 ? list.get(0) : null;
	}
	
	public ArrayList<DiagCode> findByNameAndLocale(String name, String locale) throws Exception {
		ArrayList<DiagCode> list = new ArrayList<DiagCode>();
		String selection = null;
		String[] selectionArgs = null;
		// A null locale needs "is null", because "= ?" never matches a NULL column in SQL. For
		// example, name P0300 with locale de binds two values, while with a null locale only the
		// name is bound.
		if(locale != null) {
			selection = String.format("%s = ? and %s = ?", NAME, LOCALE);
			// String.valueOf turns a null name into the text "null".
			selectionArgs = new String[] { String.valueOf(name), locale };
		} else {
			selection = String.format("%s = ? and %s is null", NAME, LOCALE);
			selectionArgs = new String[] { String.valueOf(name) };
		}
		Cursor c = mDb.query(TABLE, ALL_COLUMNS, selection, selectionArgs, null, null, null);
		try {
			if(c.moveToFirst()) {
				do {
					DiagCode dc = populate(newItem(), c);
					if(dc != null) {
						list.add(dc);
					}
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void installDtcDescriptionsForLocale(Context context, String locale) throws Exception {
		// The asset path is built from the locale; for example, de gives dtc/dtc_de.properties.
		// The inserted rows carry that locale and are not flagged custom.
		insertDtcsFromAssetProps(context, String.format("dtc/dtc_%s.properties", locale), locale, false);
	}

	public boolean canInstallDtcDescriptionsForLocale(Context context, String locale) {
		boolean b = false;
		try {
			// Stays false unless the asset opens; any failure to open it, including a missing
			// file, leaves false.
			InputStream in = context.getAssets().open(String.format("dtc/dtc_%s.properties", locale));
			try {
				b = true;
				in.close();
			} catch (Exception ex) {
				// ignored
			}
		} catch (Exception ex) {
			// ignored
		}
		return b;
	}

	private void insertDtcsFromInputStream(Context context, InputStream in, String locale, boolean custom) throws Exception {
		String key = null;
		// The statement key depends on whether a locale is bound, and the bind positions below
		// follow it: name at 1, description at 2, then locale at 3 and flag at 4, or the flag at
		// 3.
		if(locale != null) {
			key = TABLE_BATCH_INSERT_LOCALE;
		}
		else {
			key = TABLE_BATCH_INSERT_NOLOCALE;
		}
		String sql = loadSqlStatement(context, PROPS_FILE, key);
		SQLiteStatement stmt = mDb.compileStatement(sql);
		// Every property goes through the one compiled statement inside a single transaction, so
		// either the whole file commits or none of it does.
		mDb.beginTransaction();
		try {
			Properties props = new Properties();
			props.load(in);
			// Each key is a code name and its value is the description. Iteration order follows
			// the Properties hash table, not the file.
			for(Object s : props.keySet()) {
				String desc = props.getProperty(s.toString());
				if(desc != null) {
					stmt.bindString(1, s.toString());
					stmt.bindString(2, desc);
					if(locale != null) {
						stmt.bindString(3, locale);
						stmt.bindLong(4, custom ? 1 : 0);
					}
					else {
						stmt.bindLong(3, custom ? 1 : 0);
					}
					stmt.executeInsert();
				}
			}
			mDb.setTransactionSuccessful();
			// The logged count is the number of properties read.
			Log.v(TAG, String.format("Inserted %d Diagnostics", props.size()));
		} finally {
			// The transaction ends first, then the stream and the statement are closed, also when
			// an insert fails.
			mDb.endTransaction();
			in.close();
			stmt.close();
		}
	}

	private void insertDtcsFromAssetProps(
			Context context, String filename, String locale, boolean custom) throws Exception {
		final InputStream in = context.getAssets().open(filename);
		insertDtcsFromInputStream(context, in, locale, custom);
	}

	private void insertDtcsFromProps(Context context) throws Exception {
		insertDtcsFromAssetProps(context, DiagCodeTable.DTC_PROPS_FILE, null, false);
	}

	private void insertCustomDtcsFromProps(Context context) {
		try {
			// Exceptions are printed and swallowed, so a missing or broken manufacturer file does
			// not abort creation or upgrade.
			insertDtcsFromAssetProps(context, DiagCodeTable.DTC_PROPS_CUSTOM_FILE, null, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
