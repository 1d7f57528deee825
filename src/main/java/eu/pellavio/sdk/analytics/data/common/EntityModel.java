/*
 * Base type for records stored by DBManager: the table name is the runtime class's simple name,
 * the columns are its public fields found by reflection, and the primary key column defaults to
 * ID. DBManager uses the create, drop and select queries and keysValues to build SQL and
 * ContentValues, and getFieldNames to map cursor columns back onto fields. Subclasses may override
 * getTableName and getPrimaryKey, and every query reads them from there.
 */
package eu.pellavio.sdk.analytics.data.common;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public abstract class EntityModel implements Serializable {
	
	/** STATIC FACTORY */
	public static EntityModel createFromJSON(JSONObject json){
		return null;
	}
	
	/**
	 * Built from keysValues(false), so the JSON has no primary-key entry.
	 */
	public JSONObject toJSONObject(){
		
		return new JSONObject(keysValues(false));
	}
	
	/** INSTANCE */
	
	private static final long serialVersionUID = 6574990504099094038L;

	/**
	 * Public, so getFields includes it; the create query and keysValues(false) skip it by matching
	 * getPrimaryKey. It holds -1 after a failed insert.
	 */
	public Long ID; // attribute ID is mandatory in order to work properly
	
	/**
	 * Two model classes with the same simple name in different packages map to the same table.
	 */
	public String getTableName(){
		return this.getClass().getSimpleName();
	}
	
	public String getPrimaryKey(){
		return "ID";
	}
	
	public void hydrateRelationships(DBManager manager){	
	}
	
	
	
	public Long getID(){
		return ID;
	}
	
	protected String getSelectAllQuery(){
		return "SELECT * FROM " + getTableName();
	}
	
	/**
	 * Example: Event with public String name and Long ts gives "CREATE TABLE Event (ID INTEGER
	 * PRIMARY KEY, name TEXT, ts INTEGER )", with the non-key columns in getFields order.
	 */
	protected String getCreateTableQuery(){
		
		StringBuilder queryBuilder = new StringBuilder();
		
		// COLUMNS PARAMS
		String sepFields = ", ";
		Field[] fields = this.getClass().getFields();
		for(Field f : fields){
			if(f.getName().equals(getPrimaryKey())){
				continue;
			}
			queryBuilder.append(f.getName() + " " + getTypeOfField(f) + sepFields);
			
		}
		// Trims the trailing ", " left after the last column.
		CharSequence fieldsList = queryBuilder.subSequence(0, queryBuilder.toString().length() - sepFields.length());
		
		return "CREATE TABLE " + getTableName() + " (" + getPrimaryKey() + " INTEGER PRIMARY KEY, " + fieldsList + " )";
	}
	
	protected String getDropTableQuery(){
		return "DROP TABLE IF EXISTS " + getTableName();
	}
	
	
	private String getTypeOfField(Field f){
		
		// get type of field
		Class<?> fieldType = f.getType();
		
		// Boxed Integer and Long map to INTEGER and boxed Float and Double to REAL; every other
		// type is declared TEXT.
		if(fieldType == Integer.class || fieldType == Long.class) return "INTEGER";
		else if(fieldType == Float.class || fieldType == Double.class) return "REAL";
		else if(fieldType == String.class) return "TEXT";
		else return "TEXT";
	}
	
	
		
	/**
	 * Returns true only when fieldName is one of this object's public field names.
	 */
	public boolean setValue(String fieldName, Object objectValue){
		// verify field exists
		List<String> fieldNames = Arrays.asList(getFieldNames());
		if(fieldNames.contains(fieldName)){
			
			for(Field field : this.getClass().getFields()){
				if(field.getName().equals(fieldName)){
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Includes inherited public fields, so ID is always listed.
	 */
	public String[] getFieldNames(){
		Field[] fieldsDefined =  this.getClass().getFields();
		String[] result = new String[fieldsDefined.length];
		
		int i = 0;
		for(Field _f : fieldsDefined){
			result[i] = _f.getName();
			i++;
		}
		
		return result;
	}
	
	/**
	 * Every readable public field becomes a key, even when its value is null; a field that cannot
	 * be read is printed and left out. Passing fill as false removes the primary key.
	 */
	public HashMap<String, Object> keysValues(boolean fill){
		HashMap<String, Object> keysValues = new HashMap<String, Object>();
		
		Field[] fields = this.getClass().getFields();
		
		for (Field f : fields){
			try {
				if(f.get(this) != null){
					keysValues.put(f.getName(), f.get(this));
				}else{
					keysValues.put(f.getName(), null);
				}
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// remove the primaryKey if needed
		if(!fill && keysValues.containsKey(getPrimaryKey())){
			keysValues.remove(getPrimaryKey());
		}
		
		return keysValues;
	}
}
