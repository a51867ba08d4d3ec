/*
 * Adapter that turns a list of strings into side-menu rows. The constructor reads a text color
 * setting from the database once, and getView applies it to every row's title. Items are returned
 * by position, and each item's id is its position.
 */
package jp.quavono.sidemenu;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_setting;

public class MenuAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> items;
	private Context context;
	private String settingTextSideColor;

	public MenuAdapter(Context context, ArrayList<String> items, Activity activity) {
		this.context = context;
		this.items = items;

		inflater = LayoutInflater.from(context);

		// The setting is read inside a transaction that is ended without being marked successful;
		// nothing is written here.
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		db.beginTransaction();

		D_setting dSetting = new D_setting(db);
		settingTextSideColor = dSetting.getValue("color/text_side_solid");

		db.endTransaction();
		db.close();

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated for every call, so recycled views passed in as convertView are not
		// reused.
		View row = inflater.inflate(R.layout.include_side, null);

		TextView textView;

		textView = (TextView) row.findViewById(R.id.menu_title);
		// An empty setting keeps the layout's own text color. A non-empty value must be a format
		// Color.parseColor accepts, such as "#RRGGBB", or it throws.
		if(settingTextSideColor.length() != 0){
			textView.setTextColor(Color.parseColor(settingTextSideColor));
		}
		textView.setText(getItem(position));

		return row;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
