/*
 * Opens the app's SQLite database through SQLiteOpenHelper and sends each model object to the
 * DBTable registered for its class in a static map. Before use, each table is bound to its item
 * class, this helper, the open connection and the context. The generic find, insert, update and
 * delete calls look up the table by class and fail with NoTableMappingFoundException when none is
 * registered. On a version change, existing rows are exported into a zip backup, each table runs
 * its upgrade SQL, and the zip is imported back in one transaction. Pre-delete hooks let every
 * table veto a delete or cascade it.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garmin.android.apps.mech.AppConstants;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.DiagCode;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MechanicDB extends SQLiteOpenHelper {
	
	/**
	 * Create and upgrade call the before callback ahead of their work and the after callback once
	 * it is done.
	 */
	public interface Listener {
		void onBeforeDatabaseCreate(MechanicDB db);
		void onAfterDatabaseCreate(MechanicDB db);
		void onBeforeDatabaseUpgrade(MechanicDB db, int oldVersion, int newVersion);		
		void onAfterDatabaseUpgrade(MechanicDB db, int oldVersion, int newVersion);
	}

	private static final String TAG = MechanicDB.class.getSimpleName();

	protected static final String DB_NAME = "Mechanic.db";

	/**
	 * When this is raised, SQLiteOpenHelper calls onUpgrade on an existing database, which runs
	 * the export, rewrite and reimport cycle below.
	 */
	private static final int DB_VERSION = 27;
	
	/**
	 * The map is static, so every MechanicDB instance shares these table objects, and each binding
	 * call rebinds them to the latest helper and connection. HashMap order is unspecified, so the
	 * order of creating, upgrading, exporting and delete hooks across tables is not fixed.
	 */
	private static final HashMap<Class<?>, DBTable<?>> sTables = new HashMap<Class<?>, DBTable<?>>();
	
	static {
		sTables.put(UserVehicle.class, new UserVehicleTable());
		sTables.put(Trip.Stats.class, new TripTable());
		sTables.put(DiagCode.class, new DiagCodeTable());
		sTables.put(ObdRecord.class, new ObdDumpTable());
		sTables.put(AccelRun.Results.class, new AccelRunTable());
		sTables.put(FuelRateEntry.class, new FuelRatesTable());
	}
	
	private Context mContext;
	private Listener mListener;
	/**
	 * Set from getWritableDatabase, and replaced in onUpgrade by the connection being upgraded;
	 * the table methods below run on it.
	 */
	private SQLiteDatabase mDb;
	
	public MechanicDB(Context context) {		
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
		
		// This may run onCreate or onUpgrade before returning. setDatabaseListener cannot have
		// been called yet, so the callbacks triggered from here see a null listener.
		try {
			mDb = getWritableDatabase();
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		
		// This runs only after mDb is assigned, because each table keeps the connection handed to
		// it here.
		for(Class<?> key : sTables.keySet()) {
			DBTable<?> table = sTables.get(key);
			table.setItemType(key).setMechanicDb(this).setDb(mDb).setContext(mContext);
		}
	}
	
	public Context getContext() { return mContext; }
	public void setDatabaseListener(Listener listener) { mListener = listener; }
	
	/**
	 * Each zip entry name is matched against table names; a matching entry is streamed into that
	 * table's importFrom, and an unknown name is only logged. All imports share one transaction,
	 * so an exception from any table skips setTransactionSuccessful and endTransaction rolls back
	 * every table's imported rows.
	 */
	public void importDataFrom(File file) throws Exception {
		ZipFile zip = new ZipFile(file.getAbsolutePath());
		
		mDb.beginTransaction();
		try {			
			Enumeration<?> entries = zip.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				DBTable<?> t = findTableByTableName(name);
				
				if(t != null) {
					InputStream in = zip.getInputStream(entry);				
					try {
						t.importFrom(in);
					} finally {
						in.close();
					}
				} else {
					Log.w(TAG, String.format("No table found named '%s'", name));
				}
			}
			
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Writes each table to a file named after the table inside outdir, then zips the files into
	 * AppConstants.BACKUP_FILE rather than into outdir. A table whose exportTo returns false has
	 * its file deleted, so it gets no zip entry; for example, if two of six tables return false,
	 * the zip holds four entries.
	 */
	public void exportDataTo(File outdir) throws Exception {
		// This passes when the directory already exists or mkdirs manages to create it.
		if(!(outdir.exists() || outdir.mkdirs())) {
			throw new Exception(String.format("%s does not exist and cannot be created.", outdir.toString()));
		}
		
		ArrayList<File> backedUpFiles = new ArrayList<File>();

		for(DBTable<?> t : sTables.values()) {
			File file = new File(outdir, t.getTableName());
			OutputStream out = new FileOutputStream(file);
			
			try {
				if(t.exportTo(out)) {
					backedUpFiles.add(file);
				} else {
					file.delete();
				}
			} finally {
				// The stream is flushed and closed even when exportTo throws; the exception then
				// leaves the method before any zip is written.
				out.flush();
				out.close();
			}			
		}
		
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(AppConstants.BACKUP_FILE)); 
		try {
			for(File file : backedUpFiles) {
				zout.putNextEntry(new ZipEntry(file.getName()));
				
				FileInputStream fin = new FileInputStream(file);
				try {					 
					Streams.copy(fin, zout);
				} finally {
					fin.close();
					zout.closeEntry();
					
					// Each temporary table file is deleted in the finally block, even if copying
					// it into the zip failed.
					file.delete();
				}
			}
		} finally {
			zout.flush();
			zout.close();
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		if(mListener != null) { mListener.onBeforeDatabaseCreate(this); }
		
		// Each table's create statements run, then its onDatabaseCreate hook. An exception is only
		// printed and the loop moves on, so creation finishes even if a table was left unbuilt.
		for(DBTable<?> table: sTables.values()) {
			try {
				for(String sql : table.getCreateTableSql(mContext)) {
					db.execSQL(sql);
				}
				
				table.setDb(db).onDatabaseCreate(mContext);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
		
		if(mListener != null) { mListener.onAfterDatabaseCreate(this); }
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		if(mListener != null) { mListener.onBeforeDatabaseUpgrade(this, oldVersion, newVersion); }
		
		// If the export fails, the upgrade still rewrites the tables but the reimport is skipped,
		// so the old rows are not restored.
		boolean backupOk = true;
		
		// The export and the reimport use the connection being upgraded, since mDb is unset
		// until getWritableDatabase returns.
		mDb = db;
		for(DBTable<?> table: sTables.values()) { table.setDb(db); }
		
		// Back up existing data before the tables are recreated, then restore it afterwards
		try {
			exportDataTo(AppConstants.BACKUP_DIR);
		} catch(Exception ex) {
			ex.printStackTrace();
			backupOk = false;
		}
		
		for(DBTable<?> table: sTables.values()) {
			try {
				// A failure here or in the reimport is thrown, so getWritableDatabase rolls the
				// whole upgrade back and the old tables and rows stay.
				table.setDb(db).onBeforeDatabaseUpgrade(mContext, oldVersion, newVersion);
				
				for(String sql : table.getUpgradeTableSql(mContext, oldVersion, newVersion)) {
					db.execSQL(sql);							
				}
				
				table.setDb(db).onAfterDatabaseUpgrade(mContext, oldVersion, newVersion);
			} catch (Exception ex) { throw new RuntimeException(ex); }
		}
		
		// The reimport reads the zip only after every table's upgrade SQL has succeeded.
		if(backupOk) {					
			try {
				importDataFrom(AppConstants.BACKUP_FILE);
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		
		if(mListener != null) { mListener.onAfterDatabaseUpgrade(this, oldVersion, newVersion); }
	}
	
	@Override
	public synchronized void close() {
		super.close();
		mDb.close();
		
		for(DBTable<?> table: sTables.values()) {
			table.close();
		}
	}
		
	@SuppressWarnings("unchecked")
	public <T, V extends DBTable<T>> V getTable(Class<T> type) { 
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		
		if(table != null) {
			table.setItemType(type).setMechanicDb(this).setDb(mDb).setContext(mContext);
		}
		
		return (V)table; 
	}

	/**
	 * This is a linear scan comparing getTableName exactly and returning null when nothing
	 * matches; importDataFrom uses it to map zip entry names to tables.
	 */
	public DBTable<?> findTableByTableName(String name) {
		for(DBTable<?> t : sTables.values()) {
			if(t.getTableName().equals(name)) { return t; }
		}
		
		return null;
	}
	
	/**
	 * Unlike findById, this does not rebind the connection, so it uses whatever connection the
	 * table was last given.
	 */
	public <T> ArrayList<T> findAll(Class<?> type) {
		@SuppressWarnings("unchecked")
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		if(table == null) {
			throw new NoTableMappingFoundException(type.getName());
		}
		
		return table.findAll();
	}
	
	public <T> T findById(Class<?> type, long id) {
		@SuppressWarnings("unchecked")
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		if(table == null) {
			throw new NoTableMappingFoundException(type.getName());
		}
		
		return table.setDb(mDb).findById(id);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T insert(T item) throws Exception {
		// The lookup uses the exact runtime class, so a subclass of a registered model has no
		// mapping and throws.
		Class<?> type = item.getClass();
		
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		if(table == null) {
			throw new NoTableMappingFoundException(type.getName());
		}
		
		return table.setDb(mDb).insert(item);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T update(T item) throws Exception {
		Class<?> type = item.getClass();
		
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		if(table == null) {
			throw new NoTableMappingFoundException(type.getName());
		}
		
		return table.setDb(mDb).update(item);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T delete(T item) {
		Class<?> type = item.getClass();
		
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		if(table == null) {
			throw new NoTableMappingFoundException(type.getName());
		}
		
		return table.setDb(mDb).delete(item);
	}
	
	/**
	 * Offers the item to every table and stops at the first veto, returning false; tables after
	 * that one are not called. Tables may cascade here; ObdDumpTable deletes a trip's records.
	 */
	public boolean onExternalTablePreDeleteItem(Object item) {
		for(DBTable<?> t : sTables.values()) {
			if(!t.onExternalPreDeleteItem(item)) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean onExternalTablePreDeleteAll(Class<?> itemType) {
		for(DBTable<?> t : sTables.values()) {
			if(!t.onExternalPreDeleteAll(itemType)) {
				return false;
			}
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public <T> void deleteAll(Class<?> type) {
		DBTable<T> table = (DBTable<T>)sTables.get(type);
		if(table != null) {
			table.setDb(mDb).deleteAll();
		}
	}
}
