/*
 * Shows the user's favorite areas and branches and lets them be edited, reading and writing the
 * favorite_area and favorite_branch SQLite tables through DBHelper. createView loads the area and
 * branch master lists once and fills each section in normal mode, where each favorite gets a row
 * with a notify toggle and a delete button. onClick swaps a section into a checkbox select mode
 * and back, and each swap clears and rebuilds that section's layout. The two select modes share
 * areaSelected and btnSelectArea, and onClick closes the other section whenever one opens. Each
 * edit opens, commits and closes its own database handle, area edits stamp a time in shared
 * preferences, and onPause hands the result to the host activity.
 */
package jp.quavono;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_area;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_favorite;
import jp.quavono.db.D_flyer;
import jp.quavono.normal2d.MainActivity;
import jp.quavono.util.GeofenceService;
import jp.quavono.util.OriginalUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Implements OnClickListener only for the two add/close buttons; every row control gets its own
 * anonymous listener.
 */
public class MyPageFragment extends Fragment implements OnClickListener{
	/**
	 * Holds this fragment so the branch row listeners can pass it to startActivityFromFragment.
	 */
	private Fragment fragment;
	/**
	 * Source of every database handle; each use opens a writable database and closes it again
	 * before returning.
	 */
	private DBHelper dbHelper;
	private SharedPreferences sp;
	/**
	 * Root of the inflated layout; every findViewById in this class searches it, so rows must be
	 * attached beneath it before their controls are looked up.
	 */
	private View view=null;
	private String title="";
	private String image="";
	private String content="";
	
	private LinearLayout favoriteAreaLayout;
	private LinearLayout favoriteBranchLayout;
	private LinearLayout gpsPushLayout;
	private TextView btnShowArea;
	private TextView btnShowBranch;
	private TextView btnShowMachine;
	/**
	 * Checkboxes of the select modes, indexed like d_area and d_branch; listeners find their row
	 * by comparing the clicked view against these entries.
	 */
	private ImageView[] btnSelectArea;
	private ImageView[] btnSelectBranch;
	/**
	 * Master lists loaded once in createView; their order (areas by sort, branches by area then
	 * id) fixes the indexes used by every select-mode array.
	 */
	private D_area[] d_area;
	private D_branch[] d_branch;
	/**
	 * Holds whatever the last query returned: joined rows with names in normal mode, raw table
	 * rows in select mode; the string tags on row controls index into it.
	 */
	private D_favorite[] d_favorite_area;
	private D_favorite[] d_favorite_branch;
	/**
	 * Checked state per index of d_area and d_branch, rebuilt each time a select mode opens;
	 * showAreaSelect and showBranchSelect both replace areaSelected.
	 */
	private boolean[] areaSelected;
	private boolean[] branchSelected;
	
	/**
	 * True while the matching section shows its select mode; onClick reads them to decide between
	 * opening and closing.
	 */
	private boolean areaShown=false;
	private boolean branchShown=false;
	
	private Bitmap bmpImage;
	/**
	 * Filled in createView and read by showBranchSelect to turn dp into pixels.
	 */
	private DisplayMetrics dispMetrics;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before createView because listeners built during it refer to this field.
		fragment=this;
		dbHelper=new DBHelper(getActivity());
		sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// createView assigns view, so it must run before the return.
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
	
