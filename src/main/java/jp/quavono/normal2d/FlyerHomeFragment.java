/*
 * Builds a home screen holding a looping, auto-advancing pager of currently active items with
 * position dots, a grid of menu buttons read from the local database, a news badge, and a button
 * that opens a web search for the favorite branches. onCreateView does every database read up
 * front, then sets up views whose images arrive later through ImageLoader callbacks that resize
 * the pager and menu buttons and fill in the button state drawables. The pager's virtual position,
 * kept in currentPosition, starts at 50000 in onResume, and updatePosition maps it back to an item
 * index, moves the dot highlight and plays the page sound. The handler and runnable drive
 * auto-scrolling, onPause stops them, and onDestroyView releases the SoundPool. Tapping a menu
 * button hands the selection to the activity's tab pager adapter and records the tap in the
 * database.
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
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

/**
 * Serves as the click listener for the generated menu buttons, whose view ids are their indexes
 * into the tab menu rows.
 */
public class FlyerHomeFragment extends Fragment implements View.OnClickListener {

    private View view;
    /**
     * Pager of the active items; it shows the virtual position held in currentPosition.
     */
    private ViewPagerCustomDuration informationPager;
    private FlyerInformationFragmentAdapter flyerPagerAdapter;
    private FragmentPagerAdapter flyerHomeFragmentAdapter;
    /**
     * The width is the display's shorter side; the height starts at 0 and only grows as branch
     * images load.
     */
    private int informationPagerWidth, informationPagerHeight;
    /**
     * Active items, at most 20 because of the query limit; its length is the modulus that maps
     * pager positions to dots.
     */
    private D_information d_information[];
    private ImageLoader imageLoader;
    private String imageUrl;
    private LinearLayout informationPosition;
    /**
     * Virtual pager position as last reported by onPageSelected, counted from a base of 50000 that
     * stands for item 0.
     */
    private int currentPosition = 0;
    private DisplayImageOptions options;
    private SharedPreferences sp;
    private SoundPool sound;
    /**
     * Id of the loaded page sound, or -1 when there is none; updatePosition checks this before
     * playing.
     */
    private int soundId;
    private D_setting d_setting[];
    private Handler handler;
    /**
     * These arrays are indexed by tab menu row, not by visible button, so the skipped FLYER_HOME
     * slot stays null.
     */
    private Button tabBtn[];
    private StateListDrawable drawable[];
    private BitmapDrawable bmpDefault[], bmpTapped[], bmpSelected[];
    private final int ID_HOME_DOT_DEFAULT = R.drawable.dot_darkgray;
    private final int ID_HOME_DOT_CURRENT = R.drawable.dot_white;
    private TextView badgeView;
    /**
     * Count of recent new news items, computed in onCreateView and replaceable through showBadge.
     */
    private int badgeCount = 0;
    private LinearLayout menuLayout;
    private D_tab_menu d_tab_menu[];
    /**
     * In onClick this becomes the clicked button's id, which equals its tab menu row index.
     */
    private int selectedTabIndex;
    private CustomViewPager viewPagerTab;
    /**
     * Advances the information pager one page; it is posted 5000 ms after the view is built and
     * again after each scroll state change.
     */
    private Runnable runnable;
    /**
     * Read from the fragment arguments under the key wideInformation and passed to the pager
     * adapter; it is false when absent.
     */
    private boolean wideInformation;
    private BitmapDrawable bmpBlank;

