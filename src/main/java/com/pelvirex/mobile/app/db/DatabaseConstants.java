/*
 * Defines the SQLite schema as string constants: a name for each table, its column names, and one
 * CREATE TABLE statement per table that PBXSQLiteHelper runs and DatabaseManager queries. Every
 * table starts with an autoincrement id at column 0 and stores all other values as TEXT.
 * DatabaseManager reads result rows by column position, so the order of columns in each CREATE
 * string is part of the contract; reordering or inserting a column here shifts every positional
 * read.
 */
package com.pelvirex.mobile.app.db;

public interface DatabaseConstants{
	
	//INTERLINK NUMBERS
    public static final String INTERLINK_NUMBERS_TABLE = "INTERLINK_NUMBERS";
    
	/**
	 * Column names are shared between tables: KEY_HASH_KEY appears in INTERLINK_NUMBERS, FAVORITES
	 * and FAVORITES_COUNT, and the contact keys below are reused by the favorites, count and
	 * ignored tables. Changing a value renames the column only in tables created afterwards, since
	 * CREATE TABLE IF NOT EXISTS leaves an existing table as it is.
	 */
	public static final String KEY_EXTENSION_ID = "EXTENSION_ID";
	public static final String KEY_EXTENSION_NUMBER = "EXTENSION_NUMBER";
	public static final String KEY_INTERLINK_NAME = "INTERLINK_NAME";
	public static final String KEY_EXTENSION_MAPPING = "EXTENSION_MAPPING";
	public static final String KEY_MAPPING_ID = "MAPPING_ID";
	public static final String KEY_MAPPING_TYPE = "MAPPING_TYPE";
	public static final String KEY_MAPPING_DATA = "MAPPING_DATA";
	public static final String KEY_HASH_KEY = "HASH_KEY";
    
    /**
     * Positions read back by getAllInternalNumbers run from 1 for EXTENSION_ID to 8 for HASH_KEY,
     * in the order listed.
     */
    public static final String INTERLINK_TABLE_CREATE_STRING =
          "CREATE TABLE IF NOT EXISTS "+INTERLINK_NUMBERS_TABLE+" ( "
          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + KEY_EXTENSION_ID + " TEXT, "
          + KEY_EXTENSION_NUMBER + " TEXT, "
          + KEY_INTERLINK_NAME + " TEXT, "
          + KEY_EXTENSION_MAPPING + " TEXT, "
          + KEY_MAPPING_ID + " TEXT, "
          + KEY_MAPPING_TYPE + " TEXT, "
          + KEY_MAPPING_DATA + " TEXT, "
          + KEY_HASH_KEY + " TEXT"
          +" )" ;
    
    //FAVORITES
    public static final String FAVORITES_TABLE_NAME = "FAVORITES";
    
	public static final String KEY_CONTACT_NAME = "CONTACT_NAME";
	public static final String KEY_TARGET_NUMBER = "TARGET_NUMBER";
	public static final String KEY_CONTACT_NUMBER = "CONTACT_NUMBER";
	public static final String KEY_CONTACT_IMAGE = "CONTACT_PHOTO";
	public static final String KEY_IS_COUNTED = "IS_COUNTED";
	
	
    /**
     * IS_COUNTED holds the text of a boolean, "true" or "false", written with String.valueOf and
     * read with Boolean.parseBoolean. CONTACT_PHOTO sits before IS_COUNTED here, the same order in
     * which onUpgrade appends them with ALTER TABLE.
     */
    public static final String FAVORITES_TABLE_CREATE_STRING = 
    		"CREATE TABLE IF NOT EXISTS "+ FAVORITES_TABLE_NAME +" ( " 
    		+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ KEY_CONTACT_NAME + " TEXT, "
    		+ KEY_TARGET_NUMBER + " TEXT, "
            + KEY_CONTACT_NUMBER + " TEXT, "
            + KEY_HASH_KEY + " TEXT, "
            + KEY_CONTACT_IMAGE + " TEXT, "
            + KEY_IS_COUNTED + " TEXT"
            +" )" ;
    
    //FAVORITE NUMBERS COUNT 
    public static final String FAVORITES_COUNT_TABLE_NAME = "FAVORITES_COUNT";
    
	public static final String KEY_CALL_COUNT = "CALL_COUNT";
	
	
    /**
     * Has no IS_COUNTED column, and CONTACT_PHOTO comes last, where the version 4 step of
     * onUpgrade appends it.
     */
    public static final String FAVORITES_COUNT_TABLE_CREATE_STRING = 
    		"CREATE TABLE IF NOT EXISTS "+ FAVORITES_COUNT_TABLE_NAME +" ( " 
    		+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ KEY_CONTACT_NAME + " TEXT, "
    		+ KEY_TARGET_NUMBER + " TEXT, "
    		+ KEY_CONTACT_NUMBER + " TEXT, "
    		+ KEY_HASH_KEY + " TEXT, "
            + KEY_CALL_COUNT + " TEXT, "
            + KEY_CONTACT_IMAGE + " TEXT"
            +" )" ;
    
    //IGNORED NUMBERS
    public static final String IGNORED_NUMBERS_TABLE_NAME = "IGNORED_NUMBERS";
    
	
	public static final String IGNORE_NUMBERS_TABLE_CREATE_STRING =
	          "CREATE TABLE IF NOT EXISTS "+IGNORED_NUMBERS_TABLE_NAME+" ( "
	          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
	          + KEY_CONTACT_NUMBER + " TEXT"
	          +" )" ;

    //VOIP LINES
    public static final String VOIP_LINES_TABLE_NAME = "VOIP_LINES";

    public static final String KEY_SIP_DEVICE_ID = "KEY_SIP_DEVICE_ID";
    public static final String KEY_SIP_DEVICE_USER = "KEY_SIP_DEVICE_USER";
    public static final String KEY_SIP_DEVICE_SERVER = "SIP_DEVICE_SERVER";
    public static final String KEY_SIP_DEVICE_PIN = "SIP_DEVICE_PIN";
    public static final String KEY_SIP_ACC_ATTACH_ID = "SIP_ACC_ATTACH_ID";

    /**
     * getSelectedVoipLine reads positions 1 to 4; SIP_ACC_ATTACH_ID at position 5 is not written
     * by addVoipLine.
     */
    public static final String VOIP_LINES_TABLE_CREATE_STRING =
            "CREATE TABLE IF NOT EXISTS "+VOIP_LINES_TABLE_NAME+" ( "
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_SIP_DEVICE_ID + " TEXT, "
                    + KEY_SIP_DEVICE_USER + " TEXT, "
                    + KEY_SIP_DEVICE_SERVER + " TEXT, "
                    + KEY_SIP_DEVICE_PIN + " TEXT, "
                    + KEY_SIP_ACC_ATTACH_ID + " TEXT"
                    +" )" ;

    //database name
    public static final String DATABASE_NAME = "PBX_DB";
    
    //database version
    public static final int DATABASE_VERSION = 6;
}