	private void createView() {
		Point size = new Point();
    	WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
    	Display disp = wm.getDefaultDisplay();
		OriginalUtil.overrideGetSize(disp, size);
		int x = size.x < size.y ? size.x : size.y;
		int y = size.x < size.y ? size.y : size.x;
		
		dispMetrics = new DisplayMetrics();
		disp.getMetrics(dispMetrics);
		int dpi = dispMetrics.densityDpi;
		
		// Only reads happen here; the transaction is never marked successful, so ending it rolls
		// back, which changes nothing.
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_area=(new D_area()).getFromDb(db, "select * from `area` order by `sort`");
		d_branch=(new D_branch()).getFromDb(db, "select * from `branch` order by `area`,`id`");
		db.endTransaction();
		db.close();
		
		// Sized once to the master lists; the select modes fill these slots by the same indexes as
		// d_area and d_branch.
		btnSelectArea=new ImageView[d_area.length];
		btnSelectBranch=new ImageView[d_branch.length];
		
		// Inflated without a parent; onCreateView returns it for the framework to attach.
		view=getActivity().getLayoutInflater().inflate(R.layout.fragment_mypage, null);
		
		// エリア
		favoriteAreaLayout=(LinearLayout)view.findViewById(R.id.favoriteAreaListLayout);
		btnShowArea=(TextView)view.findViewById(R.id.mypage_btn_show_area);
		btnShowArea.setOnClickListener(this);
		btnShowArea.setText(getActivity().getResources().getString(R.string.btn_add));
		// The section starts in normal mode, so the button shows the add label and a press opens
		// select mode.
		showFavoriteArea();
		areaShown=false;
		
		// 支店
		favoriteBranchLayout=(LinearLayout)view.findViewById(R.id.favoriteBranchListLayout);
		btnShowBranch=(TextView)view.findViewById(R.id.mypage_btn_show_branch);
		btnShowBranch.setOnClickListener(this);
		btnShowBranch.setText(getActivity().getResources().getString(R.string.btn_add));
		showFavoriteBranch();
		
		// GPSプッシュ
		gpsPushLayout=(LinearLayout)view.findViewById(R.id.gpsPushListLayout);
		// The GPS section is shown only when gps_push_busy is true; otherwise the whole block is
		// GONE and showGPSPush never runs.
		if (sp.getBoolean("gps_push_busy", false)) {
			((LinearLayout)view.findViewById(R.id.gpsPushLayout)).setVisibility(View.VISIBLE);
			showGPSPush();
		} else {
			((LinearLayout)view.findViewById(R.id.gpsPushLayout)).setVisibility(View.GONE);
		}
		
		String version="";
		PackageManager pm = getActivity().getPackageManager();
		// If the package lookup fails, version stays empty and the label ends in a bare v.
		try {
	    	PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
	    	version=packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e){}
		String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		((TextView)view.findViewById(R.id.androidid)).setText(getActivity().getString(R.string.etc_android_id) + androidId + " v" + version);
	}
	