    /**
     * The handler is created up front; onCreateView sets it to null when at most one item is
     * active and makes a new one otherwise.
     */
    public FlyerHomeFragment() {
        selectedTabIndex = 0;
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These display metrics are only used in a log line below.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imageLoader = ImageLoader.getInstance();
        // Images are cached on disk and decoded as RGB_565, and the bundled noimage resource is
        // shown when loading fails.
        options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.raw.noimage).build();
        // Base URL prefixed to relative image paths read from the database.
        imageUrl = getResources().getString(R.string.url_getdata_image);
        if (getArguments() != null) {
            wideInformation = getArguments().getBoolean("wideInformation", false);
        }
        DBHelper helper = new DBHelper(getActivity());
        SQLiteDatabase db = helper.getWritableDatabase();
        // The reads below share one transaction, which endTransaction rolls back because it is
        // never marked successful; no row is written in it.
        db.beginTransaction();
        // Only a sound_menu setting with a non-empty value is read; its value names a sound file
        // in the cache directory.
        d_setting = new D_setting().getFromDb(db, "select * from setting where `title`='sound_menu' and length(`value`)>0");
        // Takes items whose start and end dates bracket the current local time, newest start
        // first, at most 20; a missing branch row yields an empty name through the left join.
        d_information = new D_information().getFromDb(db,
                "select flyer_home.id, flyer_home.branch, case when branch.name is null then '' else branch.name end as name, flyer_home.image, '', flyer_home.url, flyer_home.startdate, flyer_home.enddate, flyer_home.modified from flyer_home left join branch on flyer_home.branch = branch.id where datetime(`flyer_home`.`startdate`)<=datetime('now','localtime') and datetime(`flyer_home`.`enddate`)>=datetime('now','localtime') order by flyer_home.startdate desc limit 20");

        Log.d("FlyerHomeFragment", "d_information=" + d_information.length);

        // Menu rows with a positive id, in sort order; onClick indexes this field by button id.
        d_tab_menu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
        // Only news whose end date is still ahead feed the badge count.
        D_news d_news[] = new D_news().getFromDb(db, "select * from news where datetime(`enddate`)>datetime('now','localtime') order by `startdate`");
        D_setting d_setting_all[] = new D_setting().getFromDb(db, "select * from `setting` order by `rule`");
        D_favorite d_favorite_area[] = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `sort`");
        D_favorite d_favorite_branch[] = new D_favorite().getFromDb(db, "select * from `favorite_branch` order by `sort`");

        // If this stays empty, no background image is loaded, since only paths starting with data/
        // are fetched.
        String bgUrl = "";
        for (int i = 0; i < d_setting_all.length; i++) {
            Log.d("-----", "------------------------" + d_setting_all[i].getTitle() + "     " + d_setting_all[i].getValue() + "     " + d_setting_all[i].getRule());
            // Rows come sorted by rule, so rows with an empty rule sort first as text and set the
            // default value, and a later matching area rule replaces it and ends the loop.
            // Example: the rule area=3,7 with a first favorite area id of 7 splits to [3, 7],
            // contains 7, and picks that row's value.
            if (d_setting_all[i].getTitle().equals("home_background") && d_setting_all[i].getValue().length() > 0) {
                if (d_setting_all[i].getRule().length() == 0) {
                    bgUrl = d_setting_all[i].getValue();
                }
                // A rule "area=1,2,..." applies when the first favorite area is listed
                if (d_setting_all[i].getRule().startsWith("area=") && d_favorite_area != null && d_favorite_area.length >= 1) {
                    String areaIds[] = d_setting_all[i].getRule().substring(5).split(",");
                    if (ArrayUtils.contains(areaIds, "" + d_favorite_area[0].getId())) {
                        bgUrl = d_setting_all[i].getValue();
                        break;
                    }
                }
            }
        }

        // This redeclares d_tab_menu as a local with the same query, so the rest of onCreateView,
        // including the icon callbacks, uses this array while onClick uses the field.
        D_tab_menu d_tab_menu[] = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");

        db.endTransaction();
        db.close();

