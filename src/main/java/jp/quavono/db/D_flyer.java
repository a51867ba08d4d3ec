/*
 * Holds one flyer row (its branch, image, display dates, modification stamp and up to two link
 * buttons) and builds an array of them from a SQL query. getFromDb can be called on any instance:
 * it returns new objects and leaves the receiver as it was. Until a setter runs, each field holds
 * 0 or an empty string.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One flyer of a branch. The link button titles and urls are "" when a button is not shown.
 */
public class D_flyer implements Serializable {

	private int branch = 0;
	private int id = 0;
	private String image = "";
	private String startdate = "";
	private String enddate = "";
	private String modified = "";
	private String linkButton1Title = "";
	private String linkButton1Url = "";
	private String linkButton2Title = "";
	private String linkButton2Url = "";

	public void setBranch(int i) {
		branch = i;
	}

	public void setId(int i) {
		id = i;
	}

	public void setImage(String s) {
		image = s;
	}

	public void setStartdate(String s) {
		startdate = s;
	}

	public void setEnddate(String s) {
		enddate = s;
	}

	public void setModified(String s) {
		modified = s;
	}

	public void setLinkButton1Title(String s) {
		linkButton1Title = s;
	}

	public void setLinkButton1Url(String s) {
		linkButton1Url = s;
	}

	public void setLinkButton2Title(String s) {
		linkButton2Title = s;
	}

	public void setLinkButton2Url(String s) {
		linkButton2Url = s;
	}

	public int getBranch() {
		return branch;
	}

	public int getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getStartdate() {
		return startdate;
	}

	public String getEnddate() {
		return enddate;
	}

	public String getModified() {
		return modified;
	}

	public String getLinkButton1Title() {
		return linkButton1Title;
	}

	public String getLinkButton1Url() {
		return linkButton1Url;
	}

	public String getLinkButton2Title() {
		return linkButton2Title;
	}

	public String getLinkButton2Url() {
		return linkButton2Url;
	}

	/**
	 * Columns are read by position: branch, id, image, startdate, enddate, modified, then title and
	 * url of link button 1 and of link button 2. An empty result gives an empty array.
	 */
	public D_flyer[] getFromDb(SQLiteDatabase db, String sql) {
		// The query runs with no bound arguments, so any values must already be inside sql.
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		// The array is sized from the row count first. With zero rows the loop never runs and an
		// empty array is returned.
		D_flyer[] datas = new D_flyer[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_flyer();

			// Values are read by index, not by column name. The caller's select list must
			// therefore give these ten columns in exactly this order, or fields of the same type
			// silently swap.
			datas[i].setBranch(items.getInt(0));
			datas[i].setId(items.getInt(1));
			datas[i].setImage(items.getString(2));
			datas[i].setStartdate(items.getString(3));
			datas[i].setEnddate(items.getString(4));
			datas[i].setModified(items.getString(5));
			datas[i].setLinkButton1Title(items.getString(6));
			datas[i].setLinkButton1Url(items.getString(7));
			datas[i].setLinkButton2Title(items.getString(8));
			datas[i].setLinkButton2Url(items.getString(9));

			// Stepping once per row keeps the cursor in step with i. The loop is bounded by
			// getCount, so moveToNext's result is not needed.
			items.moveToNext();
		}
		// The cursor is closed before returning. The objects have already copied their values, so
		// they stay usable.
		items.close();

		return datas;
	}

}
