/*
 * Keeps taplet rows in a SQLite table reached through a DataBaseHelper. The constructor first
 * makes sure the database exists and then creates the TAPLETS table if it is missing. Each public
 * data method calls open() at its start and close() at its end, so no connection stays open
 * between calls and callers never open one themselves. A new row takes the next identifier after
 * the current highest and uses it as its order index. Deleting a row moves the order index of the
 * later entries down by one. Taplet contents come from getTapletData, which parses a bundled text
 * resource into a TapletData.
 */
package com.rentetra.android.loginbox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DBAdapterObselete {

	/**
	 * Log tag for the database errors reported by createDBIfNeeded and open.
	 */
	protected static final String TAG = "TAG" ;
	private final Context context; 
	private DataBaseHelper dbHelper;
	private SQLiteDatabase db;	
	private static final String TAPLETS_TABLE = "TAPLETS" ;
	
	private static final String TID_COLUMN = "TID" ;
	private static final String URL_COLUMN = "URL" ;
	private static final String HOST_COLUMN = "COLUMN" ;
	private static final String URL_REFERER_COLUMN = "URL_REFERER" ;
	private static final String POST_STRING_COLUMN = "POST_STRING" ;
	private static final String FORM_DATA_COLUMN = "FORM_DATA" ;
	private static final String HAS_COOKIES_FLAG_COLUMN = "HAS_COOKIES" ;
	private static final String ORDER_INDEX_COLUMN = "ORDER_INDEX" ;
	private static final String MAIN_PREV_COLUMN = "MAIN_PREV" ;
	private static final String LOGIN_PREV_COLUMN = "LOGIN_PREV" ;
	private static final String LASTPAGE_PREV_COLUMN = "LASTPAGE_PREV" ;
	
    /**
     * The static database check runs before the table step because createTapletsTableIfNeeded
     * needs the database file to exist before open() can reach it.
     */
    public  DBAdapterObselete(Context context) {
	    this.context = context;
	    dbHelper = new DataBaseHelper(context);
	    createDBIfNeeded(context);
	    createTapletsTableIfNeeded();
	}
    
    /**
     * "IF NOT EXISTS" lets this statement run on every construction without failing when the table
     * is already there. TID is the integer primary key, the three preview columns are BLOBs, and
     * ORDER_INDEX holds the display position.
     */
    private void createTapletsTableIfNeeded(){
		open();
    	db.execSQL("CREATE TABLE IF NOT EXISTS "
	            + TAPLETS_TABLE + " ("
	            + TID_COLUMN + " INTEGER PRIMARY KEY, "
	            + URL_COLUMN + " VARCHAR ,"
	            + HOST_COLUMN + " VARCHAR ,"
	            + URL_REFERER_COLUMN + " VARCHAR ,"
	            + POST_STRING_COLUMN + " VARCHAR ,"
	            + FORM_DATA_COLUMN + " VARCHAR ,"
	            + HAS_COOKIES_FLAG_COLUMN + " INTEGER ,"
	            + MAIN_PREV_COLUMN + " BLOB ,"
	            + LOGIN_PREV_COLUMN + " BLOB , "
	            + LASTPAGE_PREV_COLUMN + " BLOB ,"
	    		+ ORDER_INDEX_COLUMN + " INTEGER );");
    	close();
    }
    
    /**
     * Returns true only when the database was missing and got created here; an existing database
     * gives false. An IOException during creation is logged and rethrown as an Error, which stops
     * the constructor.
     */
    public static boolean createDBIfNeeded(Context context){
    	DataBaseHelper mDbHelper = new DataBaseHelper(context);
    	boolean dbCreated = false;
        if (!mDbHelper.checkDataBaseExistence()){
        	try {
    			mDbHelper.createDataBase();
    			dbCreated = true;
    			mDbHelper.getWritableDatabase();
        	} catch (IOException mIOException) {
        		Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
        		throw new Error("UnableToCreateDatabase");
        	}
        }
        mDbHelper.close();
        
        return dbCreated;
    }
    
    /**
     * The next identifier is the highest TID plus one: all TIDs are read in ascending order and
     * the last one is taken, so TIDs 1, 2 and 5 give 6, and an empty table gives 1. The order
     * index gets the same value, which puts the new entry last. Only TID, URL and ORDER_INDEX are
     * set. The method returns the chosen id whatever insert reports.
     */
    public int insertNewTaplet(String url){
    	open();
    	ContentValues values = new ContentValues();
    	Cursor cursor = db.query(TAPLETS_TABLE, new String[] {TID_COLUMN},
                null, null, null, null, TID_COLUMN);
    	int nextTaplet = 1;
    	if (cursor.getCount() > 0){
    		cursor.moveToLast();
    		nextTaplet = cursor.getInt(0) + 1;
    	}
    	cursor.close();
    	values.put(TID_COLUMN, nextTaplet);
    	values.put(URL_COLUMN, url);
    	values.put(ORDER_INDEX_COLUMN, nextTaplet);
    	db.insert(TAPLETS_TABLE, null, values);
    	close();
    	return nextTaplet;
    }
    
    /**
     * Sets ORDER_INDEX on the row whose TID matches and returns the order it was given, whether or
     * not any row matched.
     */
    public int updateTapletOrder(long taplet, int order){
    	open();
    	ContentValues values = new ContentValues();
    	values.put(ORDER_INDEX_COLUMN, order);
   		db.update(TAPLETS_TABLE, values, TID_COLUMN + "=" + taplet, null);
    	close();
    	return order;
    }
    
    /**
     * Returns the number of deleted rows. If no row has this tid, order falls back to
     * getTapletCount(), so the shifting loop below does not run.
     */
    public int deleteTaplet(long tid){
    	open();
    	int order = 0;
    	Cursor cursor = db.query(TAPLETS_TABLE, new String[] {ORDER_INDEX_COLUMN},
    			// WHERE
                TID_COLUMN + "= ?", new String[] {Long.toString(tid)},
                null, null, ORDER_INDEX_COLUMN );
    	int count = cursor.getCount();
    	cursor.moveToFirst();
    	// getTapletCount returns the row count plus one, so three rows give 4.
    	int tapletCount = getTapletCount();
    	order = tapletCount;
    	if (count > 0){
    		order = cursor.getInt(0);
    	}
    	// The connection is closed and reopened before the delete so that each step works on a
    	// fresh handle from open().
    	cursor.close();
    	close();
    	open();
   	    int retValue = db.delete(TAPLETS_TABLE, TID_COLUMN + "=" + tid, null);
    	close();
    	// Each entry after the deleted position moves down by one. For example, with three rows,
    	// deleted order 1 and tapletCount 4, i takes the values 1 and 2: the entries fetched for 2
    	// and 3 become 1 and 2. Every call in the loop opens and closes its own connection.
    	for (int i = order; i < tapletCount - 1; i++){
    		TapletData toDecreaseOrder = getTapletData(i+1);
    		updateTapletOrder(toDecreaseOrder.getTid(), i);
    	}
    	return retValue; 
    }
    
    /**
     * Counts rows by fetching every TID. The result is that count plus one, so an empty table
     * gives 1.
     */
    public int getTapletCount(){
    	open();
    	Cursor cursor = db.query(TAPLETS_TABLE, new String[] {TID_COLUMN},
                null, null, null, null, TID_COLUMN);
    	int count = cursor.getCount();
    	cursor.close();
    	close();
    	return count +  1;
    }
    
    /**
     * Returns the TapletData that getTestDummyData parses from the bundled text resource.
     */
    public TapletData getTapletData(int tid){
    	TapletData tapletData = new TapletData();
    	tapletData = getTestDummyData();
    	return tapletData;
    }
    
    
    /**
     * Reads the whole stream as UTF-8 in chunks of 1024 characters. It prints the stack trace and
     * returns null when reading fails.
     */
    private String readFileAsString(InputStream in) {
    	
    	StringBuffer fileData = new StringBuffer();
    	try {
    		BufferedReader reader = new BufferedReader(
    				new InputStreamReader(in, "UTF-8"));
    		char[] buf = new char[1024];
    		int numRead=0;
    		while((numRead=reader.read(buf)) != -1){
    			String readData = String.valueOf(buf, 0, numRead);
    			fileData.append(readData);
    		}
    		reader.close();

    	} catch (IOException e) {
    	    e.printStackTrace();
    	    return null;
    	}
    	
    	return fileData.toString();
    }
    
    /**
     * A failed read hands null to TapletData.fromString. Null is not a valid taplet string, so the
     * result is an empty TapletData with an empty request list.
     */
    public TapletData getTestDummyData(){
   		String stringData = readFileAsString(getClass().
   				getResourceAsStream("/com/rentetra/android/tapin/dummy/test.dummy.data.txt"));
   		
   		return TapletData.fromString(stringData);
    }
    
    /**
     * Opens the database through the helper, closes it, then stores the handle from
     * getReadableDatabase in db. db is replaced on every call. A SQLException is logged and
     * rethrown to the caller.
     */
    public void open() throws SQLException
    {
    	   try
    	   {
	            dbHelper.openDataBase();
	            dbHelper.close();
	            db = dbHelper.getReadableDatabase();
    	   }
    	   catch(SQLException mSQLException)
    	   {
    		   Log.e(TAG, mSQLException.toString());
    		   throw mSQLException;
    	   }
    }

    /**
     * Closes through the helper; open() has to run again before db is used.
     */
    public void close()
    {
    	dbHelper.close();
    }


}
