/*
 * Value object for one branch row, filled by getFromDb, which reads the columns by position in the
 * order of the branch table. Every field starts at zero or "". The class is Serializable so
 * instances can be passed in a Bundle.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One branch. lat and lon are degrees; outerUrl is "" when the branch has no web page.
 */
public class D_branch implements Serializable {

	private int id = 0;
	private String name = "";
	private int area = 0;
	/**
	 * Degrees, read from a REAL column with getDouble.
	 */
	private double lat = 0;
	private double lon = 0;
	private int relation = 0;
	private int relationUnit = 0;
	private String outerUrl = "";
	private String image = "";
	private String text = "";
	private String place = "";
	private String phone = "";
	private String modified = "";

	public void setId(int i) {
		id = i;
	}

	public void setName(String s) {
		name = s;
	}

	public void setArea(int i) {
		area = i;
	}

	public void setLat(double d) {
		lat = d;
	}

	public void setLon(double d) {
		lon = d;
	}

	public void setRelation(int i) {
		relation = i;
	}

	public void setRelationUnit(int i) {
		relationUnit = i;
	}

	public void setOuterUrl(String s) {
		outerUrl = s;
	}

	public void setImage(String s) {
		image = s;
	}

	public void setText(String s) {
		text = s;
	}

	public void setPlace(String s) {
		place = s;
	}

	public void setPhone(String s) {
		phone = s;
	}

	public void setModified(String s) {
		modified = s;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getArea() {
		return area;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public int getRelation() {
		return relation;
	}

	public int getRelationUnit() {
		return relationUnit;
	}

	public String getOuterUrl() {
		return outerUrl;
	}

	public String getImage() {
		return image;
	}

	public String getText() {
		return text;
	}

	public String getPlace() {
		return place;
	}

	public String getPhone() {
		return phone;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Columns are read by position: id, name, area, lat, lon, relation, relationUnit, outerUrl,
	 * image, text, place, phone, modified. An empty result gives an empty array.
	 */
	public D_branch[] getFromDb(SQLiteDatabase db, String sql) {
		// No selection arguments are passed, so sql must be complete. Its first thirteen columns
		// must follow this class's order, or values land in the wrong fields.
		Cursor items = db.rawQuery(sql, null);

		// An empty result makes moveToFirst return false, the array has length 0, and the loop
		// does not run.
		items.moveToFirst();

		D_branch[] datas = new D_branch[items.getCount()];

		items.moveToFirst();
		// Row i of the cursor fills slot i, so the array keeps the query's order.
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_branch();

			datas[i].setId(items.getInt(0));
			datas[i].setName(items.getString(1));
			datas[i].setArea(items.getInt(2));
			datas[i].setLat(items.getDouble(3));
			datas[i].setLon(items.getDouble(4));
			datas[i].setRelation(items.getInt(5));
			datas[i].setRelationUnit(items.getInt(6));
			datas[i].setOuterUrl(items.getString(7));
			datas[i].setImage(items.getString(8));
			datas[i].setText(items.getString(9));
			datas[i].setPlace(items.getString(10));
			datas[i].setPhone(items.getString(11));
			datas[i].setModified(items.getString(12));

			items.moveToNext();
		}
		// The cursor is closed before returning.
		items.close();

		return datas;
	}

}
