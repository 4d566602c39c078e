/*
 * Buffers received content fragments in an SQLite database so that a content can be rebuilt once
 * enough pieces have arrived. Fragments are stored in one table keyed by (CID, SEQNO). A second
 * table holds one row per CID with K, M, a received-fragment count, the latest receive time and a
 * received flag. addFragment writes both tables. canDecodeContent compares the count against K,
 * and setReceivedContent marks a CID done and drops its fragments. hasReceivedContent reports that
 * flag only within _ttl of the last fragment and purges older entries; every query needs the
 * database that Open sets up.
 */
package org.calvito.bcservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class BCRxBuffer {
	
	/**
	 * Milliseconds a content row stays valid after its last fragment: 8*3600*1000 = 28,800,000,
	 * i.e. 8 hours; only hasReceivedContent reads it.
	 */
	long _ttl  /* time to live */;

	/**
	 * One stored row of T_FRAGS; data is the raw payload and from is the sender string given by
	 * the caller.
	 */
	public static class Fragment {
		public int category;
		public int cid;
		public int seqNo;
		public Date recvDate;
		public byte[] data;
		public String from;
		
	}
	/**
	 * One row of T_CONTENTS; numRecv counts the fragments added for cid and is compared against k
	 * to decide decodability.
	 */
	public static class Content {
		public int category;
		public int cid;
		public int k;
		public int m;
		public int numRecv;
		public Date recvDate;
		public int recv;
	}
	
	public static final String TBL_NAME_FRAGMENTS = "T_FRAGS";
	public static final String COL_NAME_CATEGORY  = "CAT";
	public static final String COL_NAME_CID = "CID";
	public static final String COL_NAME_SEQNO = "SEQNO";
	public static final String COL_NAME_RECVDATE =  "RCVDATE";
	public static final String COL_NAME_DATA = "DATA";
	public static final String COL_NAME_FROM = "FRMDEV";
	
	public static final String TBL_NAME_CONTENTS = "T_CONTENTS";
	public static final String COL_NAME_K = "K";
	public static final String COL_NAME_M = "M";
	public static final String COL_NAME_NUMRCV = "NRCV";
	public static final String COL_NAME_RECV = "RCV";
	
	private SQLiteDatabase db = null;
	BCContentsCacheDbOpenHelper dbHelper = null;
	
	public BCRxBuffer(Context context, String dbname) {
		Open(context, dbname);
		_ttl = 8*3600*1000L;
	}
	
	/**
	 * Must run before any other method, since every query goes through db; Close nulls it again.
	 */
	public void Open(Context context, String dbname) {
		dbHelper = new BCContentsCacheDbOpenHelper(context, dbname);
		db = dbHelper.getWritableDatabase();
	}

	public void Close() {
		if(db!=null) {db.close();}
		db = null;
		if(dbHelper != null) {dbHelper.close();}
		dbHelper = null;
	}

	/**
	 * Reads column 0 of the first row, or returns -1 when the cursor has no rows; a COUNT(*) query
	 * always yields one row, so hasFragment sees 0 or more.
	 */
	private int getCountFromCursor(Cursor cur){
		if(cur.getCount() >= 1) {
			cur.moveToFirst();
			return cur.getInt(0);
		} else {
			return -1;
		}
	}
	
	/**
	 * Matches on the fragments table's primary key, so the count is 0 or 1.
	 */
	public boolean hasFragment(int cid, int seqNo) {
		boolean ret = false;
		String stmt = String.format(
				"SELECT COUNT(*) AS COUNT FROM %s WHERE %s = ? AND %s = ?",
				TBL_NAME_FRAGMENTS,
				COL_NAME_CID,
				COL_NAME_SEQNO);
		Cursor cur = db.rawQuery(stmt,
				new String[]{
				Integer.toString(cid),
				Integer.toString(seqNo)});
		try {
			if(getCountFromCursor(cur) > 0) {
				ret = true;
			}
		} finally {
			cur.close();
		}
		return ret;
	}

	/**
	 * CID is the table's primary key, so the cursor has zero or one row; null means no fragment
	 * for cid has been added yet (or it was purged).
	 */
	public Content getContent(int cid){
		Content ret = null;
		String stmt = String.format(
				"SELECT * FROM %s WHERE %s = ?",
				TBL_NAME_CONTENTS,
				COL_NAME_CID);
		
		Cursor cur = db.rawQuery(stmt, 
				new String[]{Integer.toString(cid)});
		try {
			if(cur.getCount() == 1) {
				cur.moveToFirst();
				ret = new Content();
				ret.cid = cid;
				ret.category = cur.getInt(cur.getColumnIndex(BCRxBuffer.COL_NAME_CATEGORY));
				ret.k = cur.getInt(cur.getColumnIndex(BCRxBuffer.COL_NAME_K));
				ret.m = cur.getInt(cur.getColumnIndex(BCRxBuffer.COL_NAME_M));
				ret.numRecv = cur.getInt(cur.getColumnIndex(BCRxBuffer.COL_NAME_NUMRCV));
				ret.recvDate = new Date(cur.getLong(cur.getColumnIndex(BCRxBuffer.COL_NAME_RECVDATE)));
			}
		} finally {
			cur.close();
		}
		return ret;
	}
	
	/**
	 * Called only for the first fragment of a CID, hence NRCV starts at 1; the time stamped here
	 * is the current clock, not the fragment's recvDate.
	 */
	private void addContent(int cid, int category, int k, int m) {
		ContentValues values = new ContentValues();
		
		values.put(COL_NAME_CATEGORY, category);
		values.put(COL_NAME_CID, cid);
		values.put(COL_NAME_K, k);
		values.put(COL_NAME_M, m);
		values.put(COL_NAME_NUMRCV, 1);
		values.put(COL_NAME_RECVDATE, new Date().getTime());
		values.put(COL_NAME_RECV, 0); // false
		db.insert(TBL_NAME_CONTENTS, null, values);
	}
	
	/**
	 * k and m are used only when this is the first fragment of its CID; later calls leave the
	 * stored values unchanged.
	 */
	public void addFragment(Fragment frg, int k, int m) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME_CATEGORY, frg.category);
		values.put(COL_NAME_CID, frg.cid);
		values.put(COL_NAME_SEQNO, frg.seqNo);
		values.put(COL_NAME_RECVDATE, frg.recvDate.getTime());
		values.put(COL_NAME_DATA, frg.data);
		values.put(COL_NAME_FROM, frg.from);
		
		db.insert(TBL_NAME_FRAGMENTS, null, values);
		Content con = getContent(frg.cid);
		if(con == null) {
			addContent(frg.cid, frg.category, k, m);
		} else { /*update */
			values.clear();
			values.put(COL_NAME_NUMRCV, con.numRecv+1);
			values.put(COL_NAME_RECVDATE, frg.recvDate.getTime());
			
			db.update(
					TBL_NAME_CONTENTS, 
					values,
					"CID = ?",
					new String[]{Integer.toString(con.cid)});
		}
	}
	
	/**
	 * True once at least k fragments have been added; e.g. with k=4 the fourth addFragment makes
	 * this true. False when no content row exists.
	 */
	boolean canDecodeContent(int cid){
		boolean ret = false;
		Content con = getContent(cid);
		if(con != null && con.numRecv >= con.k) {
			ret = true;
		}
		return ret;
	}

	/**
	 * The cutoff is now minus _ttl: a row whose last fragment is 9 hours old is older than the 8
	 * hour cutoff, so it is deleted with its fragments and false is returned. A fresh row yields
	 * true only if RCV is 1.
	 */
	boolean hasReceivedContent(int cid) {
		boolean ret = false;
		String stmt = String.format(
				"SELECT %s, %s FROM %s WHERE %s = ?",
				COL_NAME_RECVDATE,
				COL_NAME_RECV,
				TBL_NAME_CONTENTS,
				COL_NAME_CID);
		Cursor cur = db.rawQuery(stmt, 
				new String[] {Integer.toString(cid)});
		try {
			if(cur.getCount() == 1) {
				cur.moveToFirst();
				Date limDate = new Date(
						new Date().getTime() - _ttl);
				Date rcvDate = new Date(cur.getLong(0));
				if(rcvDate.getTime() > limDate.getTime()) {
					if(cur.getInt(1) == 1) {
						ret = true;
					}
				} else {
					/* TTL failed; remove the content from buffer */
					removeContent(cid);
				}
			}
		} finally {
			cur.close();
		}
		return ret;
	}

	/**
	 * Deletes the content row and then all fragments sharing its CID.
	 */
	private void removeContent(int cid) {
		db.delete(TBL_NAME_CONTENTS, COL_NAME_CID + " = ?", new String[] { Integer.toString(cid) } );
		removeFragmentByContentId(cid);
	}
	
	private void removeFragmentByContentId(int cid) {
		db.delete(TBL_NAME_FRAGMENTS, COL_NAME_CID + " = ?", new String[] { Integer.toString(cid) });
	}
	
	/**
	 * Returns fragments in ascending SEQNO order, or an empty array when none exist; the loop is
	 * bounded by the row count, so an empty cursor is never read.
	 */
	public Fragment[] getFragmentsByContentId(int cid){
		String stmt = String.format(
				"SELECT * FROM %s WHERE %s = ? ORDER BY %s",
				TBL_NAME_FRAGMENTS,
				COL_NAME_CID,
				COL_NAME_SEQNO);
		Cursor cur = db.rawQuery(stmt,
				new String[]{Integer.toString(cid)});
		try {
			cur.moveToFirst();
			Fragment[] frgs = new Fragment[cur.getCount()];
			for(int i = 0; i < frgs.length; i++) {
				frgs[i] = new Fragment();
				frgs[i].cid = cid;
				frgs[i].seqNo = cur.getInt(cur.getColumnIndex(BCRxBuffer.COL_NAME_SEQNO));
				frgs[i].category = cur.getInt(cur.getColumnIndex(BCRxBuffer.COL_NAME_CATEGORY));
				frgs[i].recvDate = new Date(cur.getLong(cur.getColumnIndex(BCRxBuffer.COL_NAME_RECVDATE)));
				frgs[i].data = cur.getBlob(cur.getColumnIndex(BCRxBuffer.COL_NAME_DATA));
				frgs[i].from = cur.getString(cur.getColumnIndex(BCRxBuffer.COL_NAME_FROM));
				cur.moveToNext();
			}
			
			return frgs;
		} finally {
			cur.close();
		}
	}
	

	/**
	 * Sets RCV to 1 and discards the stored payloads. The content row itself stays, so
	 * hasReceivedContent keeps returning true until the TTL lapses.
	 */
	public void setReceivedContent(int cid) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME_RECV, 1);
		
		db.update(TBL_NAME_CONTENTS,
				values,
				COL_NAME_CID + " = ?",
				new String[]{Integer.toString(cid)});
		removeFragmentByContentId(cid);
		
		return;
	}
	
	/**
	 * Both deletes run in one transaction, so the two tables are emptied together or not at all.
	 */
	public void clearRxBuffer(){
		db.beginTransaction();
		try {
			db.delete(TBL_NAME_CONTENTS, null, null);
			db.delete(TBL_NAME_FRAGMENTS, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Creates both tables on first open of the named database; T_FRAGS is keyed by (CID, SEQNO)
	 * and T_CONTENTS by CID alone.
	 */
	class BCContentsCacheDbOpenHelper extends SQLiteOpenHelper {
		
		private static final int VERSION = 1;
		
		public BCContentsCacheDbOpenHelper(Context context, String dbname) {
			super(context, dbname, null, VERSION);
		}
				
		@Override
		public void onCreate(SQLiteDatabase db) {
			String creFragmentTbl = String.format(
					"CREATE TABLE IF NOT EXISTS %s ("
					+ /*CATEGORY*/ "%s INTEGER NOT NULL, "
					+ /*CID*/      "%s INTEGER NOT NULL, "
					+ /*SEQNO*/    "%s INTEGER NOT NULL, "
					+ /*RCVDATE*/  "%s INTEGER NOT NULL, "
					+ /*CONTENT*/  "%s BLOB, "
					+ /*FROM*/      "%s TEXT, "
					+ "PRIMARY KEY (%s, %s))",
					TBL_NAME_FRAGMENTS,
					COL_NAME_CATEGORY,
					COL_NAME_CID,
					COL_NAME_SEQNO,
					COL_NAME_RECVDATE,
					COL_NAME_DATA,
					COL_NAME_FROM,
					COL_NAME_CID,
					COL_NAME_SEQNO);
			String creContentTbl = String.format(
					"CREATE TABLE IF NOT EXISTS %s ("
					+ /* CATEGORY */ "%s INTEGER NOT NULL, "
					+ /* CID */      "%s INTEGER NOT NULL, "
					+ /* K */        "%s INTEGER NOT NULL, "
					+ /* M */        "%s INTEGER NOT NULL, "
					+ /* NUMRECV */  "%s INTEGER NOT NULL, "
					+ /* RCVDATE */  "%s INTEGER NOT NULL, "
					+ /* RECV */     "%s INTEGER NOT NULL, "
					+ "PRIMARY KEY (%s))",
					TBL_NAME_CONTENTS,
					COL_NAME_CATEGORY,
					COL_NAME_CID,
					COL_NAME_K,
					COL_NAME_M,
					COL_NAME_NUMRCV,
					COL_NAME_RECVDATE,
					COL_NAME_RECV,
					COL_NAME_CID);
			
			// The transaction makes the two CREATE statements take effect together.
			db.beginTransaction();
			try {
				db.execSQL(creContentTbl);
				db.execSQL(creFragmentTbl);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
}
