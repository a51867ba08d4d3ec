/*
 * Builds the tab menu from database rows and, when a tab is selected, swaps the matching screen
 * into mainLayout. The constructor loads the menu rows and the tap-sound setting and derives the
 * page titles. It then replaces any fragment already in viewPagerTab with a fresh TabFragment and
 * prepares the menu animation. setSelectedTabIndex maps a row's url keyword to a fragment or
 * action, saves the choice in shared preferences and starts the animation. The animation's start
 * plays the sound and its end drops the first child of mainLayout. Later refresh calls reach the
 * home, flyer home or news fragment only while that row is selected.
 */
package jp.quavono;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.io.File;

import jp.quavono.alarm.AlarmFragment;
import jp.quavono.camera.CameraFrameFragment;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_setting;
import jp.quavono.db.D_tab_menu;
import jp.quavono.normal2d.FlyerHomeFragment;
import jp.quavono.normal2d.HomeFragment;
import jp.quavono.shushikanri.ShushiKanriActivity;
import jp.quavono.util.CustomViewPager;

public class TabFragmentAdapter extends FragmentPagerAdapter{

	private final Context mContext;
	private final CustomViewPager mViewPager;
	private SoundPool sound;
	private int soundId;
	private Animation menuAnim;
	private HomeFragment homeFragment;
	private FlyerHomeFragment flyerHomeFragment;
	private NearbySearchFragment nearbySearchFragment;
	private NewsFragment newsFragment;

	/**
	 * Holds the last position handed to getItem; the constructor forwards it to the replacement
	 * TabFragment.
	 */
	private int position = 0;
	/**
	 * Starts at -1 so the first call to setSelectedTabIndex with any real index never takes the
	 * early return.
	 */
	private int selectedTabIndex = -1;
	private int tabHeight;
	private boolean wideInformation = true;
	/**
	 * Holds the fragmentOutline view of the most recently shown screen, set after each switch.
	 */
	private View fragmetOutline = null;
	private int previousId = -1;
	private String[] pageTitle;
	/**
	 * Holds menu rows with id above 0 in sort order; every selected index is a position in this
	 * array.
	 */
	private D_tab_menu[] d_tab_menu;
	private D_setting[] d_setting;
	private SharedPreferences sp;

	public TabFragmentAdapter(FragmentActivity activity, CustomViewPager pager, int tabHeight) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mViewPager = pager;
		this.tabHeight = tabHeight;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
        // データベースヘルパー
        DBHelper db = new DBHelper(activity);
        // データベースオブジェクトの取得
        SQLiteDatabase dbObjW = db.getWritableDatabase();
        // Both queries run inside one transaction, which is ended and closed before any fragment
        // work starts.
        dbObjW.beginTransaction();
        
		// Reads only a sound_menu setting with a non-empty value; that value is a file name under
		// the cache directory.
		d_setting = new D_setting().getFromDb(dbObjW, "select * from setting where `title`='sound_menu' and length(`value`)>0");
		d_tab_menu = new D_tab_menu().getFromDb(dbObjW, "select * from tab_menu where `id`>0 order by `sort`");
        // Builds one title per menu row in the same order, and getCount derives the page count
        // from this length.
        pageTitle = new String[d_tab_menu.length];
        for(int i=0;i<d_tab_menu.length;i++){
        	pageTitle[i] = d_tab_menu[i].getTitle();
        }
		dbObjW.endTransaction();
        dbObjW.close();		    
        
		
        // Each pass calls getItem, which sets position to n, so the replacement built in that pass
        // carries n. With several pages, the replace committed last, for the final page, is the
        // one left in place.
        for(int n=0; n < getCount(); n++){
        	Fragment tabFragment = getItem(n);
        	Log.d(TabFragmentAdapter.class.getSimpleName(), "+++++++++++++++++++++++++++++++++ n="+n + " selectedTabIndex=" + selectedTabIndex);
        	if(tabFragment != null && tabFragment instanceof TabFragment){
        		FragmentManager fm = ((FragmentActivity)this.mContext).getSupportFragmentManager();
        		// Acts only when a fragment already sits in viewPagerTab and that view exists in
        		// the activity, so an empty container is left alone.
        		if(fm.findFragmentById(R.id.viewPagerTab) != null && ((FragmentActivity)this.mContext).findViewById(R.id.viewPagerTab) != null){
        	        // フラグメントを切り替える
            		FragmentTransaction ft = fm.beginTransaction();
            		TabFragment newtabFragment = new TabFragment();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("pageTitle", pageTitle);
                    bundle.putInt("tabHeight", tabHeight);
                    bundle.putInt("position", position);
                    newtabFragment.setArguments(bundle);
                    ft.replace(R.id.viewPagerTab, newtabFragment);
                    // commitAllowingStateLoss lets the replace proceed even after the activity has
                    // saved its state.
                    ft.commitAllowingStateLoss();
        		}
        	}
        }

        
        // 効果音
        sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Loads the sound only when the setting row exists and its file is present in the cache
        // directory. Otherwise soundId is -1, which keeps the animation listener silent.
        if(d_setting.length > 0 && new File(mContext.getCacheDir(), d_setting[0].getValue()).exists()){
            soundId = sound.load(new File(mContext.getCacheDir(), d_setting[0].getValue()).getAbsolutePath(), 0);
        }else{
        	soundId = -1;
        }

