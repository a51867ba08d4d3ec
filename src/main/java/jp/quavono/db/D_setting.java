/*
 * Holds one setting row (id, title, value, rule, modified) and can also look up a single value by
 * its title. The no-argument constructor gives a plain record with empty defaults and no database.
 * The constructor taking a database stores it for getValue and leaves the record fields null.
 * getFromDb works on either kind of instance because it uses its own db argument.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class D_setting implements Serializable {
	
	private SQLiteDatabase db;

	private int id;
	private String title;
	private String value;
	private String rule;
	private String modified;

	public D_setting() {
		id = 0;
		title = "";
		value = "";
		rule = "";
		modified = "";
	}

	public void setId(int i) {
		id = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setValue(String s) {
		value = s;
	}
		
	public void setRule(String s) {
		rule = s;
	}
	
	public void setModified(String s) {
		modified = s;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
	
	public String getRule() {
		return rule;
	}
	
	public String getModified() {
		return modified;
	}
	
	public D_setting[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_setting[] datas = new D_setting[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_setting();

			datas[i].setId(items.getInt(0));
			datas[i].setTitle(items.getString(1));
			datas[i].setValue(items.getString(2));
			datas[i].setRule(items.getString(3));
			datas[i].setModified(items.getString(4));

			items.moveToNext();
		}

		items.close();

		return datas;
	}
	
	/**
	 * Only this constructor sets db, so getValue must be called on an instance built here.
	 */
	public D_setting(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns the value column of the first row whose title equals s. escapeSql doubles single
	 * quotes, so it's becomes it''s inside the literal. The method returns "" when no row matches
	 * or the stored value is null or empty.
	 */
	public String getValue(String s) {
		String value = "";
		Cursor items = db.rawQuery("select value from setting where title='" + StringEscapeUtils.escapeSql(s)  + "'", null);
		items.moveToFirst();

		if (items.getCount() > 0) {
			value = items.getString(0);
			items.moveToNext();
		}
		items.close();
		if (value == null || value.length() == 0) {
			value = "";
		}
		return value;
	}


	
}
