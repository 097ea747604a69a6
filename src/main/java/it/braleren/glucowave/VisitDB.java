/*
 * Stores visits and places in two SQLite tables and maps their rows to VisitDAO and PlaceDAO
 * objects. Every public method opens its own database handle and does its work inside a
 * transaction. The transaction is marked successful only if no exception escaped, and a finally
 * block ends it and closes the handle, so callers never manage the connection between calls. A
 * visit points at a place through id_place, and the visit reads join the place table so each
 * returned visit carries a PlaceDAO. Times are kept as epoch milliseconds.
 */
package it.braleren.glucowave;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclass of GlucoWaveDB that supplies the visit and place schema and all reads and writes on it.
 */
public class VisitDB extends GlucoWaveDB {
	
	/**
	 * Visit rows: state and type are integer codes, datetime holds the appointment in epoch
	 * milliseconds, id_place refers to place.id, and timestamp records when the row was inserted.
	 */
	private static final String VISIT_TABLE_CREATE ="CREATE TABLE IF NOT EXISTS visit (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT ," +
            "state INTEGER, " +
            "type INTEGER, " +
            "datetime INTEGER," +
            "notes TEXT," +
            "id_place INTEGER," +
            "timestamp INTEGER);";

	/**
	 * In the joined visit queries these columns come after the seven visit columns, so they occupy
	 * cursor indexes 7 to 14.
	 */
	private static final String PLACE_TABLE_CREATE ="CREATE TABLE IF NOT EXISTS place (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT ," +
            "name TEXT, " +
            "street TEXT," +
            "city TEXT," +
            "phone TEXT," +
            "fax TEXT," +
            "email TEXT," +
            "timestamp INTEGER);";

	protected static final String VISIT_TABLE_NAME = "visit";
	
	private static final String PLACE_TABLE_NAME = "place";


	
	/**
	 * Kept in table column order; the readers use fixed indexes 0 to 6 that match it, so
	 * reordering breaks both the ContentValues keys and the cursor reads.
	 */
	private String[] visitkeys = {"id","state","type","datetime","notes","id_place","timestamp"};
	
	/**
	 * timestamp is left out, so place writes never set it and place queries return just these
	 * seven columns in this order.
	 */
	private String[] placekeys = {"id","name","street","city","phone","fax","email"};

	protected VisitDB(Context context) {
		super(context);
	}

	/**
	 * Both statements use IF NOT EXISTS, so running them against a database that already has the
	 * tables leaves those tables as they are.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		 db.execSQL(VISIT_TABLE_CREATE);
		 db.execSQL(PLACE_TABLE_CREATE);
	}
	
	/**
	 * Rewrites state, type, datetime, notes and id_place of the row whose id equals visit.getId(),
	 * leaving the insert timestamp untouched; an id that matches no row changes nothing.
	 */
	public void updateVisitDAO(VisitDAO visit) {
	    SQLiteDatabase db = getWritableDatabase();
	    
	    db.beginTransaction();
    	try{
    		ContentValues content = new ContentValues();
    		content.put(visitkeys[1], visit.getState());
    		content.put(visitkeys[2], visit.getType());
    		content.put(visitkeys[3], visit.getDatetime().getTimeInMillis());
    		content.put(visitkeys[4], visit.getNotes());
    		content.put(visitkeys[5], visit.getPlaceId());
    		
    		db.update(VisitDB.VISIT_TABLE_NAME, content, visitkeys[0]+"="+visit.getId(),null);
    		
    		db.setTransactionSuccessful();
    	}finally{
    		 db.endTransaction();
    		 db.close();    		
    	}
    }