        // 効果音のアニメーション設定
        menuAnim = AnimationUtils.loadAnimation(mContext, R.anim.menu_general);
        menuAnim.setAnimationListener(
        		new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Plays the loaded sound once at full volume on both channels at normal
                        // rate.
                        if(soundId != -1)sound.play(soundId, 1f, 1f, 0, 0, 1f);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
						RelativeLayout mainLayout = (RelativeLayout)((FragmentActivity)mContext).findViewById(R.id.mainLayout);
						// When mainLayout has more than one child after the animation, only the
						// child at index 0 is removed.
						if(mainLayout.getChildCount()>1){
							mainLayout.removeViewAt(0);
						}
                    }
                }
        );
	}	

	@Override
	public Fragment getItem(int position) {
		Log.d(TabFragmentAdapter.class.getSimpleName(), ">>>>>>>>>>>>> position=" + position + " selectedTabIndex=" + selectedTabIndex);
		this.position = position;
		// Creates a new TabFragment on every call; every page gets the same titles and tab height,
		// and only position differs.
		Fragment fragment = new TabFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("pageTitle", pageTitle);
        bundle.putInt("tabHeight", tabHeight);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public int getCount() {
		// Rounds up to whole pages of six tabs: 13 titles give 2 + 1 = 3 pages, while 12 give
		// exactly 2.
		return (pageTitle.length / 6) + (pageTitle.length % 6 == 0 ? 0 : 1);
	}
	
	public int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	public void setSelectedTabIndex(int selectedTabIndex) {
		// Passes -1 as the news index when no news item is named.
		setSelectedTabIndex(selectedTabIndex, -1);
	}
	
	public void setSelectedTabIndex(int selectedTabIndex, int newsIndex) {

		// Kept so the camera, QR and slide branches can restore the earlier selection.
		int previousTabIndex = this.selectedTabIndex;
		// メインメニューを持っておく
		if(sp.getInt("selectedMainIndex", 0) != selectedTabIndex){
			sp.edit().putString("qrCodeReaderResult", "").commit();
			sp.edit().putString("snapFile", "").commit();
		}
		// Written before the early return, so even a repeated tap stores the index.
		sp.edit().putInt("selectedMainIndex", selectedTabIndex).commit();

		// A repeated selection neither rebuilds the screen nor replays the animation.
		if(this.selectedTabIndex == selectedTabIndex){
			return;
		}else{
			this.selectedTabIndex = selectedTabIndex;
		}

		// フラグメントを切り替える
		FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        
		// Each screen branch follows one pattern. It replaces mainLayout with a new fragment
		// tagged with the index as text and adds it to the back stack. It then runs
		// executePendingTransactions so getView returns the created view, and keeps that view's
		// fragmentOutline.
		if(d_tab_menu[selectedTabIndex].getUrl().equals("HOME")){
	            bundle.putString("url", "HOME");
	            bundle.putBoolean("wideInformation", wideInformation);
				// Kept in a field so updateIfHomeSelected can refresh the list and badge later.
				homeFragment = new HomeFragment();
				homeFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,homeFragment,""+selectedTabIndex).commit();
			// Without this flush the commit would still be pending and getView would not yet
			// return a view.
			fm.executePendingTransactions();
    		fragmetOutline = homeFragment.getView().findViewById(R.id.fragmentOutline);
    		
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("FLYER_HOME")){
	            bundle.putString("url", "FLYER_HOME");
	            bundle.putBoolean("wideInformation", wideInformation);
				flyerHomeFragment = new FlyerHomeFragment();
				flyerHomeFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,flyerHomeFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = flyerHomeFragment.getView().findViewById(R.id.fragmentOutline);
		
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("NEWS")){
			// 新着、クーポンの場合
            bundle.putInt("index", newsIndex);
				// Kept in a field so updateIfNewsSelected can refresh the list later.
				newsFragment = new NewsFragment();
			newsFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,newsFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = newsFragment.getView().findViewById(R.id.fragmentOutline);
    		
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("SEARCH_BRANCH")){
			SearchBranchFragment searchBranchFragment = new SearchBranchFragment();
			searchBranchFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,searchBranchFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = searchBranchFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("SEARCH_MACHINE")){
			SearchMachineFragment searchMachineFragment = new SearchMachineFragment();
			searchMachineFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,searchMachineFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = searchMachineFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("NEAR_BY")){
			// 付近の店舗ボタンが押された場合（追加済みのフラグメントは使い回す）
			Log.d("=====", "NearbySearchFragment is not null and not detached==================");
			// Reuses the previous instance while it is still added, and this fragment receives no
			// arguments bundle.
			if(nearbySearchFragment ==null || !nearbySearchFragment.isAdded()){
				nearbySearchFragment = new NearbySearchFragment();
			}
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,nearbySearchFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
	    	fragmetOutline = nearbySearchFragment.getView().findViewById(R.id.fragmentOutline);


		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("MY_PAGE")){
			MyPageFragment mypageFragment = new MyPageFragment();
			mypageFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,mypageFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = mypageFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("CAMERA")){
			PackageManager packageManager = mContext.getPackageManager();
			// Without a camera a dialog is shown, the earlier selection is restored in both the
			// field and the preferences, and no screen switch or animation follows.
			if (! packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				new AlertDialog.Builder(mContext)
					.setMessage(R.string.dialog_message_not_used)
					.setInverseBackgroundForced(true)
					.setNegativeButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}	
					)
					.show();
				// Returns without switching screens or starting the animation, and keeps the
				// previous tab selected.
				this.selectedTabIndex = previousTabIndex;
				sp.edit().putInt("selectedMainIndex", previousTabIndex).commit();
				return;
			}
			
			CameraFrameFragment cameraFrameFragment = new CameraFrameFragment();
			cameraFrameFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,cameraFrameFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
			fragmetOutline = cameraFrameFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("ALARM")){
			AlarmFragment alarmFragment = new AlarmFragment();
			alarmFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,alarmFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
			fragmetOutline = alarmFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("MENU_SLIDE_LEFT")){
			// カスタムメニューを左へスクロール
			this.selectedTabIndex = previousTabIndex;
			sp.edit().putInt("selectedMainIndex", previousTabIndex).commit();
			// Slide entries act only on the tab pager: the selection reverts and the pager moves
			// one page, stopping at the first page.
			if(mViewPager.getCurrentItem() > 0){
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);	
			}
			return;
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("MENU_SLIDE_RIGHT")){
			// カスタムメニューを右へスクロール
			this.selectedTabIndex = previousTabIndex;
			sp.edit().putInt("selectedMainIndex", previousTabIndex).commit();
			// The upper bound uses length / 6: with 13 rows this is 2, so moving from page 1 to
			// page 2 is allowed.
			if(mViewPager.getCurrentItem() + 1 <= d_tab_menu.length / 6){
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
			return;
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("QR_READER")){
			PackageManager packageManager = mContext.getPackageManager();
			// The QR reader needs autofocus as well as a camera; lacking either gives the same
			// dialog and revert as the camera branch.
			if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				new AlertDialog.Builder(mContext)
					.setMessage(R.string.dialog_message_not_used)
					.setInverseBackgroundForced(true)
					.setNegativeButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}	
					)
					.show();
				this.selectedTabIndex = previousTabIndex;
				sp.edit().putInt("selectedMainIndex", previousTabIndex).commit();
				return;
			}
			QRCodeFragment qrCodeFragment = new QRCodeFragment();
			qrCodeFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,qrCodeFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = qrCodeFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("GPS_PUSH")){
			GPSPushFragment mapFragment = new GPSPushFragment();
			mapFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,mapFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = mapFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("STUFF_VOTE")){
			// スタッフ投票画面(WebFragmentを利用する）
			bundle.putString("url", mContext.getResources().getString(R.string.url_stuff_vote) + "?db=" +  mContext.getResources().getString(R.string.app_id));
			WebFragment stuffVoteFragment = new WebFragment();
			stuffVoteFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,stuffVoteFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
			fragmetOutline = stuffVoteFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("NICONANA")){
			// NICONANA画面(WebFragmentを利用する）
			bundle.putString("url", mContext.getResources().getString(R.string.url_niconana) + "?db=" +  mContext.getResources().getString(R.string.app_id));
			WebFragment niconanaFragment = new WebFragment();
			niconanaFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,niconanaFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
			fragmetOutline = niconanaFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("BALANCE_TABLE")){
			// 収支表画面
			// 次に戻るタブをHOMEに変更しておく
			for(int i=0;i<d_tab_menu.length;i++){
				// Stores only the first HOME row, so returning from the activity lands on home.
				// With no HOME row, the balance index written earlier stays stored. The
				// selectedTabIndex field keeps the balance index, and no animation runs.
				if(d_tab_menu[i].getUrl().equals("HOME")){
					sp.edit().putInt("selectedMainIndex", i).commit();
					break;
				}
			}
			Intent intent = new Intent(mContext, ShushiKanriActivity.class);
		    mContext.startActivity( intent );
		    return;
		}else if(d_tab_menu[selectedTabIndex].getUrl().equals("BOOKMARK")){
			//  コンテンツがBOOKMARKの場合はブックマーク画面
			BookmarkFragment bookmarkFragment = new BookmarkFragment();
			bookmarkFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,bookmarkFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = bookmarkFragment.getView().findViewById(R.id.fragmentOutline);
		}else if(d_tab_menu[selectedTabIndex].getUrl().length() > 0){
			//  コンテンツがURLの場合はWebフラグメント
            bundle.putString("url", d_tab_menu[selectedTabIndex].getUrl());
			// Any other non-empty url is treated as a web address and loaded in a WebFragment.
			WebFragment contentFragment = new WebFragment();
			contentFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,contentFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		fragmetOutline = contentFragment.getView().findViewById(R.id.fragmentOutline);
		}else{
            // An empty url shows static content built from the row's title, image and text.
            bundle.putString("title", d_tab_menu[selectedTabIndex].getTitle());
            bundle.putString("image", d_tab_menu[selectedTabIndex].getImage());
            bundle.putString("content", d_tab_menu[selectedTabIndex].getText());
			ContentFragment contentFragment = new ContentFragment();
			contentFragment.setArguments(bundle);
			fm.beginTransaction().addToBackStack(null)
			.replace(R.id.mainLayout,contentFragment,""+selectedTabIndex).commit();
			fm.executePendingTransactions();
    		// Every branch that did not return reaches the animation start below, which plays the
    		// sound and trims mainLayout.
    		fragmetOutline = contentFragment.getView().findViewById(R.id.fragmentOutline);
		}
		((FragmentActivity)mContext).findViewById(R.id.mainLayout).startAnimation(menuAnim);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is how a
		// tap in TabFragment refreshes the tab pages.
		return POSITION_NONE;
	}
	
	/****
	 * 
	 *  お知らせの表示方式を変更
	 *
	 */
	public boolean getWideInformation(){
		return wideInformation;
	}
	/**
	 * Takes effect only for home or flyer home screens created after the change, because the value
	 * is copied into their arguments.
	 */
	public void setWideInformation(boolean wide){
		this.wideInformation = wide;
	}
	
	
	public void updateIfNewsSelected(){
		// Expects a selection to have been made, since selectedTabIndex indexes the menu array.
		// The refresh runs only when a news fragment has been created.
		if(d_tab_menu[selectedTabIndex].getUrl().equals("NEWS")){
			if(newsFragment != null){
				newsFragment.showList();
			}
		}
	}
	
	/**
	 *  ホームが表示中の場合は、お知らせを更新する
	 */
	public void updateIfHomeSelected(int unreadCount){
		// Home gets both a list refresh and the badge count, while flyer home below gets only the
		// badge.
		if(d_tab_menu[selectedTabIndex].getUrl().equals("HOME")){
			if(homeFragment != null){
				homeFragment.showList();
				homeFragment.showBadge(unreadCount);
			}
		}
		if(d_tab_menu[selectedTabIndex].getUrl().equals("FLYER_HOME")){
			if(flyerHomeFragment != null){
				flyerHomeFragment.showBadge(unreadCount);
			}
		}
	}
}
