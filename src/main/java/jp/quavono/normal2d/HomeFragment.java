/*
 * Builds the home screen from local SQLite data: current information and flyer entries for
 * favourite branches, a grid of tab-menu buttons, the latest news with an unread badge, an
 * optional background image and a page-change sound. onCreateView reads most of its data in one
 * transaction, then builds views whose images arrive later through ImageLoader callbacks that
 * resize or restyle them. The information pager is moved near position 50000 in onResume, and
 * currentPosition, written by the page listener, is read both by the auto-advance runnable and by
 * updatePosition, which maps it back onto the row of dots. Tapping a grid button hands its tab
 * index to the activity's tab pager and logs it; tapping a news row clears its new flag, logs it
 * and opens its page.
 */
package jp.quavono.normal2d;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import jp.quavono.ContentActivity;
import jp.quavono.R;
import jp.quavono.TabFragmentAdapter;
import jp.quavono.WebActivity;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_favorite;
import jp.quavono.db.D_information;
import jp.quavono.db.D_news;
import jp.quavono.db.D_setting;
import jp.quavono.db.D_tab_menu;
import jp.quavono.util.CustomViewPager;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.ViewPagerCustomDuration;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The fragment is its own click listener for the menu grid; each button's view id is its index in
 * the tab_menu query, and onClick reads that index back.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Prefix for tab-menu icon paths; imageUrl below prefixes background paths and branch image
	 * paths that are not already full http URLs.
	 */
	private String baseUrl;
	private String imageUrl;

	private View view;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Read from the "wideInformation" argument, false when there are no arguments, and passed
	 * unchanged to the information pager adapter.
	 */
	private boolean wideInformation;
	
	/**
	 * Query results kept for the view's lifetime: d_information sizes the pager, its dots and the
	 * auto-advance, and d_tab_menu maps a clicked button id back to its menu row.
	 */
	private D_news d_news[];
	private D_tab_menu d_tab_menu[];
	private D_information d_information[];
	/**
	 * Holds only non-empty sound_menu rows; onCreateView declares a local of the same name for all
	 * settings, so the field is reached there as this.d_setting.
	 */
	private D_setting d_setting[];
	
	/**
	 * Parallel arrays indexed by tab_menu position, with HOME's slot left empty; drawable[i]
	 * collects the three state icons as they load and is the background of tabBtn[i].
	 */
	private BitmapDrawable bmpDefault[];
	private BitmapDrawable bmpTapped[];
	private BitmapDrawable bmpSelected[];
	private BitmapDrawable bmpBlank;
	private StateListDrawable drawable[];
	private Button tabBtn[];
	private FragmentPagerAdapter homeFragmentAdapter;
	private InformationFragmentAdapter infoPagerAdapter;
	private ViewPagerCustomDuration informationPager;
	private CustomViewPager viewPagerTab;
	private LinearLayout informationPosition;
	private LinearLayout menuLayout;
	private LinearLayout newsLayout;
	private RelativeLayout newsMenuLayout;
	/**
	 * Raw pager position, not an item index: after onResume it sits near 50000, and updatePosition
	 * reduces it modulo the item count.
	 */
	private int currentPosition=0;
	private final int ID_HOME_DOT_DEFAULT = R.drawable.dot_lightbule;
	private final int ID_HOME_DOT_CURRENT = R.drawable.dot_bule;
	
	private TextView badgeView; 
	/**
	 * Number of unread news items started within the newsMark window; recomputed on each view
	 * creation and replaceable through showBadge.
	 */
	private int badgeCount = 0;
	
	private int selectedTabIndex = 0;
	
	// SharedPreferences
	private SharedPreferences sp;
	/**
	 * The pool plays at most one stream; soundId is -1 when no cached sound file exists, which
	 * updatePosition checks before playing.
	 */
	private SoundPool sound;
	private int soundId;

	/**
	 * Posts the auto-advance runnable; set to null when the pager has one item or none, and the
	 * page listener and onPause check for that before using it.
	 */
	private Handler handler = new Handler();
	private Runnable runnable;
	/**
	 * The pager width is fixed to the shorter screen side; the height grows to fit the tallest
	 * branch image loaded so far.
	 */
	private int informationPagerWidth;
	private int informationPagerHeight;

	/**
	 * Builds and wires the whole home view; the badge count must be computed before the NEWS
	 * button is built, and showList runs last because it needs newsLayout.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The density from these metrics converts the 10 dp gaps and the 260 dp no-branch height
		// into pixels.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		imageLoader = ImageLoader.getInstance();
		// Images are cached on disk, decoded as RGB_565 and replaced by the noimage resource when
		// loading fails.
		options = new DisplayImageOptions.Builder()			  
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnFail(R.raw.noimage)
			.build();
		baseUrl = getResources().getString(R.string.url_getdata_base);
		imageUrl = getResources().getString(R.string.url_getdata_image);
		
		if (getArguments() != null) {
			wideInformation = getArguments().getBoolean("wideInformation", false);
		}
		
		DBHelper hlpr = new DBHelper(getActivity());
		SQLiteDatabase db = hlpr.getWritableDatabase();
		// Every statement up to endTransaction is a read, so ending the transaction without
		// marking it successful discards no changes.
		db.beginTransaction();

		d_setting = new D_setting().getFromDb(db, "select * from setting where `title`='sound_menu' and length(`value`)>0");
		
		// For each branch listed in favorite_branch this yields a row joined to at most one
		// information row and one flyer row whose start/end window contains the current local
		// time, since the group by keeps one per branch. The id is the flyer's when a flyer
		// matched, else the information's, and compdate is the later of the information start and
		// the branch's modified time, or modified when there is no start. Two columns are picked
		// from resource arrays by homeBranchType.
		d_information = new D_information().getFromDb(db,
			"select case when flyer.branch is null then information.id else flyer.id end as id, " +
			"branch.id, branch.name, "+getResources().getStringArray(R.array.homeBranch)[getResources().getInteger(R.integer.homeBranchType)]+", " +
			"information.content, " +
			getResources().getStringArray(R.array.homeUrl)[getResources().getInteger(R.integer.homeBranchType)]+", " +
			"information.startdate, information.enddate, " +
			"case when information.startdate is null or information.startdate<branch.modified then branch.modified else information.startdate end as compdate " +

			"from branch " +
			
			"left join favorite_branch on favorite_branch.id = branch.id " +

			"left join " + 
			"    (" +
			"select * " +
			"from information " +
			"     where datetime('now','localtime') between datetime(`information`.`startdate`) and datetime(`information`.`enddate`) " +
			"     group by information.branch " +
			"    ) as information on branch.id = information.branch " +
			
			"left join " + 
			"    (" +
			"select * " +
			"from flyer " +
			"     where datetime('now','localtime') between datetime(`flyer`.`startdate`) and datetime(`flyer`.`enddate`) " +
			"     group by flyer.branch " +
			"    ) as flyer on branch.id = flyer.branch " +
			
			"where favorite_branch.id is not null " +
			"order by flyer.startdate desc, compdate desc");
		
		Log.d("HomeFragment", "d_information="+d_information.length);

		// d_tab_menu and the tabMenu read below come from the same query in one transaction, so a
		// button's index i points at the same row in both.
		d_tab_menu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
		d_news = new D_news().getFromDb(db,
			"select * from news "
			+ "where datetime(`enddate`)>datetime('now','localtime') order by `startdate`");
		// Sorted by rule so that rows with an empty rule, which set the default background, come
		// before the area= rows that may override it.
		D_setting d_setting[] = new D_setting().getFromDb(db, "select * from `setting` order by `rule`");
		D_favorite d_area[] = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `sort`");
		D_favorite d_favorite_branch[] = new D_favorite().getFromDb(db, "select * from `favorite_branch` order by `sort`");
		
		String backgroundUrl = "";
		for (int i=0; i<d_setting.length; i++) {
			Log.d("-----", "------------------------"+d_setting[i].getTitle()+"     "+d_setting[i].getValue()+"     "+d_setting[i].getRule());
			// A later empty-rule row overwrites an earlier one, while the first matching area rule
			// ends the scan.
			if (d_setting[i].getTitle().equals("home_background") && d_setting[i].getValue().length()>0) {
				if (d_setting[i].getRule().length()==0) {
					// 第一条件なし
					backgroundUrl = d_setting[i].getValue();
				}
				// The text after "area=" is a comma list of area ids checked against the first
				// favourite area by sort order; e.g. rule "area=3,7" with first area id 7 splits
				// into {"3","7"}, which contains "7", so this background wins.
				if (d_setting[i].getRule().startsWith("area=") && d_area!=null && d_area.length>=1 && ArrayUtils.contains(d_setting[i].getRule().substring(5).split(","), ""+d_area[0].getId())) {
					// 第一地域
					backgroundUrl = d_setting[i].getValue();
					break;
				}
			}
		}

		final D_tab_menu[] tabMenu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");

		db.endTransaction();
		db.close();
		

		// Counted here, before the grid is built, because the NEWS button's badge shows this
		// number.
		badgeCount = 0;
	    for(int i=0; i<d_news.length; i++){
			
			Calendar currentCal = Calendar.getInstance();
			Calendar startCal = Calendar.getInstance();
			// startdate is cut at fixed positions; the month is lowered by one because Calendar
			// months start at 0, and the time fields are set to midnight.
			startCal.set(
					Integer.valueOf(d_news[i].getStartdate().substring(0,4)),   // yyyy/mm/dd  hh:mm:ss  のstartdateを分割
					Integer.valueOf(d_news[i].getStartdate().substring(5,7))-1,
					Integer.valueOf(d_news[i].getStartdate().substring(8,10)),
					Integer.valueOf("00"),
					Integer.valueOf("00"),
					Integer.valueOf("00"));

			// 開始日0時からの経過日数
			long days = (currentCal.getTimeInMillis()-startCal.getTimeInMillis())/(24*60*60*1000);
			// Days are whole days since the start date's midnight, truncated; with newsMark 3, an
			// item started 3 days ago counts and one started 4 days ago does not. A start date in
			// the future gives a negative count, which also passes this test.
			boolean forceNew = days<=getResources().getInteger(R.integer.newsMark);
			if(d_news[i].getIsNew() == 1 && (forceNew)){
				badgeCount++;
			}	
	   }
	    
		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point p = new Point();
		// p receives the display size; its smaller side becomes the pager width below.
		OriginalUtil.overrideGetSize(display, p);

		view = inflater.inflate(R.layout.normal2d_fragment_home, container, false);
		// Only a path beginning with "data/" is loaded, prefixed with imageUrl; any other value,
		// including the empty default, leaves the layout's own background.
		if (backgroundUrl.startsWith("data/")) {
			final RelativeLayout informationLayout = (RelativeLayout) view.findViewById(R.id.fragmentOutline); 			
			imageLoader.loadImage(imageUrl+backgroundUrl, options, new SimpleImageLoadingListener() {			    	
		    	@Override
		    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		    		BitmapDrawable b = new BitmapDrawable(getResources(), loadedImage); 
		    		OriginalUtil.setBackground(informationLayout, b);
		    	}
		    });		
		}
			
		// インフォメーションViewPager
		
		infoPagerAdapter = new InformationFragmentAdapter(getChildFragmentManager(), d_information, wideInformation);

		// The smaller side, e.g. 1080 for a 1080x1920 display in either orientation.
		int pagerWidth = p.x<p.y ? p.x : p.y;
		
		Log.d("HomeFragment", "infoPagerAdapter="+infoPagerAdapter.getCount());
		
		informationPager = (ViewPagerCustomDuration)view.findViewById(R.id.viewPagerInformation);
		informationPager.setScrollDurationFactor(4);
		informationPager.setAdapter(infoPagerAdapter);
		// Stops an enclosing parent from intercepting the gesture; returning false leaves the
		// pager to handle the touch itself.
		informationPager.setOnTouchListener(new View.OnTouchListener() { 
		    @Override 
		    public boolean onTouch(View v, MotionEvent event) { 
		        v.getParent().requestDisallowInterceptTouchEvent(true); 
		        return false; 
		    } 
		});
		// Selecting a page stores the position, redraws the dots and plays the sound; scrolling
		// keeps the parent from taking the swipe.
		informationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		 
			public void onPageSelected(int position) {
				currentPosition = position;
				updatePosition(true);
			}
		 
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				informationPager.getParent().requestDisallowInterceptTouchEvent(true);
			}  
		 
			// Each scroll state change restarts the 5 second countdown, so a manual swipe delays
			// the next auto-advance; the runnable's own setCurrentItem also changes the scroll
			// state, which is what re-posts it and keeps the cycle going.
			public void onPageScrollStateChanged(int state) {
				if (handler != null) {
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 5000);
				}
			}
		});
		
		// Height starts at 0 so the first loaded image sets it.
		informationPagerWidth = pagerWidth;
		informationPagerHeight = 0;
		informationPager.getLayoutParams().width = informationPagerWidth;
		// One branch lookup and one image load per information row; each completed load may
		// enlarge the pager.
		for (int i=0; i<d_information.length; i++) {
			SQLiteDatabase db2 = hlpr.getWritableDatabase();
			db2.beginTransaction();
			// Indexing [0] requires the query to return a row for this branch id.
			D_branch d_branch_one = new D_branch().getFromDb(db2, "select * from branch where id="+d_information[i].getBranch())[0];
			db2.endTransaction();
			db2.close();
			// Paths starting with "http" are used as they are; others get the imageUrl prefix.
			imageLoader.loadImage(d_branch_one.getImage().startsWith("http")?d_branch_one.getImage():(imageUrl+d_branch_one.getImage()), options, new SimpleImageLoadingListener() {			    	
		    	@Override
		    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The height that keeps the image's aspect ratio at the pager width; e.g.
					// width 1080 and a 640x320 image give ceil(1080*320/640) = 540.
					int mHeight = (int)Math.ceil(informationPagerWidth*1.0*loadedImage.getHeight()/loadedImage.getWidth());

					if (informationPagerHeight < mHeight) {
						informationPagerHeight = mHeight;
						Log.d("HomeFragment", "informationPagerHeight = "+informationPagerHeight);
						// Only a taller image changes the layout, with 10 dp added, e.g. 540 + 30
						// = 570 pixels at density 3.
						informationPager.getLayoutParams().height = informationPagerHeight + (int)(10*dm.density);
					}
		    	}
		    });		
		}	
	    
		// Auto-advance runs only with two or more items.
		if (d_information != null && d_information.length>1) {
			// A handler dropped by an earlier view with fewer items is made again.
			if (handler == null) {
				handler = new Handler();
			}
			runnable = new Runnable() {
		        @Override
		        public void run() {
		        	// Moves one page ahead, or back to 0 once currentPosition reaches the
		        	// adapter's last index.
		        	informationPager.setCurrentItem(currentPosition >= infoPagerAdapter.getCount()-1 ? 0 : currentPosition + 1);
		        }
		    };
			// The first tick comes after 5 seconds; later ticks are posted by
			// onPageScrollStateChanged.
			handler.postDelayed(runnable, 5000);
		} else {
			// With one item or none the runnable is cancelled and the handler dropped, so the page
			// listener and onPause skip it.
			if (handler != null) {
				handler.removeCallbacks(runnable);
				handler = null;
			}
		}
		
		sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// The sound file is looked up in the cache directory by the first sound_menu value; the
		// field, not the local settings array, is used here.
		if (this.d_setting.length>0 && (new File(getActivity().getCacheDir(), this.d_setting[0].getValue())).exists()) {
			soundId = sound.load((new File(getActivity().getCacheDir(), this.d_setting[0].getValue())).getAbsolutePath(), 0);
		} else {
			soundId = -1;
		}
		informationPosition = (LinearLayout)	view.findViewById(R.id.informationPosition);
	    // One dot view per information item; updatePosition casts each child to ImageView.
	    for (int i=0; i<d_information.length; i++) {
	    	inflater.inflate(R.layout.normal2d_fragment_information_position, informationPosition);
	    }
		// false draws the initial dot state without playing the sound.
		updatePosition(false);

	    // With no items the pager area shows a message naming the MY_PAGE tab's title, the last
	    // matching row if several match, and gets a fixed 260 dp height.
	    if (d_information!=null && d_information.length!=0) {
			view.findViewById(R.id.informationNoBranch).setVisibility(View.GONE);			
	    } else {
			String myPageTitle = "";
    		for (int i=0; i<tabMenu.length; i++) {
    			if (tabMenu[i].getUrl().equals("MY_PAGE")) {
    				myPageTitle = tabMenu[i].getTitle();
    			}
    		}

			((TextView)view.findViewById(R.id.informationNoBranch)).setText(
					getString(R.string.comment_no_branch, myPageTitle));
			view.findViewById(R.id.informationNoBranch).setVisibility(View.VISIBLE);					
			view.findViewById(R.id.informationOutline).getLayoutParams().height = (int)(260*dm.density);
	    }	    
	    
	    menuLayout = (LinearLayout)view.findViewById(R.id.menuLayout);
	    
	    // mainWidth comes from the default preferences, 0 when absent. The menu width below
	    // removes five 10 dp gaps and divides by four columns, e.g. (1080 - 150) / 4 = 232 pixels
	    // at density 3.
	    int mainWidth = this.sp.getInt("mainWidth",0);
	    Log.d("HomeFragment", "---------------------------------- menuLayout.width="+mainWidth+"   "+dm.density+"  "+dm.widthPixels);
	    
	    // 余白5つ分を除いて4列で割る
	    int menuWidth = (mainWidth-(int)(10*5*dm.density))/4;
	    
	    LinearLayout menu1Layout = (LinearLayout)view.findViewById(R.id.menu1Layout);
	    LinearLayout menu2Layout = (LinearLayout)view.findViewById(R.id.menu2Layout);
	    LinearLayout menu3Layout = (LinearLayout)view.findViewById(R.id.menu3Layout);
	    LinearLayout menu4Layout = (LinearLayout)view.findViewById(R.id.menu4Layout);
	    LinearLayout menu5Layout = (LinearLayout)view.findViewById(R.id.menu5Layout);
	    LinearLayout menu6Layout = (LinearLayout)view.findViewById(R.id.menu6Layout);
	    LinearLayout menu7Layout = (LinearLayout)view.findViewById(R.id.menu7Layout);
	    LinearLayout menu8Layout = (LinearLayout)view.findViewById(R.id.menu8Layout);

	    // The arrays are sized by the full tab list, HOME included, and allocated only on the
	    // first view creation. Each new button's drawable has no icons yet, so its row's icons are
	    // loaded again on a view rebuild.
	    if (tabBtn==null) {
	    	tabBtn = new Button[tabMenu.length];
	    	drawable = new StateListDrawable[tabMenu.length];
	    	bmpDefault = new BitmapDrawable[tabMenu.length];
	    	bmpTapped = new BitmapDrawable[tabMenu.length];
	    	bmpSelected = new BitmapDrawable[tabMenu.length];
	    }

		// colCount numbers the visible buttons from 0, skipping HOME, and picks the slot: 0 and 5
		// to 7 are double-size tiles in menu1, menu4, menu5 and menu6; 1 and 3 go to menu2, 2 and
		// 4 to menu3, 8 and 10 to menu7, 9 and 11 to menu8; from 12 on, buttons fill new rows of
		// four.
		int colCount = -1;
		LinearLayout menu9Layout = null;
		for (int i=0; i<tabMenu.length; i++) {
			Log.d("HomeFragment", "---------------------------------- "+tabMenu[i].getUrl());
			if (tabMenu[i].getUrl().equals("HOME")) {
				continue;
			}
			colCount = colCount + 1;
			
			// ボタンを生成
			tabBtn[i] = new Button(getActivity());
			// Clearing the bitmaps makes the null checks below true whenever the row names an
			// icon.
			drawable[i] = new StateListDrawable();
			bmpDefault[i] = bmpTapped[i] = bmpSelected[i] = null;
			
			
			// 状態別アイコンの存在チェックを行う
			if (bmpDefault[i]==null && tabMenu[i].getIconDefault().length()!=0) {
				
				// デフォルト
				final int tabIndex = i;
				final int _colCount = colCount;
				// The default icon also sizes the tile: its aspect ratio scaled to menuWidth gives
				// _tabHeight, and the new layout params replace the ones set when the button was
				// added to its row.
				imageLoader.loadImage(baseUrl+tabMenu[i].getIconDefault(), options, new SimpleImageLoadingListener() {     	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The callback returns early if the arrays are null.
						if (bmpDefault==null || drawable==null) {
							return;
						}
						bmpDefault[tabIndex] = new BitmapDrawable(getResources(), loadedImage);

						// The three state sets do not overlap (neither pressed nor selected,
						// pressed but not selected, selected), so the order in which the loads
						// finish does not change which icon a state shows.
						drawable[tabIndex].addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected}, bmpDefault[tabIndex]);
	
						// E.g. a 200x150 icon with menuWidth 232 gives 174; a double tile is then
						// 2*232+30 by 2*174+30, that is 494 by 378 pixels at density 3.
						int _tabHeight = (int)(loadedImage.getHeight()*1.0/loadedImage.getWidth()*menuWidth);

						// Every tile gets 10 dp below it and 10 dp to its right, except in the
						// right-hand column (colCount 2, 4, 6, 9, 11, and 3 modulo 4 from 12 on).
						LinearLayout.LayoutParams lParams;
						if (_colCount==0) {
							lParams = new LinearLayout.LayoutParams(menuWidth*2+((int)(10*dm.density)), _tabHeight*2+((int)(10*dm.density)));
							lParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
						} else if (_colCount==1 || _colCount==3) {
							lParams = new LinearLayout.LayoutParams(menuWidth, _tabHeight);
							lParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
						} else if (_colCount==2 || _colCount==4) {
							lParams = new LinearLayout.LayoutParams(menuWidth, _tabHeight);
							lParams.setMargins(0, 0, 0, (int)(10*dm.density));
						} else if (_colCount==5) {
							lParams = new LinearLayout.LayoutParams(menuWidth*2+((int)(10*dm.density)), _tabHeight*2+((int)(10*dm.density)));
							lParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
						} else if (_colCount==6) {
							lParams = new LinearLayout.LayoutParams(menuWidth*2+((int)(10*dm.density)), _tabHeight*2+((int)(10*dm.density)));
							lParams.setMargins(0, 0, 0, (int)(10*dm.density));
						} else if (_colCount==7) {
							lParams = new LinearLayout.LayoutParams(menuWidth*2+((int)(10*dm.density)), _tabHeight*2+((int)(10*dm.density)));
							lParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
						} else if (_colCount==8 || _colCount==10) {
							lParams = new LinearLayout.LayoutParams(menuWidth, _tabHeight);
							lParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));						
						} else if (_colCount==9 || _colCount==11) {
							lParams = new LinearLayout.LayoutParams(menuWidth, _tabHeight);
							lParams.setMargins(0, 0, 0, (int)(10*dm.density));
						} else {
							lParams = new LinearLayout.LayoutParams(menuWidth, _tabHeight);
							lParams.setMargins(0, 0, _colCount % 4 != 3 ? (int)(10*dm.density) : 0, (int)(10*dm.density));
						}
						
						// For NEWS the wrapper holding the button and badge is sized instead,
						// since the button fills that wrapper.
						if (tabIndex<tabMenu.length && tabMenu[tabIndex].getUrl().equals("NEWS")) {
							newsMenuLayout.setLayoutParams(lParams);
						} else {
							tabBtn[tabIndex].setLayoutParams(lParams);
						}
		    		}
				});						
			}
			// The tapped icon is shown while the button is pressed but not selected.
			if (bmpTapped[i]==null && tabMenu[i].getIconTapped().length()!=0) {
				// タップ時
				final int tabIndex = i;
				imageLoader.loadImage(baseUrl+tabMenu[i].getIconTapped(), options, new SimpleImageLoadingListener() {     	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (bmpDefault==null || drawable==null) {
							return;
						}
						bmpTapped[tabIndex] = new BitmapDrawable(getResources(), loadedImage);
						drawable[tabIndex].addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, bmpTapped[tabIndex]);					
		    		}
				});	
			}
			if (bmpSelected[i]==null && tabMenu[i].getIconSelected().length()!=0) {
				// 選択時
				final int tabIndex = i;
				imageLoader.loadImage(baseUrl+tabMenu[i].getIconSelected(), options, new SimpleImageLoadingListener() {     	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (bmpDefault==null || drawable==null) {
							return;
						}
						bmpSelected[tabIndex] = new BitmapDrawable(getResources(), loadedImage);
						drawable[tabIndex].addState(new int[]{android.R.attr.state_selected}, bmpSelected[tabIndex]);
		    		}
				});	
			}
		    
			// ボタンにセット
			OriginalUtil.setBackground(
					tabBtn[i],
					drawable[i]
			);	
			// getColorDefault must be a string Color.parseColor accepts, such as "#RRGGBB";
			// otherwise it throws IllegalArgumentException.
			tabBtn[i].setTextColor(Color.parseColor(tabMenu[i].getColorDefault()));
			if (tabMenu[i].getUrl().equals("HOME")) {
				tabBtn[i].setSelected(true);
			}
			
			tabBtn[i].setOnClickListener(this);
			// The id equals i, the index into tab_menu, which onClick uses to find the menu row.
			tabBtn[i].setId(i);
	
			// ボタンをレイアウトに設置
			if (colCount>=12 && colCount%4==0) {
				// A new row starts at colCount 12, 16, 20 and so on, and is added to menuLayout in
				// the same pass after its first button.
				menu9Layout = new LinearLayout(getActivity());
				menu9Layout.setOrientation(LinearLayout.HORIZONTAL);
			}
			// The NEWS button is wrapped in a RelativeLayout so the badge can sit over its right
			// edge.
			if (i<tabMenu.length && tabMenu[i].getUrl().equals("NEWS")) {
				// NEWS作成 BadgeCount
				
				// ニュースボタンがあればそこにバッジを被せる
				newsMenuLayout = new RelativeLayout(getActivity());
				newsMenuLayout.addView(tabBtn[i], new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				
				badgeView = new TextView(getActivity());
				badgeView.setText(""+badgeCount);
				badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
				badgeView.setTextColor(Color.WHITE);
				badgeView.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
				OriginalUtil.setBackground(badgeView, getActivity().getResources().getDrawable(R.drawable.background_badge));
				RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, tabBtn[i].getId());
				newsMenuLayout.addView(badgeView, p2);
				// Hidden, not removed, when there are no unread items, so showBadge can show it
				// later.
				badgeView.setVisibility(badgeCount==0 ? View.INVISIBLE : View.VISIBLE);

				// The wrapper goes into the same slot a plain button would.
				if (colCount==0) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
					menu1Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==1 || colCount==3) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
					menu2Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==2 || colCount==4) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, 0, (int)(10*dm.density));
					menu3Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==5) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
					menu4Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==6) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, 0, (int)(10*dm.density));
					menu5Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==7) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
					menu6Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==8 || colCount==10) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
					menu7Layout.addView(newsMenuLayout, tabBtnParams);
				} else if (colCount==9 || colCount==11) {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, 0, (int)(10*dm.density));
					menu8Layout.addView(newsMenuLayout, tabBtnParams);
				} else {
					LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabBtnParams.setMargins(0, 0, colCount % 4 != 3 ? (int)(10*dm.density) : 0, (int)(10*dm.density));
					menu9Layout.addView(newsMenuLayout, tabBtnParams);					
				}

			} else if (colCount==0) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
				menu1Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==1 || colCount==3) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
				menu2Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==2 || colCount==4) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, 0, (int)(10*dm.density));
				menu3Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==5) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
				menu4Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==6) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, 0, (int)(10*dm.density));
				menu5Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==7) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
				menu6Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==8 || colCount==10) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, (int)(10*dm.density), (int)(10*dm.density));
				menu7Layout.addView(tabBtn[i], tabBtnParams);
			} else if (colCount==9 || colCount==11) {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, 0, (int)(10*dm.density));
				menu8Layout.addView(tabBtn[i], tabBtnParams);
			} else {
				LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabBtnParams.setMargins(0, 0, colCount % 4 != 3 ? (int)(10*dm.density) : 0, (int)(10*dm.density));
				menu9Layout.addView(tabBtn[i], tabBtnParams);
			}

			// A row is attached once, when its first button is placed; later buttons join it while
			// it is already attached.
			if (colCount>=12 && colCount%4==0) {
				menuLayout.addView(menu9Layout);
			}
	
		}
	
	
		// The tab pager lives in the activity layout; its adapter's selected index is read here
		// and written back on click.
		viewPagerTab = (CustomViewPager)getActivity().findViewById(R.id.viewPagerTab);
		selectedTabIndex = ((TabFragmentAdapter)viewPagerTab.getAdapter()).getSelectedTabIndex();			
		((MainActivity)getActivity()).showSubHeader(false);

		D_favorite[] m_favorite_branch = d_favorite_branch;
		// 新台入替MAX ブランド
		((Button)view.findViewById(R.id.btnNewMachineBranch)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Favourite branch ids are joined in sort order and URL-encoded, e.g. ids 12 and
				// 34 become "12,34" and then "12%2C34".
				String branches = "";
				for (int i=0; i<m_favorite_branch.length; i++) {
					branches += (i==0?"":",")+m_favorite_branch[i].getId();
				}
				// If encoding throws, the unencoded list is kept.
				try {
					branches = URLEncoder.encode(branches, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// 新台入替MAXを開く場合
				Intent pachinkoMax = new Intent(getActivity(), WebActivity.class);
				pachinkoMax.putExtra("url", 
						getResources().getString(R.string.url_search_newmachinebranch) + "?db="+ getResources().getString(R.string.app_id) +"&br="+branches);					
				startActivity(pachinkoMax);
			}
		});
		
	    newsLayout = (LinearLayout)view.findViewById(R.id.newsLayout);
	    // Fills the news list now that newsLayout is set.
	    showList();

	    return view;
	}

	/**
	 * Puts the pager on its starting page each time the fragment resumes; with no items the pager
	 * is hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// For several items the start is 50000, which updatePosition maps to item 0 because (50000
		// - 50000) % n is 0.
		if (d_information!=null && d_information.length>=1) {
			if (d_information.length==1) {
				informationPager.setCurrentItem(0);
			} else {
			    // 一回転させておくと、rightからも移動できる
			    informationPager.setCurrentItem(50000);
			}
		} else {
			informationPager.setVisibility(View.GONE);
		}
	}
	/**
	 * Cancels the pending auto-advance; the countdown resumes once a page scroll changes the
	 * scroll state again.
	 */
	@Override
    public void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView makes a new SoundPool for each view.
		sound.release();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	public FragmentPagerAdapter getHomeFragmentAdapter() {
		return homeFragmentAdapter;
	}

	/**
	 * Plays the page sound when asked and lights the dot for the current item. The pager position
	 * is folded back into 0..n-1: with 3 items, position 50001 gives 1, and 49999 gives -1 % 3 =
	 * -1, which is raised to 2.
	 */
	private void updatePosition(boolean playSound) {
		if (playSound && soundId!=-1) {			
			sound.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	    for (int i=0; i<informationPosition.getChildCount(); i++) {
	    	ImageView iv = (ImageView)	informationPosition.getChildAt(i);
	    	// Above 20 dots each gets weight 1, so the row shares its width among them.
	    	if (d_information.length>20) {
	    		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	    	}
	        int pos = (currentPosition - 50000) % d_information.length;
	        if (pos<0) pos += d_information.length;
			if (i == pos) {
				iv.setImageResource(ID_HOME_DOT_CURRENT);
			} else {
				iv.setImageResource(ID_HOME_DOT_DEFAULT);
			}
	    }		
	}	
	/**
	 * Updates the stored count and, once the badge exists, its text and visibility; before the
	 * view is built only the field changes, and onCreateView recounts it anyway.
	 */
	public void showBadge(int badgeCount){
		this.badgeCount = badgeCount;
		if(badgeView!=null){
			badgeView.setText(""+this.badgeCount);
			badgeView.setVisibility(this.badgeCount==0 ? View.INVISIBLE : View.VISIBLE);
		}
	}
	/**
	 * Handles taps on the menu buttons: the tapped id is looked up in this fragment's view and, if
	 * found, used as the tab index.
	 */
	@Override
	public void onClick(View v) {
		Button tabBtnSelected;
		try {
			tabBtnSelected = (Button)view.findViewById(v.getId());
		} catch (Exception e) {
			return;
		}
		if (tabBtnSelected==null) return;
		
	    // The index is handed to the tab adapter, and notifyDataSetChanged makes the tab pager
	    // refresh to that tab.
	    selectedTabIndex = v.getId();
	    if (d_tab_menu[selectedTabIndex].getUrl().equals("HOME")) {
	    	return;
	    }
		((MainActivity)getActivity()).showSubHeader(true);
		((TabFragmentAdapter)viewPagerTab.getAdapter()).setSelectedTabIndex(selectedTabIndex);			
		viewPagerTab.getAdapter().notifyDataSetChanged();
	    // SQLite
		DBHelper hlpr = new DBHelper(getActivity());
		SQLiteDatabase db = hlpr.getWritableDatabase();
		db.beginTransaction();
		// The menu is read again with the same query and order as d_tab_menu, so selectedTabIndex
		// points at the same row; its tab id and the current local time are logged and committed.
		D_tab_menu[] tabMenu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
		db.execSQL("insert into `tab_memu_log` values("+tabMenu[selectedTabIndex].getId()+",datetime('now','localtime'))");
		Log.d("TabFragment", "Log to tab_menu_log tabId="+tabMenu[selectedTabIndex].getId());
		db.setTransactionSuccessful();
		db.endTransaction();	
		db.close();
	}
	
	/**
	 * Rebuilds the news list from the ten most recent items that have not yet ended, newest first.
	 */
	public void showList() {
		// Cleared first so that getChildAt(i) below returns the view inflated for item i, as each
		// inflate adds one child.
		newsLayout.removeAllViewsInLayout();
		DBHelper hlpr2 = new DBHelper(getActivity());
		SQLiteDatabase db2 = hlpr2.getWritableDatabase();
		db2.beginTransaction();
		final D_news[] home_news = new D_news().getFromDb(db2,
				"select * from news "
			+ "where datetime(`enddate`)>datetime('now','localtime') order by `startdate` desc limit 10");
		db2.endTransaction();
		db2.close();
		
	    for(int i=0; i<home_news.length; i++){
			getActivity().getLayoutInflater().inflate(R.layout.include_news, newsLayout);
			View v = newsLayout.getChildAt(i);

			((TextView)v.findViewById(R.id.news_date)).setText(home_news[i].getStartdate());
			((TextView)v.findViewById(R.id.news_date)).setTextSize(14.0f);
			((TextView)v.findViewById(R.id.news_title)).setText(Html.fromHtml(home_news[i].getTitle()));
			
			Calendar currentCal = Calendar.getInstance();
			Calendar startCal = Calendar.getInstance();
			startCal.set(
					Integer.valueOf(home_news[i].getStartdate().substring(0,4)),   // yyyy/mm/dd  hh:mm:ss  のstartdateを分割
					Integer.valueOf(home_news[i].getStartdate().substring(5,7))-1,
					Integer.valueOf(home_news[i].getStartdate().substring(8,10)),
					Integer.valueOf("00"),
					Integer.valueOf("00"),
					Integer.valueOf("00"));
			// 開始日0時からの経過日数
			final long days = (currentCal.getTimeInMillis()-startCal.getTimeInMillis())/(24*60*60*1000);
			Log.d("NewsFragment", "days:"+days);
			// Same new-label rule as the badge count: is_new is 1 and the start is at most
			// newsMark whole days ago.
			boolean forceNew = days<=getResources().getInteger(R.integer.newsMark);
			((TextView)v.findViewById(R.id.news_new)).setVisibility(home_news[i].getIsNew() == 1 && (forceNew) ? View.VISIBLE : View.INVISIBLE);				
			
			// サブコンテンツ表示の有無
			((TextView)v.findViewById(R.id.news_content)).setVisibility(View.GONE);
			
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.news_item);
			
			ll.setBackgroundColor(Color.argb(255, 240, 240,240));

			// The tag carries the row's index into home_news for the click handler, e.g.
			// "news_item_4" parses back to 4; a tag that does not parse gives -1 and the tap is
			// ignored.
			ll.setTag("news_item_"+i);			
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = NumberUtils.toInt(((String)v.getTag()).replaceAll("news_item_",""), -1);
					if (index==-1) return;
					// Only an unread item is written: is_new is cleared in the database and in
					// memory, its label inside the tapped news_item view is hidden, and a news_log
					// row is added, each write in its own committed transaction.
					if (home_news[index].getIsNew() == 1) {
						DBHelper hlpr = new DBHelper(getActivity());
						SQLiteDatabase db = hlpr.getWritableDatabase();
						db.beginTransaction();
						db.execSQL("update `news` set is_new=0 where id="+home_news[index].getId());
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
						home_news[index].setIsNew(0);
						((TextView)v.findViewById(R.id.news_new)).setVisibility(View.INVISIBLE);
						
						SQLiteDatabase db2 = hlpr.getWritableDatabase();
						db2.beginTransaction();
						db2.execSQL("insert into `news_log` values("+home_news[index].getId()+",datetime('now','localtime'))");
						db2.setTransactionSuccessful();
						db2.endTransaction();	
						db2.close();
					}
					// A non-empty free page URL opens in WebActivity; otherwise ContentActivity
					// shows the title with the start date above the content. Either way the
					// activity's tab pager adapter is notified afterwards.
					if (home_news[index].getFreePageUrl().length()!=0) {
						// 直接のURL
						Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("url", home_news[index].getFreePageUrl());					
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), ContentActivity.class);
						intent.putExtra("title", home_news[index].getTitle());
						intent.putExtra("image", "");
						intent.putExtra("content", home_news[index].getStartdate()+"<br>"+home_news[index].getContent());
						startActivity(intent);
					}
					// タブ側の表示を更新
					((MainActivity)getActivity()).getTabPagerAdapter().notifyDataSetChanged();
				}
			});
		}
	}	
}
