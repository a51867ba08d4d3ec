/*
 * A plain serializable holder for one home-screen flyer: a branch id, an image, a link url, a
 * display window and a modification stamp. It has no database code of its own and is filled and
 * read only through its accessors.
 */
package jp.quavono.db;

import java.io.Serializable;

/**
 * One flyer on the flyer home screen. Only written to the database; readers map the rows into
 * D_information.
 */
public class D_flyer_home implements Serializable {

	/**
	 * Each field starts at 0 or an empty string, so a new object's getters return no null until a
	 * setter stores one.
	 */
	private int id = 0;
	private int branch = 0;
	private String image = "";
	private String url = "";
	private String startdate = "";
	private String enddate = "";
	private String modified = "";

	public void setId(int i) {
		id = i;
	}

	public void setBranch(int i) {
		branch = i;
	}

	public void setImage(String s) {
		image = s;
	}

	public void setUrl(String s) {
		url = s;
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

	public int getId() {
		return id;
	}

	public int getBranch() {
		return branch;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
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

}
