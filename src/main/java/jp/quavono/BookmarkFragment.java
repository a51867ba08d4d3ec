/*
 * Lists the rows of the bookmark table and lets the user open or delete them. createView reads
 * every row into d_bookmark, ordered by id, inflates the fragment layout and calls showBookmark.
 * showBookmark adds one inflated row per array entry, and each row's views store their array index
 * as a tag. A title tap opens WebActivity with the row's URL. A delete tap asks for confirmation,
 * deletes the row, reloads d_bookmark and rebuilds the whole list so the tags again match the
 * array.
 */
package jp.quavono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_bookmark;

import org.apache.commons.lang.math.NumberUtils;

public class BookmarkFragment extends Fragment{
	private View						view = null;
	private LinearLayout				bookmarkListLayout;
	/**
	 * Row i on screen is d_bookmark[i]; the click listeners rely on this link through their string
	 * tags.
	 */
	private D_bookmark[]				d_bookmark;
	private DBHelper					dbHelper;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dbHelper = new DBHelper(getActivity());
		createView();
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}


    // 画面作成
	private void createView(){
		// データを取得
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
		// The transaction is ended without being marked successful, which rolls it back; this only
		// reads data, so nothing is lost.
		db.endTransaction();
		db.close();

		view = getActivity().getLayoutInflater().inflate(R.layout.fragment_bookmark, null);
		bookmarkListLayout = (LinearLayout)view.findViewById(R.id.bookmarkListLayout);

		showBookmark();
	}

	// ブックマーク表示
	private void showBookmark(){
		for(int i=0; i<d_bookmark.length; i++){
			// Passing bookmarkListLayout as root appends the new row to it.
			getActivity().getLayoutInflater().inflate(
					R.layout.include_favorite_nopush,
					bookmarkListLayout);

			// findViewById returns the first match, so the id is cleared below once the view is
			// set up; this leaves the newest row's view as the only one still holding that id.
			TextView favoriteText = (TextView)view.findViewById(R.id.favorite_text);
			favoriteText.setText(Html.fromHtml("<u>"+d_bookmark[i].getTitle()+"</u>"));
			favoriteText.setId(0);
			// The tag is the array index as a string; NumberUtils.toInt turns it back and gives 0
			// if it cannot parse.
			favoriteText.setTag(""+i);
			favoriteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int row = NumberUtils.toInt((String)v.getTag());
		    		// A bookmark with an empty URL ignores the tap.
		    		if(d_bookmark[row].getUrl().length()>0){
						// urlを開く
			    		Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("url",d_bookmark[row].getUrl());
						startActivity(intent);
		    		}
				}
			});

			ImageView favoriteDelete = (ImageView)view.findViewById(R.id.favorite_btn_delete);
			favoriteDelete.setId(0);
			favoriteDelete.setTag(""+i);
			favoriteDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int tagNumber = NumberUtils.toInt((String)v.getTag());
					DialogInterface.OnClickListener dialogConfirm = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							// The row is deleted by its database id, and the array is reloaded in
							// the same transaction so that later indexes match the remaining rows.
							db.execSQL("delete from `bookmark` where `id`="+d_bookmark[tagNumber].getId());
							d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
							// Marking the transaction successful makes endTransaction commit the
							// delete.
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
							// All rows are cleared and rebuilt from the new array, so each tag is
							// renumbered from 0.
							bookmarkListLayout.removeAllViewsInLayout();
							showBookmark();
						}
					};
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.comment_delete_bookmark))
						.setPositiveButton(getString(R.string.btn_yes), dialogConfirm)
						.setNegativeButton(getString(R.string.btn_no), null)
						.create();
					alertDialog.show();
				}
			});

		}
	}
}