	private void showFavoriteArea() {
		((RelativeLayout)view.findViewById(R.id.areaFavoriteLabel)).setVisibility(View.VISIBLE);
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_favorite_area=(new D_favorite()).getFromDb(db, 
				"select `favorite_area`.`id`, `area`.`name`, '', `favorite_area`.`notify`, `favorite_area`.`sort`"
				+ " from `favorite_area` inner join `area` on `favorite_area`.`id` = `area`.`id` order by `favorite_area`.`sort`");
		db.endTransaction();
		db.close();

		// Each pass appends one include_favorite row and then fetches its controls with
		// findViewById on the whole view. That lookup returns the first match, so each control's
		// id is set to 0 once configured; the next pass then finds the row just inflated instead
		// of an earlier one.
		for (int i = 0; i < d_favorite_area.length; i++) {
			getActivity().getLayoutInflater().inflate(R.layout.include_favorite, favoriteAreaLayout);
			TextView t = (TextView)view.findViewById(R.id.favorite_text);
			t.setText(d_favorite_area[i].getName());
			t.setId(0);
			
			ToggleButton b = (ToggleButton)view.findViewById(R.id.favorite_toggle);
			b.setChecked(d_favorite_area[i].getNotify() == 1);
			b.setId(0);
			// The row index is stored as a string tag and parsed back in the listener, so it
			// points into d_favorite_area as loaded by this call.
			b.setTag("" + i);
			b.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int i = NumberUtils.toInt((String)(buttonView.getTag()));
					// Keeps the in-memory row in step with the table before writing.
					d_favorite_area[i].setNotify(isChecked ? 1 : 0);
					
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					db.execSQL("update `favorite_area` set notify=" + (isChecked ? 1 : 0) + " where `id`=" + d_favorite_area[i].getId());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					
					String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
					// Any change to favorite areas records the current local time under
					// registeredFavoriteAreaTime, formatted as yyyy-MM-dd HH:mm:ss.
					sp.edit().putString("registeredFavoriteAreaTime", now).commit();
				}
			});
			
			ImageView d = (ImageView)view.findViewById(R.id.favorite_btn_delete);
			d.setId(0);
			// With one favorite or none the delete button is hidden, and INVISIBLE keeps its space
			// in the row; so the last favorite area cannot be removed from this list.
			if (d_favorite_area.length <= 1) {
				d.setVisibility(View.INVISIBLE);
			}
			else {
				d.setTag("" + i);
				d.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = NumberUtils.toInt((String)(v.getTag()));
						
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						db.execSQL("delete from `favorite_area` where `id`=" + d_favorite_area[i].getId());
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
						// The list is cleared and rebuilt from the table so row indexes and tags
						// match the shortened array.
						favoriteAreaLayout.removeAllViewsInLayout();
						showFavoriteArea();
						
						String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
						sp.edit().putString("registeredFavoriteAreaTime", now).commit();
					}
				});
			}
		}
	}
	/**
	 * Replaces the favorite list with one checkbox row per area, checked when that area's id is
	 * found in favorite_area.
	 */
	private void showAreaSelect() {
		((RelativeLayout)view.findViewById(R.id.areaFavoriteLabel)).setVisibility(View.GONE);
		areaSelected=new boolean[d_area.length];

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_favorite_area=(new D_favorite()).getFromDb(db, "select * from `favorite_area` order by `sort`");
		db.endTransaction();
		db.close();
		
		// These params objects are shared by every row; the text params are copied per row because
		// each row adds its own LEFT_OF rule.
		LinearLayout.LayoutParams fp0Params=
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
		fp0Params.topMargin=10;
		RelativeLayout.LayoutParams wp0Params=
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		wp0Params.leftMargin=20;
		wp0Params.rightMargin=10;
		wp0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		wp0Params.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams wp1Params=
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		wp1Params.rightMargin=10;
		wp1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		wp1Params.addRule(RelativeLayout.CENTER_VERTICAL);

		for(int i=0;i<d_area.length;i++) {
			boolean selected=false;
			for (int j=0;j<d_favorite_area.length;j++)
				if (d_favorite_area[j].getId()==d_area[i].getId()) {selected=true;break;}
			
			ImageView iv;
			RelativeLayout rl;
			// The checkbox id lets the text be placed left of it; for example row 2 gets id 200.
			int baseId=i*100;
			
			iv=btnSelectArea[i]=new ImageView(getActivity());
			iv.setImageResource(selected?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
			
			iv.setId(baseId);
			
			rl=new RelativeLayout(getActivity());
			rl.addView(iv, wp0Params);
			TextView tv=new TextView(getActivity());
			tv.setText(d_area[i].getName());
			tv.setTextColor(getActivity().getResources().getColor(R.color.text_news_content));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// The rule is added to the shared template before copying, so each copy points at this
			// row's checkbox; the next pass overwrites it.
			wp1Params.addRule(RelativeLayout.LEFT_OF, baseId);
			rl.addView(tv, new RelativeLayout.LayoutParams(wp1Params));
			
			favoriteAreaLayout.addView(rl, fp0Params);
			areaSelected[i]=selected;
			btnSelectArea[i].setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					int i;
					boolean changeBranch=false;
					// The row is found by identity against btnSelectArea rather than by tag.
					for(i=0;i<d_area.length;i++) if (view==btnSelectArea[i]) break;
					areaSelected[i]=!areaSelected[i];
					btnSelectArea[i].setImageResource(areaSelected[i]?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
					
					SQLiteDatabase db=dbHelper.getWritableDatabase();
					db.beginTransaction();
					d_favorite_area=(new D_favorite()).getFromDb(db, "select * from `favorite_area` order by `sort`");
					// Checking an area stores it with notify 1 and its master sort, then adds
					// every branch of that area not already in favorite_branch; unchecking deletes
					// only the favorite_area row and leaves its branches as favorites.
					if (areaSelected[i]) {
						// エリア登録
						db.execSQL("replace into `favorite_area` values("
							+ d_area[i].getId() + ","
							+ "'" + StringEscapeUtils.escapeSql(d_area[i].getName()) + "',"
							+ "'',1," + d_area[i].getSort() + ")");
						
						D_favorite fb[] = (new D_favorite()).getFromDb(db, "select * from `favorite_branch` order by `id`");
						// Sort values continue after the largest sort already in favorite_branch.
						// With no existing favorite branches, the new ones get 0, 1, 2 and so on.
						int lastSort = 0;
						for (int j = 0; j < d_branch.length; j++) {
							if (d_branch[j].getArea() == d_area[i].getId()) {
								boolean duplicateBranch = false;
								for (int k = 0; k < fb.length; k++) {
									if (d_branch[j].getId() == fb[k].getId()) {
										duplicateBranch = true;
									}
									// Example: with stored sorts 0 and 3, lastSort becomes 4, and
									// two added branches get 4 and 5; later passes leave it alone
									// because it already exceeds every stored sort.
									if (lastSort <= fb[k].getSort()) lastSort = fb[k].getSort() + 1;
								}
								if (!duplicateBranch) {
									// 支店登録
									db.execSQL("replace into `favorite_branch` values("
										+ d_branch[j].getId() + ","
										+ "'" + StringEscapeUtils.escapeSql(d_branch[j].getName()) + "',"
										+ "'" + StringEscapeUtils.escapeSql(d_branch[j].getOuterUrl()) + "',1," + (lastSort++) + ")");
									// Marks that the branch section has to be redrawn once the
									// transaction commits.
									changeBranch = true;
								}
							}
						}
					}
					else {
						// エリア削除
						db.execSQL("delete from `favorite_area` where `id`=" + d_area[i].getId());
					}
					// All writes of this click commit together; the handle closes before the
					// branch section is redrawn.
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					
					String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
					sp.edit().putString("registeredFavoriteAreaTime", now).commit();
					// Redraws the branch section in normal mode only when branches were added,
					// which also closes its select mode if it was open.
					if (changeBranch) showBranchListNormal();
				}
			});
		}
	}
	
	/**
	 * Normal branch list: joins favorite_branch with branch so the name and outer_url come from
	 * the master table, ordered by favorite id.
	 */
	private void showFavoriteBranch() {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_favorite_branch = (new D_favorite()).getFromDb(db, 
				"select `favorite_branch`.`id`, `branch`.`name`, `branch`.`outer_url`, `favorite_branch`.`notify`, `favorite_branch`.`sort`"
						+ " from `favorite_branch` inner join `branch` on `favorite_branch`.`id` = `branch`.`id` order by `favorite_branch`.`id`");
		db.endTransaction();
		db.close();
		
		for (int i = 0; i < d_favorite_branch.length; i++) {
			getActivity().getLayoutInflater().inflate(R.layout.include_favorite, favoriteBranchLayout);
			TextView t = (TextView)view.findViewById(R.id.favorite_text);
			// Wraps the name in u tags and renders it with Html.fromHtml to underline it.
			t.setText(Html.fromHtml("<u>" + d_favorite_branch[i].getName() + "</u>"));
			t.setId(0);
			t.setTag("" + i);
			t.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = NumberUtils.toInt((String)(v.getTag()));
					
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					// Each tap logs the branch id with the local time in branch_log, committed
					// before any screen is opened.
					db.execSQL("insert into `branch_log` values(" + d_favorite_branch[i].getId() + ",datetime('now','localtime'))");
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					
					SQLiteDatabase db1 = dbHelper.getWritableDatabase();
					db1.beginTransaction();
					D_flyer d_flyer[] = (new D_flyer()).getFromDb(db1, "select * from flyer where branch=" + d_favorite_branch[i].getId() + ";");
					db1.endTransaction();
					db1.close();
					
					// Picks the screen: the first flyer row wins when its id is positive or it has
					// an image; otherwise a non-empty url opens WebActivity; otherwise the branch
					// details open in ContentActivity.
					if (d_flyer != null && d_flyer.length != 0 && (d_flyer[0].getId() > 0 || d_flyer[0].getImage().length() != 0)) {
						Intent intent = new Intent(getActivity(), ChirashiActivity.class);
						intent.putExtra("image", d_flyer[0].getImage());
						intent.putExtra("url", d_favorite_branch[i].getUrl());
						intent.putExtra("branchId", d_favorite_branch[i].getId());

						// Started through the fragment with request code 0, so any result is
						// routed back to this fragment.
						getActivity().startActivityFromFragment(fragment, intent, 0);
					}
					else if (d_favorite_branch[i].getUrl().length() > 0) {
						Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("url", d_favorite_branch[i].getUrl());
						startActivity(intent);
					}
					else {
						SQLiteDatabase db2 = dbHelper.getWritableDatabase();
						db2.beginTransaction();
						// The branch row is read again by id for the fields the joined favorite
						// row lacks; this local d_branch shadows the field.
						D_branch d_branch[] = (new D_branch()).getFromDb(db2, "select * from `branch` where `id`=" + d_favorite_branch[i].getId());
						db2.endTransaction();
						db2.close();
						Intent intent = new Intent(getActivity(), ContentActivity.class);
						intent.putExtra("title", d_branch[0].getName());
						intent.putExtra("image", d_branch[0].getImage());
						intent.putExtra("content", d_branch[0].getPlace() + "<br>" + d_branch[0].getPhone() + "<br><br>" + d_branch[0].getText());
						startActivity(intent);
					}
				}
			});
			
			ToggleButton b = (ToggleButton)view.findViewById(R.id.favorite_toggle);
			b.setChecked(d_favorite_branch[i].getNotify() == 1);
			b.setId(0);
			b.setTag("" + i);
			b.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int i = NumberUtils.toInt((String)(buttonView.getTag()));
					// Unlike the area toggle, this writes no timestamp to preferences.
					d_favorite_branch[i].setNotify(isChecked ? 1 : 0);
					
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					db.execSQL("update `favorite_branch` set notify=" + (isChecked ? 1 : 0) + " where `id`=" + d_favorite_branch[i].getId());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			});
			
			ImageView d = (ImageView)view.findViewById(R.id.favorite_btn_delete);
			d.setId(0);
			// Same rule as the area list: when only one favorite branch remains it has no delete
			// button.
			if (d_favorite_branch.length <= 1) {
				d.setVisibility(View.INVISIBLE);
			}
			else {
				d.setTag("" + i);
				d.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = NumberUtils.toInt((String)(v.getTag()));
						
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						db.execSQL("delete from `favorite_branch` where `id`=" + d_favorite_branch[i].getId());
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
						// Rebuilding from the table keeps row tags aligned with the new
						// d_favorite_branch.
						favoriteBranchLayout.removeAllViewsInLayout();
						showFavoriteBranch();
					}
				});
			}
		}
	}
	/**
	 * Branch select mode: one header row per area with a select-all checkbox, followed by a
	 * checkbox row for each branch of that area.
	 */
	private void showBranchSelect() {
		((RelativeLayout)view.findViewById(R.id.branchFavoriteLabel)).setVisibility(View.GONE);

		// Both arrays are replaced here, so any checkbox state left by the area select mode is
		// discarded.
		areaSelected=new boolean[d_area.length];
		branchSelected=new boolean[d_branch.length];

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_favorite_branch=(new D_favorite()).getFromDb(db, "select * from `favorite_branch` order by `id`");
		db.endTransaction();
		db.close();
		
		LinearLayout.LayoutParams fp0Params=
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
		fp0Params.topMargin=10;
		RelativeLayout.LayoutParams wp0Params=
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		wp0Params.leftMargin=20;
		wp0Params.rightMargin=10;
		wp0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		wp0Params.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams wp1Params=
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		wp1Params.rightMargin=10;
		wp1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		wp1Params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		for(int i=0;i<d_area.length;i++) {
			// The area checkbox slots are reused for the headers of this mode.
			btnSelectArea[i]=null;

			// エリア内の全支店が登録済みならエリアも選択
			boolean selected=true;
			// An area with no branches stays selected, since nothing clears the flag.
			for (int j=0;j<d_branch.length;j++) {
				if (d_branch[j].getArea()==d_area[i].getId()) {
					boolean hasFavorite = false;
					for (int k=0;k<d_favorite_branch.length;k++) {
						if (d_favorite_branch[k].getId()==d_branch[j].getId()) { hasFavorite=true;break; }
					}
					if (!hasFavorite) selected=false;
				}
			}
			areaSelected[i]=selected;

			ImageView iv;
			RelativeLayout rl;
			// チェックボックスのIDはエリア番号*100＋支店番号
			int baseId=i*100;
			
			iv=btnSelectArea[i]=new ImageView(getActivity());
			iv.setImageResource(selected?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
			
			iv.setId(baseId);
			
			rl=new RelativeLayout(getActivity());
			rl.addView(iv, wp0Params);
			TextView tv=new TextView(getActivity());
			tv.setText(d_area[i].getName() + getActivity().getResources().getString(R.string.etc_selectAllInArea));
			tv.setTextColor(getActivity().getResources().getColor(R.color.text_block_header));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Right padding of 30 dp in pixels, for example 60 px at density 2.0, keeps the
			// full-width single-line text clear of the right-aligned checkbox.
			tv.setPadding(0, 0, (int)(dispMetrics.density * 30), 0);
			
			tv.setSingleLine(true);
			
			rl.addView(tv, wp1Params);
			
			rl.setBackgroundColor(getActivity().getResources().getColor(R.color.background_block_header_solid));

			favoriteBranchLayout.addView(rl, fp0Params);
			btnSelectArea[i].setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					int i;
					// The header is found by identity against btnSelectArea.
					for(i=0;i<d_area.length;i++) if (view==btnSelectArea[i]) break;
					areaSelected[i]=!areaSelected[i];
					btnSelectArea[i].setImageResource(areaSelected[i]?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
					
					SQLiteDatabase db=dbHelper.getWritableDatabase();
					db.beginTransaction();
					d_favorite_branch=(new D_favorite()).getFromDb(db, "select * from `favorite_branch` order by `id`");
					// sort starts after the largest existing sort, or at 0 if there are no favorite
					// branches. It grows by one for each branch added below.
					int sort = 0;
					for (int j = 0; j < d_favorite_branch.length; j++) {
						if (sort <= d_favorite_branch[j].getSort()) sort = d_favorite_branch[j].getSort() + 1;
					}
					
					for (int j=0;j<d_branch.length;j++) {
						if (d_branch[j].getArea()==d_area[i].getId()) {
							// Checking the header adds each unselected branch of the area with the
							// next sort and notify 1; unchecking removes each selected one.
							// Branches already in the target state are skipped, so no row is
							// written twice.
							if (areaSelected[i]) {
								if (!branchSelected[j]) {
									branchSelected[j]=true;
									if (btnSelectBranch == null || btnSelectBranch[j] == null) continue;
									btnSelectBranch[j].setImageResource(R.drawable.checkbox_on_background);
									// 支店登録
									db.execSQL("replace into `favorite_branch` values("
										+ d_branch[j].getId() + ","
										+ "'" + StringEscapeUtils.escapeSql(d_branch[j].getName()) + "',"
										+ "'" + StringEscapeUtils.escapeSql(d_branch[j].getOuterUrl()) + "',1," + sort + ")");
									sort++;
								}
							}
							else if (branchSelected[j]) {
								branchSelected[j]=false;
								if (btnSelectBranch == null || btnSelectBranch[j] == null) continue;
								btnSelectBranch[j].setImageResource(R.drawable.checkbox_off_background);
								// 支店削除
								db.execSQL("delete from `favorite_branch` where `id`=" + d_branch[j].getId());
							}
						}
					}
					// All header changes commit as one transaction, and no timestamp is written to
					// preferences.
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			});
			
			// Branch rows follow their header; since d_branch is ordered by area then id, each
			// area's branches come out in id order.
			for (int j=0;j<d_branch.length;j++) {
				if (d_branch[j].getArea()==d_area[i].getId()) {
					selected=false;
					for (int k=0;k<d_favorite_branch.length;k++)
						if(d_favorite_branch[k].getId()==d_branch[j].getId()) {selected=true;break;}
					
					// Example: area index 1 and branch index 7 give id 107; j counts over the
					// whole d_branch array, not within the area.
					int id=baseId+j;
					iv=btnSelectBranch[j]=new ImageView(getActivity());
					iv.setImageResource(selected?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
					iv.setId(id);
					rl=new RelativeLayout(getActivity());
					rl.addView(iv, wp0Params);
					tv=new TextView(getActivity());
					tv.setText(getActivity().getResources().getString(R.string.etc_dot) + d_branch[j].getName());
					tv.setTextColor(getActivity().getResources().getColor(R.color.text_news_content));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					// Unlike the area select mode, the shared wp1Params is used directly, with no
					// LEFT_OF rule.
					rl.addView(tv, wp1Params);
					favoriteBranchLayout.addView(rl, fp0Params);
					branchSelected[j]=selected;
					btnSelectBranch[j].setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							int i;
							// The branch is found by identity against btnSelectBranch.
							for(i=0;i<d_branch.length;i++) if (view==btnSelectBranch[i]) break;
							branchSelected[i]=!branchSelected[i];
							btnSelectBranch[i].setImageResource(branchSelected[i]?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);

							SQLiteDatabase db=dbHelper.getWritableDatabase();
							db.beginTransaction();
							d_favorite_branch=(new D_favorite()).getFromDb(db, "select * from `favorite_branch` order by `id`");
							// Unchecking a branch deletes it and unchecks its area header.
							// Checking inserts it with sort equal to the favorite count plus one,
							// so 3 favorites give 4, then checks the header if every branch of the
							// area is now a favorite.
							if (!branchSelected[i]) {
								// 支店削除
								db.execSQL("delete from `favorite_branch` where `id`=" + d_branch[i].getId());
								
								// 支店の属するエリアのチェックを外す
								for (int j = 0; j < d_area.length; j++) {
									if (d_area[j].getId() == d_branch[i].getArea()) {
										areaSelected[j] = false;
										btnSelectArea[j].setImageResource(R.drawable.checkbox_off_background);
										break;
									}
								}
							}
							else {
								// 支店登録
								db.execSQL("insert into `favorite_branch` values("
									+ d_branch[i].getId() + ","
									+ "'" + StringEscapeUtils.escapeSql(d_branch[i].getName()) + "',"
									+ "'" + StringEscapeUtils.escapeSql(d_branch[i].getOuterUrl()) + "',1," + (d_favorite_branch.length + 1) + ")");
								
								// エリア内の全支店が登録済みならエリアも選択
								boolean areaSingle = true;
								// The snapshot was read before the insert, so the just-clicked branch
								// counts as a favorite from the start.
								for (int j = 0; j < d_branch.length; j++) {
									if (d_branch[j].getArea() != d_branch[i].getArea()) continue;
									
									boolean hasFavorite = d_branch[j].getId() == d_branch[i].getId();
									for (int k = 0; k < d_favorite_branch.length; k++) {
										if (d_favorite_branch[k].getId() == d_branch[j].getId()
												|| d_branch[j].getId() == d_branch[i].getId()) {
											hasFavorite = true;
											break;
										}
									}
									if (!hasFavorite) {
										areaSingle = false;
										break;
									}
								}
								// Only a completed area gets its header checked; an incomplete one
								// keeps its current state.
								if (areaSingle) {
									for (int j = 0; j < d_area.length; j++) {
										if (d_area[j].getId() == d_branch[i].getArea()) {
											areaSelected[j] = true;
											btnSelectArea[j].setImageResource(R.drawable.checkbox_on_background);
											break;
										}
									}
								}
							}
							// The delete or insert and the header update are done before this
							// commit.
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Builds the single GPS push row. It runs after the area and branch lists have set their row
	 * ids to 0, so findViewById reaches this row's controls.
	 */
	private void showGPSPush() {
		getActivity().getLayoutInflater().inflate(R.layout.include_favorite, gpsPushLayout);
		TextView t = (TextView)view.findViewById(R.id.favorite_text);
		t.setText(Html.fromHtml(getString(R.string.label_gps_push)));
		
		ToggleButton b = (ToggleButton)view.findViewById(R.id.favorite_toggle);
		// Defaults to on when the preference has never been written.
		b.setChecked(sp.getBoolean("gps_push", true));
		b.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The preference is committed before the service is started or stopped.
					sp.edit().putBoolean("gps_push", isChecked).commit();
					if (isChecked) {
						Log.d("GeofenceService", "start");
						getActivity().startService(new Intent(getActivity(), GeofenceService.class));
					} else {
						Log.d("GeofenceService", "stop");
						getActivity().stopService(new Intent(getActivity(), GeofenceService.class));
					}
				}
			});
		
		ImageView d = (ImageView)view.findViewById(R.id.favorite_btn_delete);
		// The GPS row cannot be deleted; INVISIBLE keeps the button's space in the row.
		d.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		// Opening one section's select mode closes the other; pressing the same button again
		// returns that section to normal mode.
		if (v == btnShowArea) {
			if (areaShown) {
				showAreaListNormal();
			}
			else {
				showAreaListSelect();
				if (branchShown) showBranchListNormal();
			}
		}
		else if (v == btnShowBranch) {
			if (branchShown) {
				showBranchListNormal();
			}
			else {
				showBranchListSelect();
				if (areaShown) showAreaListNormal();
			}
		}
	}
	
	/**
	 * Each mode switch clears the layout first, because the build methods only append rows.
	 */
	private void showAreaListNormal() {
		favoriteAreaLayout.removeAllViews();
		showFavoriteArea();
		btnShowArea.setText(getActivity().getResources().getString(R.string.btn_add));
		areaShown=false;
	}
	
	private void showAreaListSelect() {
		favoriteAreaLayout.removeAllViews();
		showAreaSelect();
		btnShowArea.setText(getActivity().getResources().getString(R.string.btn_close));
		areaShown=true;
	}
	
	private void showBranchListNormal() {
		favoriteBranchLayout.removeAllViews();
		showFavoriteBranch();
		btnShowBranch.setText(getActivity().getResources().getString(R.string.btn_add));
		branchShown=false;
	}
	
	private void showBranchListSelect() {
		favoriteBranchLayout.removeAllViews();
		showBranchSelect();
		btnShowBranch.setText(getActivity().getResources().getString(R.string.btn_close));
		branchShown=true;
	}
	
	/**
	 * Requires the host activity to be MainActivity, since the cast throws ClassCastException for
	 * any other host; sendFavorite runs before super.onPause.
	 */
	@Override
	public void onPause() {
		// マイページで登録した内容を送る
		((MainActivity)getActivity()).sendFavorite();
		super.onPause();
	}
}