    /**
     * Adds a row whose id comes from AUTOINCREMENT, so any id already set on the VisitDAO is not
     * used.
     */
    public void insertVisitDAO(VisitDAO visit) {		
    	SQLiteDatabase db = getWritableDatabase();
	    
	    db.beginTransaction();
    	try{
    		Calendar c = Calendar.getInstance();
    		ContentValues content = new ContentValues();
    		content.put(visitkeys[1], visit.getState());
    		content.put(visitkeys[2], visit.getType());
    		content.put(visitkeys[4], visit.getNotes());
    		content.put(visitkeys[5], visit.getPlaceId());
    		// Datetime and timestamp are passed as text; the INTEGER column affinity makes SQLite
    		// store such numeric text as integers, which keeps later getLong reads working.
    		content.put(visitkeys[3], ""+visit.getDatetime().getTimeInMillis());
    		// The insertion time is written only here; updates keep it.
    		content.put(visitkeys[6], ""+c.getTimeInMillis());
    		
    		db.insert(VisitDB.VISIT_TABLE_NAME, null, content);
    		
    		db.setTransactionSuccessful();
    	}finally{
    		 db.endTransaction();
    		 db.close();    		
    	}
	}
    
    /**
     * Loads one visit with its place by joining place.id to visit.id_place. If no row matches, or
     * an exception is caught, the blank VisitDAO made before the query (or one partly filled) is
     * returned rather than null.
     */
    public VisitDAO getVisitDAO(int id) {
    	SQLiteDatabase db = getReadableDatabase();
	    
	    db.beginTransaction();
    	VisitDAO visit = new VisitDAO();
    	try{
    		String query ="Select * from "+VISIT_TABLE_NAME+" as visit LEFT JOIN "+PLACE_TABLE_NAME +" as place ON "+PLACE_TABLE_NAME+"."+placekeys[0]+"="+VISIT_TABLE_NAME+"."+visitkeys[5]+" WHERE "+VISIT_TABLE_NAME+"."+this.visitkeys[0]+"="+id+";";
    		cursor = db.rawQuery(query,null);
    		Log.d("query",query);
    		 
    		// id is the primary key, so at most one row comes back; with none, the loop body never
    		// runs.
    		while(cursor.moveToNext()){
    			visit = new VisitDAO();
    			visit.setId(cursor.getInt(0));
    			visit.setState(cursor.getInt(1));
    			visit.setType(cursor.getInt(2));
    			Calendar c = Calendar.getInstance();
    			c.setTimeInMillis(cursor.getLong(3));
    			visit.setDatetime(c);
    			visit.setNotes(cursor.getString(4));
    			// Place values start at index 7 because SELECT * lists the seven visit columns
    			// first; under the LEFT JOIN a visit without a place gets null place columns, yet
    			// a PlaceDAO is still attached.
    			PlaceDAO place = new PlaceDAO();
    			
        		place.setId(cursor.getInt(7));
        		place.setName(cursor.getString(8));
        		place.setStreet(cursor.getString(9));
        		place.setCity(cursor.getString(10));
        		place.setPhone(cursor.getString(11));
        		place.setFax(cursor.getString(12));
        		place.setEmail(cursor.getString(13));
        		
        		visit.setPlace(place);
    		}
    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		Log.d("DEBUG", e.getLocalizedMessage());
    	}finally{
    		cursor.close();
    		db.endTransaction();
   		 	db.close();    		
    	}
		return visit;
	}
    
    /**
     * Tells whether any visit refers to the given place by counting visits with that id_place; a
     * count of zero, or a caught exception, yields false.
     */
    public boolean isPlaceSelected(int placeid) {		
		db = getReadableDatabase();
		
		db.beginTransaction();
    	String query ="Select COUNT(*) FROM "+VISIT_TABLE_NAME+" WHERE "+visitkeys[5]+"="+placeid+";";
    	int count=0;
    	try{
    		cursor = db.rawQuery(query,null);
    		// COUNT(*) always yields one row; the value is in its first column
    		if(cursor.moveToFirst()) count = cursor.getInt(0);
    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		e.getMessage();
    	}finally{
    		cursor.close();
   		 	db.endTransaction();
   		 	db.close();    		
    	}
    	
    	return count>0;
    }
    
