/*
 * Builds the cells of a month calendar grid, one per day slot, with markers for days that have
 * funds entries or news. The constructor reads two highlight colours from the settings table,
 * copies the given month pinned to day 1, loads funds days from the local database, starts an
 * asynchronous news request, and then fills days and outDays through refreshDays. The days array
 * holds every cell label, including leading previous-month and trailing next-month days, which
 * outDays flags so getView greys them out. getView colours the selected day with the configured
 * colours, marks Sunday and Saturday columns, bolds today and shows the dot and news markers.
 * setChangeMonth reloads only the markers, so refreshDays and a redraw are still needed
 * afterwards.
 */
package jp.quavono.shushikanri;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;

import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_funds;
import jp.quavono.db.D_setting;
import jp.quavono.db.GetDataCallback;
import jp.quavono.db.GetDataTask;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class CalendarAdapter extends BaseAdapter {
    private final String TAG = "CalendarAdapter";
    private Context mContext;
    private DBHelper dbHelper;
    private Calendar today;
    private Calendar month;
    private Calendar selectedDate;
    public String[] days;
    public boolean[] outDays;
    private int[] inputFunds;
    private int[] displayNews;
    private final DecimalFormat df = new DecimalFormat("00");
    private DisplayMetrics dispMetrics;
    private String shushiBackgroundColor2 = "#ff0066";
    private String shushiTextColor2 = "#ffffff";

    public CalendarAdapter(Context c, Calendar month) {
        super();
        mContext = c;
        dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_setting setting = new D_setting(db);
        // An empty setting value keeps the default colour, so the selected-day colours are always
        // strings that Color.parseColor accepts only if the stored setting is a valid colour.
        shushiBackgroundColor2 = (setting.getValue("color/balance_table_background_second").length() > 0 ? setting.getValue("color/balance_table_background_second") : shushiBackgroundColor2);
        shushiTextColor2 = (setting.getValue("color/balance_table_text_second").length() > 0 ? setting.getValue("color/balance_table_text_second") : shushiTextColor2);
        db.endTransaction();
        db.close();
        dispMetrics = new DisplayMetrics();
        ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dispMetrics);
        today = Calendar.getInstance();
        // The month is cloned, so pinning it to day 1 leaves the caller's Calendar untouched.
        this.month = (Calendar) month.clone();
        selectedDate = null;
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        setInputFunds();
        setDisplayNews();
        // refreshDays must run after the month is set to day 1, because it reads DAY_OF_WEEK from
        // that first day to offset the grid.
        this.refreshDays();
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // View-holder pattern: the child views are looked up once per inflated cell and reused
        // through the tag when the cell is recycled.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.calendar_item, null);
            LinearLayout calendarLayout = (LinearLayout) view.findViewById(R.id.calendar_layout);
            TextView calendarDate = (TextView) view.findViewById(R.id.calendar_date);
            ImageView calendarDot = (ImageView) view.findViewById(R.id.calendar_dot);
            TextView calendarNews = (TextView) view.findViewById(R.id.calendar_news);
            holder = new ViewHolder();
            holder.calendarLayout = calendarLayout;
            holder.calendarDate = calendarDate;
            holder.calendarDot = calendarDot;
            holder.calendarNews = calendarNews;
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        if (days[position].equals("")) {
            holder.calendarDate.setClickable(false);
            holder.calendarDate.setFocusable(false);
        }
        else if (outDays[position]) {
            holder.calendarLayout.setBackgroundColor(Color.WHITE);
            holder.calendarDate.setTextColor(Color.LTGRAY);
            holder.calendarDate.setTypeface(null, Typeface.NORMAL);
            holder.calendarDot.setVisibility(View.INVISIBLE);
            holder.calendarNews.setVisibility(View.INVISIBLE);
        }
        else {
            // This check runs only for in-month cells, because out-of-month cells are handled
            // first. A next-month label such as "1" therefore never matches the selected day.
            if (selectedDate != null && month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) && month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
                    days[position].equals("" + selectedDate.get(Calendar.DAY_OF_MONTH))) {
                holder.calendarLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor2));
                holder.calendarDate.setTextColor(Color.parseColor(shushiTextColor2));
                holder.calendarDot.setColorFilter(Color.parseColor(shushiTextColor2));
                holder.calendarNews.setTextColor(Color.parseColor(shushiTextColor2));
            }
            else {
                holder.calendarLayout.setBackgroundColor(Color.parseColor("#ffeeeeee"));
                // The grid starts on Sunday, so column 0 (position % 7 == 0) is Sunday and is
                // drawn red, and column 6 is Saturday and is drawn blue.
                if (position % 7 == 0) {
                    holder.calendarDate.setTextColor(Color.parseColor("#ffff0000"));
                }
                else if (position % 7 == 6){
                    holder.calendarDate.setTextColor(Color.parseColor("#ff0000ff"));
                }
                else {
                    holder.calendarDate.setTextColor(Color.parseColor("#ff999999"));
                }
                holder.calendarDot.setColorFilter(Color.parseColor("#ffff0000"));
                holder.calendarNews.setTextColor(Color.parseColor("#ffff0000"));
            }
            if (month.get(Calendar.YEAR) == today.get(Calendar.YEAR) && month.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    days[position].equals("" + today.get(Calendar.DAY_OF_MONTH))) {
                holder.calendarDate.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.calendarDate.setTypeface(null, Typeface.NORMAL);
            }
            // ArrayUtils.contains returns false for a null array, so days show no dot when there
            // are no funds rows and no news marker until the news response arrives.
            if (ArrayUtils.contains(inputFunds, NumberUtils.toInt(days[position]))) {
                holder.calendarDot.setVisibility(View.VISIBLE);
            }
            else {
                holder.calendarDot.setVisibility(View.INVISIBLE);
            }
            if (ArrayUtils.contains(displayNews, NumberUtils.toInt(days[position]))) {
                holder.calendarNews.setVisibility(View.VISIBLE);
            }
            else {
                holder.calendarNews.setVisibility(View.INVISIBLE);
            }
        }

        holder.calendarDate.setText(days[position]);

        // The tag stores whether the cell belongs to the displayed month as the string "true" or
        // "false".
        if (outDays[position]) {
            holder.calendarDate.setClickable(false);
            holder.calendarDate.setFocusable(false);
            holder.calendarDate.setTag("false");
        }
        else {
            holder.calendarDate.setTag("true");
        }

        return view;
    }

    public void refreshDays() {
        // Calendar.MONTH is zero-based, so January is logged as 0.
        Log.d(TAG, month.get(Calendar.YEAR) + "/" + month.get(Calendar.MONTH) + "/" + month.get(Calendar.DATE));

        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        // The cell count is the number of weeks the month spans times 7. With Sunday as the first
        // day of the week, a 31-day month starting on Saturday spans 6 weeks, which gives 42
        // cells.
        int cellCount = month.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7;
        days = new String[cellCount];
        outDays = new boolean[cellCount];


        int j = 0;
        Log.d(TAG, days.length + " lastDay=" + lastDay + " firstDay=" + firstDay);
        if (firstDay > Calendar.SUNDAY) {
            // 前月の日付で先頭を埋める
            Calendar cal = (Calendar) month.clone();
            cal.add(Calendar.MONTH, -1);
            for (int i = 0; i < firstDay; i++) {
                // Example: if the previous month has 31 days and the first day is Tuesday
                // (firstDay 3), cells 0 and 1 get 30 and 31. Cell 2 gets 32 here but is
                // overwritten with "1" below, because j starts at firstDay.
                days[i] = "" + (cal.getActualMaximum(Calendar.DAY_OF_MONTH) - firstDay + 2 + i);
                outDays[i] = true;
            }
            j = firstDay;
        }
        else {
            // A month starting on Sunday needs no leading days, so day 1 goes in cell 0 (j is a
            // 1-based cell index).
            j = j + 1;
        }

        // Numbering continues past lastDay until the grid is full. For a 30-day month, i = 31
        // becomes the next-month label "1" and is flagged as out of month.
        for (int i = 1; j - 1 < days.length; i++) {
            days[j - 1] = "" + i;
            outDays[j - 1] = false;
            if (i > lastDay) {
                // 翌月の日付
                days[j - 1] = "" + (i - lastDay);
                outDays[j - 1] = true;
            }
            j++;
        }
    }

    public void setSelectedDate(Calendar calendar) {
        // Only stores the reference; getView reads it on the next redraw, which this method does
        // not trigger.
        selectedDate = calendar;
    }

    public void setChangeMonth(Calendar calendar) {
        // Unlike the constructor, this keeps the caller's Calendar and sets its day to 1 in place.
        // The days arrays are not rebuilt here.
        month = calendar;
        month.set(Calendar.DAY_OF_MONTH, 1);
        setInputFunds();
        setDisplayNews();
    }

    private void setInputFunds() {
        inputFunds = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // The month filter is a LIKE on "year-MM-%", where df pads the one-based month (MONTH 2
        // becomes "03"). Rows are summed per day of month, and each row's date value is parsed
        // into the inputFunds day list.
        D_funds[] d_funds = new D_funds().getFunds(db, "select strftime('%d', `date`) as `day`, sum(`bet`), sum(`refund`) from `funds` where `date` like '" + month.get(Calendar.YEAR) + "-" + df.format(month.get(Calendar.MONTH) + 1) + "-%' group by `day` order by `date`;");
        db.endTransaction();
        db.close();
        for (int i = 0; i < d_funds.length; i++) {
            // ArrayUtils.add treats a null array as empty and returns a new array, so inputFunds
            // stays null when the month has no funds rows.
            inputFunds = ArrayUtils.add(inputFunds, NumberUtils.toInt(d_funds[i].getDate()));
        }
    }

    private void setDisplayNews() {
        displayNews = null;
        // mContext must be a ShushiKanriActivity, or this cast throws ClassCastException.
        GetDataTask task = new GetDataTask((ShushiKanriActivity) mContext, new GetDataCallback() {
            @Override
            public void onSuccess(String url, int statusCode, String json) {
                try {
                    JSONArray array = new JSONArray(json);
                    // The response is a JSON array of day numbers. Replacing the array and calling
                    // notifyDataSetChanged redraws the grid with the news markers once the
                    // download finishes.
                    displayNews = new int[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        displayNews[i] = array.getInt(i);
                    }
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
            }
            @Override
            public void onFailure(int code) {
                //do nothing
            }
        });
        task.setAction("download");
        try {
            // The query sends the app id, the device's ANDROID_ID, mode=2 and ym as the year
            // followed by the two-digit month.
            task.execute(new String[]{
                mContext.getResources().getString(R.string.url_getdnews_json) + "?db=" + mContext.getResources().getString(R.string.app_id) +
                "&terminal=" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "&mode=2&ym=" + URLEncoder.encode(month.get(Calendar.YEAR) + df.format(month.get(Calendar.MONTH) + 1), "UTF-8")});
         }
         catch (Resources.NotFoundException e) {
            e.printStackTrace();
         }
         catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
    }

    /**
     * Holds the four child views of one cell so that getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        LinearLayout calendarLayout;
        TextView calendarDate;
        ImageView calendarDot;
        TextView calendarNews;
    }
}
