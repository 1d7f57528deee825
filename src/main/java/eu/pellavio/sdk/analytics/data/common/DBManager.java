/*
 * Wraps an Android SQLite database whose tables come from registered EntityModel subclasses:
 * onCreate builds one table per registered class, and onUpgrade drops them all and builds them
 * again. The CRUD methods create a throwaway instance of a model class to get its table name and
 * SQL, then map each row back onto a new instance by reflection over the public fields whose names
 * match the cursor's columns. Classes must be registered before the database is first opened,
 * because getWritableDatabase is what runs onCreate or onUpgrade. Every model class needs a public
 * no-argument constructor, since newInstance is used throughout.
 */
package eu.pellavio.sdk.analytics.data.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {

	// properties
	private ArrayList<Class> _models;
	/**
	 * Gates debug logging in every method except dump, which always logs.
	 */
	private boolean _showLog = false;
	private final String _classTag = "SB_DBManager";
	
	
	/**
	 * The model list starts empty, so a database opened before any addEntityModelClass call is
	 * created with no tables.
	 */
	public DBManager(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
		
		_models = new ArrayList<Class>();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create a table for every registered model
		if(_showLog) Log.d(_classTag, "Database creation");
		
		// A failure for one model, such as no usable constructor or a rejected statement, is
		// printed and the loop moves on, leaving only that table missing.
		for(Class<EntityModel> modelClass : _models){
			EntityModel instance;
				try {
					instance = modelClass.newInstance();
					
					String createQuery = instance.getCreateTableQuery();
					if(_showLog) Log.d(_classTag, "Create table: " + instance.getTableName() + "[" + createQuery + "]");
					
					db.execSQL(createQuery);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * All stored rows are lost on any version change: every registered table is dropped whatever
	 * the old and new versions are, then rebuilt empty by onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop every registered table and recreate them
		if(_showLog) Log.d(_classTag, "Database upgrade");
		
		for(Class<EntityModel> modelClass : _models){
			EntityModel instance;
				try {
					instance = modelClass.newInstance();
					
					String dropQuery = instance.getDropTableQuery();
					if(_showLog) Log.d(_classTag, "Drop table: " + instance.getTableName());
					
					db.execSQL(dropQuery);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		onCreate(db);
	}
	
	public void showLog(boolean show){
		_showLog = show;
	}
	
	/**
	 * Returns this so registrations can be chained, and ignores a class that is already in the
	 * list.
	 */
	public DBManager addEntityModelClass(Class entityModelClass){
		
		if(!_models.contains(entityModelClass)){
			_models.add(entityModelClass);
		}
		
		return this;
	}
	
	/** CRUD PART */
	public ArrayList<?> findAll(Class objectClass){
    	return findAll(objectClass, null);
    }
    
    /**
     * conditions is appended unchanged after WHERE, so "ID > 5" on model Event gives "SELECT *
     * FROM Event WHERE ID > 5". If reflection fails partway, the error is printed and the rows
     * mapped so far are returned.
     */
    public ArrayList<?> findAll(Class objectClass, String conditions){
    	ArrayList<EntityModel> result = new ArrayList<EntityModel>();
    	Cursor cursor = null;
    	
    	try {
			EntityModel mdl = ((EntityModel) objectClass.newInstance());
	    	
	    	// construct query
	    	String query = mdl.getSelectAllQuery();
	    	if(conditions != null){
	    		query += " WHERE " + conditions;
	    	}
	    	
	    	SQLiteDatabase mDb = this.getWritableDatabase();
	    	cursor = mDb.rawQuery(query, null);
	    	
	    	// moveToFirst is false for an empty result, which leaves the list empty.
	    	if (cursor.moveToFirst()) {
	           do {
	        	   result.add(entityFromCursor(objectClass, cursor));
	           } while (cursor.moveToNext());
	       }
    	} catch (InstantiationException e) {
			e.printStackTrace();
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every caught failure, so the cursor is always released.
			if (cursor != null) cursor.close();
		}
        
    	return result;
    }
	
	
	public long insertEntity(EntityModel objectInsert){
		SQLiteDatabase writableDb = this.getWritableDatabase();
		
		// The primary key is left out, so SQLite assigns the INTEGER PRIMARY KEY (rowid) itself.
		HashMap<String, Object> keysValues = objectInsert.keysValues(false);
		ContentValues cv = new ContentValues();
		
		for(String key : keysValues.keySet()){
			Object value = keysValues.get(key);
			if(value != null){
				// Values are stored as strings, and the column affinity converts them back; for
				// example, Long 42 becomes the integer 42 in an INTEGER column. Null fields are
				// skipped, so their columns take the default value.
				cv.put(key, value.toString());
			}
		}
		
		if(_showLog) Log.d(_classTag, "Insert [" + objectInsert.getTableName() + "] entry with following values = [" + cv + "]");
		// SQLiteDatabase.insert returns -1 on failure. The entity's ID is overwritten either way.
		objectInsert.ID = writableDb.insert(objectInsert.getTableName(), null, cv);
		if(_showLog) Log.d(_classTag, "Insertion " + (objectInsert.ID != -1l ? "succeed" : "failed"));
		
		return objectInsert.ID;
	}
    
    public int updateEntity(EntityModel objectUpdate){
    	SQLiteDatabase writableDb = this.getWritableDatabase();
    	
    	HashMap<String, Object> keysValues = objectUpdate.keysValues(false);
		ContentValues cv = new ContentValues();
		
		for(String key : keysValues.keySet()){
			Object value = keysValues.get(key);
			if(value != null){
				// Null fields are skipped here too, so setting a field to null leaves its stored
				// value unchanged.
				cv.put(key, value.toString());
			}
		}
    	
		if(_showLog) Log.d(_classTag, "Update [" + objectUpdate.getTableName() + "] entry with ID [" + objectUpdate.ID + "] with following values = [" + cv + "]");
		// Returns the number of rows changed, which is 0 when no row has this ID.
		return writableDb.update(objectUpdate.getTableName(), cv, objectUpdate.getPrimaryKey()+" = "+objectUpdate.ID, null);
    }
    
    public boolean deleteEntity(EntityModel objectDelete){
    	SQLiteDatabase writableDb = this.getWritableDatabase();
    	int affectedRow = writableDb.delete(objectDelete.getTableName(), objectDelete.getPrimaryKey()+" = ?",
                new String[] { String.valueOf(objectDelete.ID) });
    	if(_showLog) Log.d(_classTag, "DELETE [" + objectDelete.getTableName() + "] entry with ID [" + objectDelete.ID + "] / Affected rows = " + affectedRow);
    	// true only when exactly one row was removed; 0 means no row matched the ID.
    	if(affectedRow == 1) return true;
    	else return false;
    }
    
    public boolean deleteAll(Class objectClass){
    	return deleteAll(objectClass, null);
    }
    
    /**
     * Returns true once the statement has run, without saying how many rows were removed; false
     * comes only from failing to instantiate the model. condition is appended unchanged after
     * WHERE.
     */
    public boolean deleteAll(Class objectClass, String condition) {
    	SQLiteDatabase writableDb = this.getWritableDatabase();
    	try {
			EntityModel mdl = ((EntityModel) objectClass.newInstance());
			
			String queryDeleteAll = "DELETE FROM " + mdl.getTableName();
			if(condition != null) queryDeleteAll += " WHERE " + condition;
	    	writableDb.execSQL(queryDeleteAll);
	    	
	    	return true;
	    	
    	} catch (InstantiationException e) {
			e.printStackTrace();
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			
		}
    	
        return false;
    }

	     
    /**
     * For each public field that is also a returned column, reads the value with the Cursor getter
     * that matches the field's declared type, or getString otherwise, and assigns it by
     * reflection. Fields that are not among the columns keep their initial values.
     */
    private EntityModel entityFromCursor(Class objectClass, Cursor cursor) throws InstantiationException, IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
    	EntityModel mdl = (EntityModel) objectClass.newInstance();
    	
    	List<String> modelFieldNames = Arrays.asList(mdl.getFieldNames());
    	
    	String[] columnNames = cursor.getColumnNames();
    	List<String> columnsReturned = Arrays.asList(columnNames);
    	for(String name : modelFieldNames){
    		// The index is used only after the membership check below confirms that the column
    		// exists.
    		int columnIndex = cursor.getColumnIndex(name);
    		
    		// verify that current field is part of cursor columns
    		if(columnsReturned.contains(name)){
    			Object objectValue = null;
    			
    			Field field = mdl.getClass().getField(name);
    			Class<?> type = field.getType();
    			
    			// Each check covers both the boxed and the primitive class, so Long ID and long ts
    			// both go through getLong.
    			if(type == Short.class || type == short.class){
    				objectValue = cursor.getShort(columnIndex);
    			}
    			else if(type == Integer.class || type == int.class){
    				objectValue = cursor.getInt(columnIndex);
    			}
    			else if(type == Double.class || type == double.class){
    				objectValue = cursor.getDouble(columnIndex);
    			}
    			else if(type == Float.class || type == float.class){
    				objectValue = cursor.getFloat(columnIndex);
    			}
    			else if(type == Long.class || type == long.class){
    				objectValue = cursor.getLong(columnIndex);
    			}
    			else if(type == Byte.class || type == byte.class){
    				// byte fields are not read from the cursor
    			}
    			else {
    				objectValue = cursor.getString(columnIndex);
    			}
    			
    			// add value
    			field.set(mdl, objectValue);
    		}
    	}
    	
    	return mdl;
    }
    
    
    /**
     * Unlike the other helpers, passes reflection failures on to the caller instead of printing
     * them.
     */
    public long getNumberOfRows(Class objectClass) throws InstantiationException, IllegalAccessException{
    	EntityModel mdl = (EntityModel) objectClass.newInstance();
    	
    	return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), mdl.getTableName());
    }
    
    
    /**
     * Each row is printed through toJSONObject, which leaves out the primary key.
     */
    public void dump(Class model){
   	 ArrayList<EntityModel> list = (ArrayList<EntityModel>) findAll(model, null);
   	 
   	 try {
   		
			Log.d(_classTag, "=== DUMP OF [" + ((EntityModel) model.newInstance()).getTableName() + "] ===");
			
			for(EntityModel mdl : list){
		   		 Log.d(_classTag, "entry: " + mdl.toJSONObject());
		   	 }
			
			Log.d(_classTag, "=== END OF DUMP ===");
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
   }
}