    /**
     * Returns visits with their places, filtered by any mix of state codes, type codes and a
     * datetime range. A null or empty array drops that filter, and the range applies only when
     * both dates are given; with no filter every visit is returned. Example: state {0,1,2}, type
     * null and no dates give "... WHERE state in ( 0,1,2);".
     */
    public List<VisitDAO> getAllVisit(int state[],int type[],Calendar startdate, Calendar stopdate) {		
		String query ="Select * from "+VISIT_TABLE_NAME+" as visit LEFT JOIN "+PLACE_TABLE_NAME +" as place ON "+PLACE_TABLE_NAME+"."+placekeys[0]+"="+VISIT_TABLE_NAME+"."+visitkeys[5]+" ";
		String statessubquery = this.visitkeys[1]+" in ( ";
		String typessubquery = this.visitkeys[2]+" in (";
		String datesubquery = "";
		boolean addstates = false;
		boolean addtypes = false;
		boolean addtimes = false;

		SQLiteDatabase db = getReadableDatabase();
		
		db.beginTransaction();
		List<VisitDAO> visits=new ArrayList<VisitDAO>();
		
		if(state != null && state.length>0){
			addstates = true;
			for(int i=0;i<state.length;i++){
				statessubquery = statessubquery.concat(""+state[i]);
				if(i!=state.length-1){
					statessubquery = statessubquery.concat(",");
				}  
			}
			statessubquery = statessubquery.concat(")");
		}
		if(type != null && type.length>0){
			addtypes = true;
			for(int i=0;i<type.length;i++){
				typessubquery = typessubquery.concat(""+type[i]);
				if(i!=type.length-1){
					typessubquery = typessubquery.concat(",");
				}  
			}
			typessubquery = typessubquery.concat(")");
		}
		
		if(startdate != null && stopdate != null){
			addtimes = true;
			
			// BETWEEN includes both ends, comparing the epoch milliseconds of startdate and
			// stopdate.
			datesubquery = this.visitkeys[3]+" BETWEEN "+startdate.getTimeInMillis()+" AND " + stopdate.getTimeInMillis();
		}
		// Each AND is added only after an earlier clause, so the WHERE never begins or ends with
		// AND; state {1} and type {3} give "state in ( 1) AND type in (3)".
		if(addstates || addtimes || addtypes){
			query = query.concat(" WHERE ");
			if(addstates){
				query = query.concat(statessubquery);
			}
			if(addtypes){
				if(addstates) query = query.concat(" AND ");
				query = query.concat(typessubquery);
			}
			if(addtimes){
				if(addstates || addtypes) query = query.concat(" AND ");
				query = query.concat(datesubquery);
			}
		}
		
		query = query.concat(";");
		Log.d("debug", query);
		try{
			cursor = db.rawQuery(query,null);
			
			while(cursor.moveToNext()) {
				VisitDAO visit = new VisitDAO();
				visit.setId(cursor.getInt(0));
				visit.setState(cursor.getInt(1));
				visit.setType(cursor.getInt(2));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(3));
				visit.setDatetime(c);
				visit.setNotes(cursor.getString(4));
				PlaceDAO place = new PlaceDAO();
    				
        		place.setId(cursor.getInt(7));
        		place.setName(cursor.getString(8));
        		place.setStreet(cursor.getString(9));
        		place.setCity(cursor.getString(10));
        		place.setPhone(cursor.getString(11));
        		place.setFax(cursor.getString(12));
        		place.setEmail(cursor.getString(13));
				
				visit.setPlace(place);
				visits.add(visit);			 
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DEBUG", e.getLocalizedMessage());
		}finally{
			cursor.close();
			db.endTransaction();
	 		db.close();    		
		}
		return visits;
	}
    
    /**
     * Removes only the visit row; the place it pointed at stays.
     */
    public void deleteVisitDAO(int id) {
	    SQLiteDatabase db = getWritableDatabase();
	    
	    db.beginTransaction();
    	try{
    		db.delete(VisitDB.VISIT_TABLE_NAME, this.visitkeys[0]+ " = "+id, null);
    		db.setTransactionSuccessful();
    	}finally{
   		 	db.endTransaction();
   		 	db.close();    		
    	}
    }
    
