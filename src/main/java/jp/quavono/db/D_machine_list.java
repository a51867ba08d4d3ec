/*
 * Holds one machine-list row (id, branch, kishu_db number, name and a count) and reads arrays of
 * them from a SQLite query supplied by the caller.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_machine_list implements Serializable {

	private int id = 0;
	private int branch = 0;
	private int kishu_db = 0;
	private int count = 0;
	private String name = "";
	
	public void setId(int i) {
		id = i;
	}
	
	public void setBranch(int i) {
		branch = i;
	}

	public void setKishuDb(int i) {
		kishu_db = i;
	}
	
	public void setName(String s) {
		name = s;
	}
	
	public void setCount(int i) {
		count = i;
	}
	
	public int getId() {
		return id;
	}
	
	public int getBranch() {
		return branch;
	}

	public int getKishuDb() {
		return kishu_db;
	}

	
	public String getName() {
		return name;
	}

	
	public int getCount() {
		return count;
	}
	
	/**
	 * Expects columns in the order id, branch, kishu_db, name, count (indexes 0 to 4). Name comes
	 * before count here even though the fields are declared the other way round. An empty result
	 * gives an empty array.
	 */
	public D_machine_list[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_machine_list[] datas = new D_machine_list[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_machine_list();

			datas[i].setId(items.getInt(0));
			datas[i].setBranch(items.getInt(1));
			datas[i].setKishuDb(items.getInt(2));
			datas[i].setName(items.getString(3));
			datas[i].setCount(items.getInt(4));

			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
}
