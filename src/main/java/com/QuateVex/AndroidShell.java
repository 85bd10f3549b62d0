/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface. Worker calls are
 * forwarded to the worker manager of the global app object, and a set of SQLite calls lets script
 * open databases by name, run statements and read results back as JSON text. Open handles live in
 * a table keyed by name that every database call shares, so OpenDatabase must run before any other
 * call for that name. Transactions go Begin, then Commit to mark success, then End, and
 * ExecuteQuery reuses one buffer for its reply.
 */
package com.QuateVex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidShell {
	/**
	 * Maps a database name to its open handle; OpenDatabase adds entries, CloseDatabase removes
	 * them, and every other database call looks its handle up here.
	 */
	Hashtable<String, SQLiteDatabase> databases = new Hashtable<String, SQLiteDatabase>();
	public static final String interfaceName = "AndroidShell";
	/**
	 * Reply buffer shared by every ExecuteQuery call.
	 */
	StringBuilder		json = new StringBuilder();
	
	@JavascriptInterface
	public int StartWorker(String urlToStart) {
		IDWebWorker w;
		w = ((AppActivity)Glb.theApp).wrkMan.StartWorker(urlToStart);
		if (w == null) return 0;
		return w.workerID;
	} 

	@JavascriptInterface
	public boolean StopWorker(int workerID) {
		return ((AppActivity)Glb.theApp).wrkMan.StopWorker(workerID);
	}
	@JavascriptInterface
	public void SendMessageToWorker(int workerID, String msg) {
		((AppActivity)Glb.theApp).wrkMan.SendMessageToWorker(workerID, msg);
	}
	/**
	 * Here the global app object is cast to WorkerService rather than AppActivity, so this call
	 * only works where the app object is a WorkerService.
	 */
	@JavascriptInterface
	public void SendMessageToMain(String msg) {
		 ((WorkerService)Glb.theApp).SendJSMessageToMain(msg);
	}
	
	//SQLite support (WebDB)
	@JavascriptInterface
	public String OpenDatabase(String dbname, String version, String displayname, int estimatedSize) {
		SQLiteDatabase db;
		
		// Opens or creates the file at the path the main service gives for this name. The handle
		// is stored under the name, replacing any earlier entry, and the path is returned; any
		// failure yields null.
		String dbPathS = Glb.getViewController().mainSvc.dbSQLiteDBPath(dbname);
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbPathS, null);
			databases.put(dbname, db);
			return dbPathS;
		} catch (Exception e) {
		}
		return null;
	}
	@JavascriptInterface
	public void BeginTransaction(String dbname) {
		SQLiteDatabase db = databases.get(dbname);
		db.beginTransaction();
	}
	@JavascriptInterface
	public void CommitTransaction(String dbname) {
		SQLiteDatabase db = databases.get(dbname);
		// Only marks the transaction as successful. The commit itself happens in EndTransaction,
		// and ending without this mark rolls the work back.
		db.setTransactionSuccessful();
	}
	@JavascriptInterface
	public void EndTransaction(String dbname) {
		SQLiteDatabase db = databases.get(dbname);
		db.endTransaction();
	}
	@JavascriptInterface
	public String ExecuteQuery(String dbname, String stmt, String params) {
		// Cleared first so the reply holds only this call's output; a non-SELECT statement that
		// succeeds returns an empty string.
		json.setLength(0);		
		try {
			SQLiteDatabase db = databases.get(dbname);
			
			Object[] paramsA=null;
			if ((params != null) && (!params.equals("{}"))) {
				// Wrapping the text as the value of a key lets one parse accept either a JSON
				// array or an object with numeric keys plus a length key.
				JSONObject opars = new JSONObject("{'params':"+params+"}");
				Object opo = opars.opt("params");
				if (opo instanceof JSONArray) {
					JSONArray paramsJA = (JSONArray)opo; 
					paramsA = new Object[paramsJA.length()];
					for (int i=0; i<paramsJA.length();i++) {
						paramsA[i] = paramsJA.get(i);
					}
				} else if (opo instanceof JSONObject) {
					JSONObject paramsJO = (JSONObject)opo;
					// For example {"0":5,"1":"a","length":2} gives an array of 2, and since
					// length() counts 3 keys, the loop reads keys 0 and 1.
					paramsA = new Object[paramsJO.getInt("length")];
					for (int i=0;i<paramsJO.length()-1;i++) {
						paramsA[i] = paramsJO.get(String.valueOf(i));
					}
				}
			}
			ArrayList<String> bindArgs = new ArrayList<String>();
			if (paramsA != null) {
				// Substitute each unquoted '?' with its numeric parameter, binding the others
				StringBuilder newStmt = new StringBuilder(stmt);
				// A single quote toggles bInSpecial, so a '?' inside a quoted literal is left
				// alone. Numbers, booleans and JSON null are written into the text, and i skips
				// past what was inserted; any other value becomes a bind argument, in order. For
				// example a=? AND b=? with [5,"x"] becomes a=5 AND b=?, with x bound.
				boolean bInSpecial=false;
				int ipar=0;
				for (int i=0;i<newStmt.length();i++) {
					if (newStmt.charAt(i) == '\'') {
						bInSpecial = !bInSpecial;
					} else if ((!bInSpecial) && (newStmt.charAt(i) == '?')) {
						Object oPar = paramsA[ipar]; 
						if ((oPar instanceof Number) || (oPar instanceof Boolean) || (oPar == JSONObject.NULL)) {
							newStmt.replace(i, i+1, oPar.toString());
							i+=(oPar.toString().length()-1);
						} else {
							bindArgs.add(oPar.toString());
						}
						ipar++;
					}
				}
				stmt = newStmt.toString();
			}
			
			stmt = stmt.trim();
			// Only statements that start with SELECT, in any case, return rows; anything else runs
			// through execSQL.
			if (stmt.regionMatches(true, 0, "SELECT", 0, 6)) {
				Cursor cursor = db.rawQuery(stmt, bindArgs.isEmpty() ? null : bindArgs.toArray(new String[bindArgs.size()]));
				cursor.moveToFirst();
				
				//cursorToString
				json.append('[');
		        int nr = cursor.getCount();
		        int nc = cursor.getColumnCount();
				for (int r=0;r<nr;r++) {
					if (r == 0) {
						json.append('[');
				        for (int c=0;c<nc;c++) {
				        	if (c > 0) json.append(',');
				        	json.append('"').append(cursor.getColumnName(c)).append('"');
				        }
				        json.append(']');
					}
			        json.append(",[");
			        for (int c=0;c<nc;c++) {
			        	if (c > 0) json.append(',');
			        	
			        	switch (cursor.getType(c)) {
			        	case Cursor.FIELD_TYPE_NULL: 
			        		json.append("null");
			        		break;
			        	case Cursor.FIELD_TYPE_INTEGER: 
			        		json.append(cursor.getLong(c));
			        		break;
			        	case Cursor.FIELD_TYPE_FLOAT: 
			        		json.append(cursor.getDouble(c));
			        		break;
			        	case Cursor.FIELD_TYPE_STRING: 
			        		//Escape String for JSON
			        		json.append('"');
			        		String s = cursor.getString(c);
			        		char ch;
			        		int lastPos=0;
			        		for (int i=0;i<s.length();i++) {
			        			ch = s.charAt(i);
			        			if (Character.isISOControl(ch)) {
			        				if (lastPos<i) json.append(s.substring(lastPos,i));
			        				lastPos = i+1;
			        				json.append("\\u").append(String.format("%04x", (int)ch));
			        			} else if (ch == '"' || ch == '\\') {
			        				if (lastPos<i) json.append(s.substring(lastPos,i));
			        				lastPos = i+1;
			        				json.append('\\').append(ch);
			        			}
			        		}
			        		if (lastPos == 0) json.append(s); else json.append(s.substring(lastPos));
			        		
			        		json.append('"');
			        		break;
			        	// Blob columns are reported as null.
			        	case Cursor.FIELD_TYPE_BLOB: 
			        		json.append("null");
			        		break;
			        	}
			        }
			        json.append(']');
			        cursor.moveToNext();
				}
				json.append(']');
		        cursor.close();
			} else {
				if (bindArgs.isEmpty()) db.execSQL(stmt); else db.execSQL(stmt, bindArgs.toArray());
			}
			
		} catch (Exception e) {
			// On an exception, its message is appended as a quoted JSON string after whatever was
			// already written.
			json.append(JSONObject.quote(e.getLocalizedMessage()));
		}
		
		return json.toString();
	}
	@JavascriptInterface
	public void CloseDatabase(String dbname) {
		// Removed from the table before closing, so the name can be opened again later.
		SQLiteDatabase db = databases.remove(dbname);
		db.close();
	}
	
	@JavascriptInterface
	public int RowsAffected(String dbname) {
		SQLiteDatabase db = databases.get(dbname);
		
		// SQLite's changes() gives the number of rows changed by the latest insert, update or
		// delete on this connection.
		Cursor cursor = db.rawQuery("SELECT changes()", null);
		cursor.moveToFirst();
		int nrec = cursor.getInt(0);
		cursor.close();
		
		return nrec;
	}
	@JavascriptInterface
	public String PendingJS() {
		return Glb.getViewController().mainSvc.WebUI.GetPendingJS();
	}
}