    /**
     * Inserts a place with an AUTOINCREMENT id; the timestamp column is not set and stays null.
     */
    public void insertPlaceDAO(PlaceDAO place) {
		SQLiteDatabase db = getWritableDatabase();
	    
	    db.beginTransaction();
    	try{
    		ContentValues content = new ContentValues();
    		    		
    		content.put(placekeys[1], place.getName());
    		content.put(placekeys[2], place.getStreet());
    		content.put(placekeys[3], place.getCity());
    		content.put(placekeys[4], place.getPhone());
    		content.put(placekeys[5], place.getFax());
    		content.put(placekeys[6], place.getEmail());
    		
    		db.insert(VisitDB.PLACE_TABLE_NAME, null, content);
    		
    		db.setTransactionSuccessful();
    	}finally{
    		 db.endTransaction();
    		 db.close();    		
    	}
	}
	
    /**
     * Overwrites the six data columns of the place whose id equals place.getId().
     */
    public void updatePlaceDAO(PlaceDAO place) {
	    SQLiteDatabase db = getWritableDatabase();
	    
	    db.beginTransaction();
    	try{
    		ContentValues content = new ContentValues();
    		content.put(placekeys[1], place.getName());
    		content.put(placekeys[2], place.getStreet());
    		content.put(placekeys[3], place.getCity());
    		content.put(placekeys[4], place.getPhone());
    		content.put(placekeys[5], place.getFax());
    		content.put(placekeys[6], place.getEmail());
    		
    		db.update(VisitDB.PLACE_TABLE_NAME, content, placekeys[0]+"="+place.getId(),null);
    		
    		db.setTransactionSuccessful();
    	}finally{
    		 db.endTransaction();
    		 db.close();    		
    	}
    }
    
    /**
     * Reads the place with this id; if none exists the blank PlaceDAO created up front is
     * returned.
     */
    public PlaceDAO getPlaceDAO(int id) {
    	SQLiteDatabase db = getReadableDatabase();
	    
	    db.beginTransaction();
    	PlaceDAO place = new PlaceDAO();
    	try{
    		cursor = db.query(PLACE_TABLE_NAME, this.placekeys, placekeys[0]+" = "+id, null, null, null,null+" ASC");
    		 
    		while(cursor.moveToNext()){
    			place = new PlaceDAO(); 				
    			place.setId(cursor.getInt(0));
    			place.setName(cursor.getString(1));
    			place.setStreet(cursor.getString(2));
    			place.setCity(cursor.getString(3));
    			place.setPhone(cursor.getString(4));
    			place.setFax(cursor.getString(5));
    			place.setEmail(cursor.getString(6));
    		}
    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		Log.d("DEBUG", e.getLocalizedMessage());
    	}finally{
    		cursor.close();
   		 	db.endTransaction();
   		 	db.close();    		
    	}
		return place;
	}
    
    /**
     * Removes only the place row; visits whose id_place held this id keep it, and their joined
     * place columns then read as null. isPlaceSelected can check for such visits first.
     */
    public void deletePlaceDAO(int id) {
	    SQLiteDatabase db = getWritableDatabase();
	    
	    db.beginTransaction();
    	try{
    		db.delete(VisitDB.PLACE_TABLE_NAME, this.placekeys[0]+ " = "+id, null);
    		db.setTransactionSuccessful();
    	}finally{
   		 	db.endTransaction();
   		 	db.close();    		
    	}
    }
    
    /**
     * Returns every place with its seven placekeys columns; after an exception the list holds the
     * places read so far.
     */
    public List<PlaceDAO> getAllPlace() {
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		List<PlaceDAO> places=new ArrayList<PlaceDAO>();
		try{
			cursor = db.query(PLACE_TABLE_NAME, this.placekeys, null, null, null, null,null+" ASC");
			 
			while(cursor.moveToNext()){
				PlaceDAO place = new PlaceDAO();
				
				place.setId(cursor.getInt(0));
				place.setName(cursor.getString(1));
				place.setStreet(cursor.getString(2));
				place.setCity(cursor.getString(3));
				place.setPhone(cursor.getString(4));
				place.setFax(cursor.getString(5));
				place.setEmail(cursor.getString(6));
				
				places.add(place);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DEBUG", e.getLocalizedMessage());
		} finally {
			// Closes only an existing, still open cursor, so this cleanup step cannot fail on a
			// query that never produced one.
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			db.endTransaction();
		 	db.close();    		
		}
		return places;
	}
}
