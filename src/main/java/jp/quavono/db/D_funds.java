/*
 * Holds one funds record (date, bet, refund, branch and machine names, memo, modification stamp)
 * and builds arrays of such records from SQLite query results. Callers pass their own SQL to
 * getFromDb or getFunds on any instance. Each method returns new objects filled by column position
 * and leaves the instance it is called on unchanged.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_funds implements Serializable {

	private int id = 0;
	private int bet = 0;
	private int refund = 0;
	
	private String date = "";
	private String branchName = "";
	private String machineName = "";
	private String memo = "";
	private String modified = "";
	
	public void setDate(String s) {
		date = s;
     }
		
	public void setId(int i) {
		id = i;
	}
	
	public void setBranchName(String s) {
		branchName = s;
	}

	public void setMachineName(String s) {
		machineName = s;
	}

	public void setBet(int i) {
		bet = i;
	}

	public void setRefund(int i) {
		refund = i;
	}

	public void setMemo(String s) {
		memo = s;
	}
	
	public void setModified(String s) {
		modified = s;
	}		
	
	public String getDate() {
		return date;
	}
	
	public int getId() {
		return id;
	}
	
	public String getBranchName() {
		return branchName;
	}

	public String getMachineName() {
		return machineName;
	}

	public int getBet() {
		return bet;
	}
	
	
	public int getRefund() {
		return refund;
	}

	public String getMemo() {
		return memo;
	}
	
	public String getModified() {
		return modified;
	}	
	/**
	 * Maps every result row to a new object by position: column 0 date, 1 id, 2 branch name, 3
	 * machine name, 4 bet, 5 refund, 6 memo, 7 modified. The SQL must select its columns in
	 * exactly that order, and a query with no rows yields an empty array.
	 */
	public D_funds[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_funds[] datas = new D_funds[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_funds();

			datas[i].setDate(items.getString(0));
			datas[i].setId(items.getInt(1));
			datas[i].setBranchName(items.getString(2));
			datas[i].setMachineName(items.getString(3));
			datas[i].setBet(items.getInt(4));
			datas[i].setRefund(items.getInt(5));
			datas[i].setMemo(items.getString(6));
			datas[i].setModified(items.getString(7));

			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
	/**
	 * Fills only date, bet and refund from columns 0, 1 and 2. The other fields keep their
	 * defaults, so id is 0 and the names and memo are empty strings.
	 */
	public D_funds[] getFunds(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_funds[] datas = new D_funds[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_funds();

			datas[i].setDate(items.getString(0));			
			datas[i].setBet(items.getInt(1));
			datas[i].setRefund(items.getInt(2));

			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
}