        // Count news items flagged as new whose start date lies within the configured number of days
        badgeCount = 0;
        for (int i = 0; i < d_news.length; i++) {
            Calendar today = Calendar.getInstance();
            Calendar startdate = Calendar.getInstance();
            // Expects the startdate text to begin as yyyy-MM-dd; the month is made zero-based for
            // Calendar and the time of day is set to midnight.
            startdate.set(Integer.valueOf(d_news[i].getStartdate().substring(0, 4)),
                    Integer.valueOf(d_news[i].getStartdate().substring(5, 7)) - 1,
                    Integer.valueOf(d_news[i].getStartdate().substring(8, 10)),
                    Integer.valueOf("00"),
                    Integer.valueOf("00"),
                    Integer.valueOf("00"));
            // Counts whole days elapsed, truncated. An item that began 3 days and some hours ago
            // gives 3 and counts only if newsMark is at least 3. A start still in the future gives
            // zero or a negative value, so it counts whenever newsMark is not negative.
            boolean isRecent = ((today.getTimeInMillis() - startdate.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS) <= getResources().getInteger(R.integer.newsMark);
            if (d_news[i].getIsNew() == 1 && isRecent) {
                badgeCount++;
            }
        }

        int imageWidth = 0;
        Display disp = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // Fills size with the display dimensions through the helper.
        OriginalUtil.overrideGetSize(disp, size);
        // Uses the shorter side, so the pager gets the portrait width even in landscape.
        imageWidth = size.x < size.y ? size.x : size.y;

        view = inflater.inflate(
                R.layout.normal2d_fragment_home, container, false);

        // The relative background path is fetched asynchronously, and the outline layout gets it
        // as its background once loaded.
        if (bgUrl.startsWith("data/")) {
            final RelativeLayout informationLayout = (RelativeLayout) view.findViewById(R.id.fragmentOutline);
            imageLoader.loadImage(imageUrl + bgUrl, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            BitmapDrawable dr = new BitmapDrawable(getResources(), loadedImage);
                            OriginalUtil.setBackground(informationLayout, dr);
                        }
                    });
        }

        flyerPagerAdapter = new FlyerInformationFragmentAdapter(getChildFragmentManager(), d_information, wideInformation);
        Log.d("FlyerHomeFragment", "infoPagerAdapter=" + flyerPagerAdapter.getCount());
        informationPager = (ViewPagerCustomDuration) view.findViewById(R.id.viewPagerInformation);
        informationPager.setScrollDurationFactor(4d);
        informationPager.setAdapter(flyerPagerAdapter);

        informationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Restart the auto-scroll timer after any user interaction
                if (handler != null) {
                    // The runnable does not repost itself, so repeated auto-advance depends on
                    // this callback. Each page change it starts reports scroll states here, which
                    // schedules the next run 5000 ms later, and a user swipe postpones the next
                    // advance in the same way. The handler is null when at most one item exists.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 5000);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the virtual position, then refreshes the dots and plays the sound.
                currentPosition = position;
                updatePosition(true);
            }
        });
        // The width is fixed here; the image callbacks below raise the height.
        informationPagerWidth = imageWidth;
        informationPagerHeight = 0;
        informationPager.getLayoutParams().width = informationPagerWidth;
        // Grow the pager height to fit the tallest branch image scaled to the pager width
        for (int i = 0; i < d_information.length; i++) {
            // Each item's branch image is looked up with its own short-lived connection; the first
            // matching branch row is used. An item whose branch has no row adds no height.
            SQLiteDatabase db_image = helper.getWritableDatabase();
            db_image.beginTransaction();
            D_branch branch[] = new D_branch().getFromDb(db_image, "select * from branch where id=" + d_information[i].getBranch());
            db_image.endTransaction();
            db_image.close();
            if (branch.length == 0) {
                continue;
            }

            // Absolute URLs starting with http are used as they are; other paths get the image
            // base URL.
            final String imageName = branch[0].getImage().startsWith("http") ? branch[0].getImage() : imageUrl + branch[0].getImage();
            imageLoader.loadImage(imageName,
                    options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Scales the image to the pager width, keeps its aspect ratio and
                            // rounds up. For example, width 1080 and a 600x400 image give
                            // ceil(720.0) = 720. Callbacks finish in any order, but only a larger
                            // value replaces the stored height.
                            int newHeight = (int) Math.ceil(((double) informationPagerWidth) * loadedImage.getHeight() / loadedImage.getWidth());
                            if (informationPagerHeight < newHeight) {
                                informationPagerHeight = newHeight;
                                informationPager.getLayoutParams().height = informationPagerHeight;
                            }
                        }
                    });
        }

        // With zero or one item there is nothing to rotate, so any pending run is removed and the
        // handler is dropped; the scroll listener and onPause check for null.
        if (d_information == null || d_information.length <= 1) {
            if (handler != null) {
                handler.removeCallbacks(runnable);
                handler = null;
            }
        } else {
            // A handler dropped by an earlier view with fewer items is made again.
            if (handler == null) {
                handler = new Handler();
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    int itemCount = flyerPagerAdapter.getCount();
                    // Wraps to 0 once the position reaches the adapter's last index; otherwise it
                    // moves one page forward.
                    int activePosition = (currentPosition >= itemCount - 1) ? 0 : currentPosition + 1;
                    informationPager.setCurrentItem(activePosition);
                }
            };
            // The first automatic advance comes 5000 ms after the view is built.
            handler.postDelayed(runnable, 5000);
        }

        // At most one stream plays at a time.
        sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        if (d_setting.length > 0) {
            // The setting value is a file name inside the app cache directory; a missing file
            // leaves soundId at -1, so no sound plays.
            File soundFile = new File(getActivity().getCacheDir(), d_setting[0].getValue());
            if (soundFile.exists()) {
                soundId = sound.load(new File(getActivity().getCacheDir(), d_setting[0].getValue()).getAbsolutePath(), 0);
            } else {
                soundId = -1;
            }
        } else {
            soundId = -1;
        }

        informationPosition = (LinearLayout) view.findViewById(R.id.informationPosition);
        for (int i = 0; i < d_information.length; i++) {
            // Inflating with informationPosition as root attaches one dot per item to it.
            inflater.inflate(R.layout.normal2d_fragment_information_position, informationPosition);
        }
        // Marks the initial dot without playing the sound.
        updatePosition(false);

        view.findViewById(R.id.informationNoBranch).setVisibility(View.GONE);

        menuLayout = (LinearLayout) view.findViewById(R.id.menuLayout);
        // This defaults to 0 when not stored, which makes menuWidth 0 as well.
        int mainWidth = sp.getInt("mainWidth", 0);
        Log.d("HomeFragment", "---------------------------------- menuLayout.width=" + mainWidth + "   " + dm.density + "  " + dm.widthPixels);

        // Each menu button is sized to a third of the stored main width.
        int menuWidth = mainWidth / 3;
        // The arrays are allocated only for the first view and reused by later views of the same
        // fragment instance, sized by the menu count at that time.
        if (tabBtn == null) {
            tabBtn = new Button[d_tab_menu.length];
            drawable = new StateListDrawable[d_tab_menu.length];
            bmpDefault = new BitmapDrawable[d_tab_menu.length];
            bmpTapped = new BitmapDrawable[d_tab_menu.length];
            bmpSelected = new BitmapDrawable[d_tab_menu.length];
        }

        // Menu buttons are laid out three per row
        int t = -1;
        // Holds the current row; a new row replaces it each time t reaches a multiple of 3.
        LinearLayout line = null;
        for (int tabIndex = 0; tabIndex < d_tab_menu.length; tabIndex++) {
            Log.d("HomeFragment", "---------------------------------- " + d_tab_menu[tabIndex].getUrl());
            // The home entry gets no button, so it neither takes a slot in a row nor advances t.
            if (d_tab_menu[tabIndex].getUrl().equals("FLYER_HOME")) {
                continue;
            }
            // t counts only the shown buttons. For rows A, FLYER_HOME, B, C, D the values are 0,
            // 1, 2, 3, which puts A, B, C in the first row and D in the second.
            t++;
            tabBtn[tabIndex] = new Button(getActivity());
            drawable[tabIndex] = new StateListDrawable();
            // The new drawable has no icons yet, so those held from an earlier view are dropped.
            bmpDefault[tabIndex] = bmpTapped[tabIndex] = bmpSelected[tabIndex] = null;
            if (bmpDefault[tabIndex] == null && d_tab_menu[tabIndex].getIconDefault().length() != 0) {
                final int index = tabIndex;
                imageLoader.loadImage(getResources().getString(R.string.url_getdata_image) + d_tab_menu[tabIndex].getIconDefault(), options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bmpDefault[index] = new BitmapDrawable(getResources(), loadedImage);
                                // The three state specs do not overlap (not pressed and not
                                // selected, pressed and not selected, selected), so the order in
                                // which the icon loads finish does not change which drawable each
                                // state shows.
                                drawable[index].addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_selected}, bmpDefault[index]);

                                // The height keeps the icon's aspect ratio at menuWidth: a 300x200
                                // icon with menuWidth 360 gives 240.
                                int imageHeight = (int) ((double) loadedImage.getHeight() / loadedImage.getWidth() * menuWidth);
                                // The NEWS button sits inside a RelativeLayout wrapper, so it
                                // needs RelativeLayout params; the other buttons sit directly in a
                                // row.
                                if (index < d_tab_menu.length && d_tab_menu[index].getUrl().equals("NEWS")) {
                                    tabBtn[index].setLayoutParams(new RelativeLayout.LayoutParams(menuWidth, imageHeight));
                                } else {
                                    tabBtn[index].setLayoutParams(new LinearLayout.LayoutParams(menuWidth, imageHeight));
                                }
                            }
                        }
                );
            }
            if (bmpTapped[tabIndex] == null && d_tab_menu[tabIndex].getIconTapped().length() != 0) {
                final int index = tabIndex;
                imageLoader.loadImage(getResources().getString(R.string.url_getdata_image) + d_tab_menu[tabIndex].getIconTapped(), options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bmpTapped[index] = new BitmapDrawable(getResources(), loadedImage);
                                // This icon shows while the button is pressed but not selected.
                                drawable[index].addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, bmpTapped[index]);
                            }
                        }
                );
            }
            if (bmpSelected[tabIndex] == null && d_tab_menu[tabIndex].getIconSelected().length() != 0) {
                final int index = tabIndex;
                imageLoader.loadImage(getResources().getString(R.string.url_getdata_image) + d_tab_menu[tabIndex].getIconSelected(), options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bmpSelected[index] = new BitmapDrawable(getResources(), loadedImage);
                                // This icon shows whenever the button is selected, pressed or not.
                                drawable[index].addState(new int[]{android.R.attr.state_selected}, bmpSelected[index]);
                            }
                        }
                );
            }
            // The drawable is attached empty; the callbacks above add states to it as the icons
            // arrive.
            OriginalUtil.setBackground(tabBtn[tabIndex],drawable[tabIndex]);
            // ColorDefault must be a color string that Color.parseColor accepts, or the call
            // throws.
            tabBtn[tabIndex].setTextColor(Color.parseColor(d_tab_menu[tabIndex].getColorDefault()));
            if (d_tab_menu[tabIndex].getUrl().equals("FLYER_HOME")) {
                tabBtn[tabIndex].setSelected(true);
            }
            tabBtn[tabIndex].setOnClickListener(this);
            // The id is the row index into the tab menu arrays, and onClick reads it back.
            tabBtn[tabIndex].setId(tabIndex);

            // Weight 1 splits a row evenly among its buttons until an icon callback replaces the
            // params.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(0, 0, 0, 0);

            // m is the slot within the row, and slot 0 starts a new row.
            int m = t % 3;
            if (m == 0) {
                line = new LinearLayout(getActivity());
                line.setOrientation(LinearLayout.HORIZONTAL);
            }

            if (tabIndex < d_tab_menu.length && d_tab_menu[tabIndex].getUrl().equals("NEWS")) {
                // The news button carries a badge with the count of new items
                RelativeLayout r = new RelativeLayout(getActivity());
                r.addView(tabBtn[tabIndex], new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                badgeView = new TextView(getActivity());
                badgeView.setText(badgeCount + "");
                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                badgeView.setTextColor(Color.WHITE);
                badgeView.setGravity(Gravity.CENTER);
                OriginalUtil.setBackground(badgeView, getActivity().getResources().getDrawable(R.drawable.background_badge));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, tabBtn[tabIndex].getId());

                r.addView(badgeView, lp);
                // The badge is hidden, not removed, at zero, so showBadge can reveal it later.
                badgeView.setVisibility(badgeCount == 0 ? View.INVISIBLE : View.VISIBLE);

                line.addView(r, params);
            } else {
                line.addView(tabBtn[tabIndex], params);
            }

            // The row is attached as soon as it is created; buttons added to it afterwards still
            // show in it.
            if (m == 0) {
                menuLayout.addView(line);
            }
        }

        viewPagerTab = (CustomViewPager) getActivity().findViewById(R.id.viewPagerTab);
        TabFragmentAdapter tabPagerAdapter = (TabFragmentAdapter) viewPagerTab.getAdapter();
        // Picks up the tab selection already held by the activity's tab adapter.
        selectedTabIndex = tabPagerAdapter.getSelectedTabIndex();

        ((MainActivity) getActivity()).showSubHeader(false);

        // Joins the favorite branch ids with commas and URL-encodes them, so ids 12 and 34 become
        // 12%2C34 in the br parameter of the search URL opened in WebActivity; with no favorites,
        // br is empty.
        view.findViewById(R.id.btnNewMachineBranch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String machineBranchId = "";
                for (int i = 0; i < d_favorite_branch.length; i++) {
                    machineBranchId += (i == 0 ? "" : ",") + d_favorite_branch[i].getId();
                }
                try {
                    machineBranchId = URLEncoder.encode(machineBranchId, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", getResources().getString(R.string.url_search_newmachinebranch) + "?db=" + getResources().getString(R.string.app_id) + "&br=" + machineBranchId);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no items the pager is hidden, and one item needs no wrap; otherwise position 50000
        // maps to item 0 in updatePosition.
        if (d_information == null || d_information.length < 1) {
            informationPager.setVisibility(View.GONE);
        } else if (d_information.length == 1) {
            informationPager.setCurrentItem(0);
        } else {
            // Start in the middle of the looping pager so it can scroll both ways
            informationPager.setCurrentItem(50000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending auto-advance while the fragment is not in front.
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
        return flyerHomeFragmentAdapter;
    }

    /**
     * Plays the page sound when asked and when a sound is loaded, then highlights the dot for the
     * item at currentPosition.
     */
    private void updatePosition(boolean isPlay) {
        if (isPlay && soundId != -1) {
            sound.play(soundId, 1, 1, 0, 0, 1);
        }
        // With no items there are no dots, so the modulo below never runs with a zero length.
        for (int i = 0; i < informationPosition.getChildCount(); i++) {
            ImageView img = (ImageView) informationPosition.getChildAt(i);
            if (d_information.length > 20) {
                img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            }
            // Map the virtual pager position back to an item index
            int j = (currentPosition - 50000) % d_information.length;
            // Java's % keeps the sign, so positions below 50000 need a shift. With 3 items,
            // position 49999 gives -1 and then 2, the last item; position 50004 gives 1.
            if (j < 0) {
                j += d_information.length;
            }
            if (i == j) {
                img.setImageResource(ID_HOME_DOT_CURRENT);
            } else {
                img.setImageResource(ID_HOME_DOT_DEFAULT);
            }
        }
    }

    /**
     * badgeView is only assigned when onCreateView built a NEWS button; without one only the count
     * is kept.
     */
    public void showBadge(int newsCount) {
        badgeCount = newsCount;
        if (badgeView == null) {
            return;
        }
        // Text and visibility are updated together, so a zero count hides the badge.
        badgeView.setText(badgeCount + "");

        badgeView.setVisibility(badgeCount == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Looks up the clicked id within this fragment's own layout. If the lookup finds a view
        // that is not a Button, the cast throws and the click is ignored; an id with no view is
        // ignored too.
        Button tab = null;
        try {
            tab = (Button) view.findViewById(v.getId());
        } catch (Exception e) {
            return;
        }

        if (tab == null) {
            return;
        }

        // The button id is its tab menu row index, and it is used to index the field d_tab_menu
        // read in onCreateView.
        selectedTabIndex = v.getId();
        if (d_tab_menu[selectedTabIndex].getUrl().equals("FLYER_HOME")) {
            return;
        }

        ((MainActivity) getActivity()).showSubHeader(true);

        // Passes the index to the activity's tab pager adapter and notifies it so the pager
        // refreshes its pages.
        TabFragmentAdapter tabPagerAdapter = (TabFragmentAdapter) viewPagerTab.getAdapter();
        tabPagerAdapter.setSelectedTabIndex(selectedTabIndex);
        viewPagerTab.getAdapter().notifyDataSetChanged();

        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // The menu is queried again and indexed by the same position, which matches the clicked
        // button only while the row order is unchanged since the buttons were built.
        D_tab_menu tab_menus[] = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
        // Records the tapped menu id with the current local time in the tab_memu_log table.
        db.execSQL("insert into `tab_memu_log` values(" + tab_menus[selectedTabIndex].getId() + ",datetime('now','localtime'))");
        Log.d("TabFragment", "Log to tab_menu_log tabId=" + tab_menus[selectedTabIndex].getId());

        // Marking the transaction successful commits the insert when it ends.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

}
