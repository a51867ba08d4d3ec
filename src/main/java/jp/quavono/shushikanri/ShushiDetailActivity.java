/*
 * Shows a bet-versus-refund balance for either one year or one month, chosen by the "type" intent
 * extra, with the period taken from the "date" extra. onResume builds the screen through
 * createView only while normalResume is true. onStop saves a stop time and onRestart clears that
 * flag when the pause was too long, so the next onResume closes the screen instead. createView
 * applies colour settings, then hands off to setDetailYear or setDetailMonth. Each of those runs
 * two funds queries: one for the headline total and one to fill mainLayout with inflated rows.
 * Year rows start another instance of this activity in month mode.
 */
package jp.quavono.shushikanri;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_funds;
import jp.quavono.db.D_setting;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.Values;

import org.apache.commons.lang.math.NumberUtils;

/**
 * ShushiDetailActivity
 * <p/>
 * 収支詳細画面
 */
public class ShushiDetailActivity extends Activity implements View.OnClickListener {

    // TAG
    private final String TAG = ShushiDetailActivity.class.getSimpleName();

    // DEBUG
    private final boolean DEBUG = true;

    /**
     * Created once in onCreate; every query below opens its own database from it and closes it
     * again straight afterwards.
     */
    private DBHelper dbHelper;

    private Vibrator vib;

    private SharedPreferences sp;

    private DisplayMetrics dispMetrics;

    private LinearLayout mainLayout;

    private DecimalFormat df = new DecimalFormat(",###");

    /**
     * Formats a month number as two digits, e.g. 3 becomes "03", matching the strftime('%m')
     * values returned by the year query.
     */
    private DecimalFormat dfzero = new DecimalFormat("00");

    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

    /**
     * Set true only in onCreate and false only in onRestart; once false, every later onResume
     * finishes the activity.
     */
    private boolean normalResume = false;

    /**
     * Split on "-". The year view reads parts 0 and 2, so it needs three parts such as
     * "yyyy-mm-dd". The month view reads parts 0 and 1.
     */
    private String selectDate;

    /**
     * "year" selects the year view and any other value selects the month view; a missing extra
     * makes type.equals throw in createView.
     */
    private String type;

    private D_funds[] d_funds;

    private TextView btnClose;

    // バランス表の背景色
    private String shushiBackgroundColor1 = "#333399";

    // バランス表の文字色
    private String shushiTextColor1 = "#ffffff";

    // バランス表の背景色
    private String shushiBackgroundColor2 = "#ff0066";

    // バランス表の文字色
    private String shushiTextColor2 = "#ffffff";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window属性設定
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Used only for the short vibration when the back key is pressed.
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        dbHelper = new DBHelper(ShushiDetailActivity.this);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // A fresh activity always builds its view on the first onResume.
        normalResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (normalResume) {
            // Viewの生成
            createView();

        } else {
            // 一定時間以上停止していた場合はこの画面を閉じる
            // 全てのViewを非表示にする
            View v = getWindow().getDecorView().findViewById(android.R.id.content);
            // Hides the content before finish so the stale screen is not shown while it closes.
            v.setVisibility(View.GONE);

            finish();

        }
    }

    /**
     * The time is written with commit, which is synchronous, so onRestart can read it back.
     */
    @Override
    protected void onStop() {
        // stop時間を保存
        sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();

        super.onStop();
    }

    @Override
    protected void onRestart() {
        // 停止時間が一定時間を超えたか判定
        if (System.currentTimeMillis() - sp.getLong("stopTime", System.currentTimeMillis()) > Values.stopTimeForRestart * 1000) {
            // The default for a missing key is the current time, which gives an elapsed time near
            // zero and keeps the screen. The limit is in seconds, hence the multiplication by 1000
            // to compare milliseconds.
            normalResume = false;
        }

        super.onRestart();
    }

    private void createView() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // Each colour setting replaces its field default only when its stored value is non-empty.
        // Settings are re-read every time createView runs.
        D_setting d_setting = new D_setting(db);

        // バランス表の設定値が登録済の場合、デフォルト値を上書きする
        shushiBackgroundColor1 = d_setting.getValue("color/balance_table_background_first").length() > 0 ? d_setting.getValue("color/balance_table_background_first") : shushiBackgroundColor1;
        shushiBackgroundColor2 = d_setting.getValue("color/balance_table_background_second").length() > 0 ? d_setting.getValue("color/balance_table_background_second") : shushiBackgroundColor2;
        shushiTextColor1 = d_setting.getValue("color/balance_table_text_first").length() > 0 ? d_setting.getValue("color/balance_table_text_first") : shushiTextColor1;
        shushiTextColor2 = d_setting.getValue("color/balance_table_text_second").length() > 0 ? d_setting.getValue("color/balance_table_text_second") : shushiTextColor2;
        db.endTransaction();
        db.close();

        // The layout is inflated again on every normal resume, so the view lookups below always
        // refer to the current layout.
        setContentView(R.layout.activity_shushi_detail);

        // 画面サイズ取得
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        OriginalUtil.overrideGetSize(disp, point);
        dispMetrics = new DisplayMetrics();
        // The density from these metrics sets the 1 dp stroke widths below; for example, a density
        // of 2.0 gives a 2 px stroke.
        disp.getMetrics(dispMetrics);

        // Intentから各値を取得
        selectDate = getIntent().getStringExtra("date");
        type = getIntent().getStringExtra("type");

        // フッター
        RelativeLayout shushiFooterLayout = (RelativeLayout) findViewById(R.id.shushiFooterLayout);
        // The footer uses the first background colour, while the close button uses the second
        // colour for text, stroke and fill.
        shushiFooterLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

        // 閉じるボタン
        btnClose = (TextView) findViewById(R.id.shushi_btn_close);
        btnClose.setTextColor(Color.parseColor(shushiTextColor2));
        // The cast assumes the button background in the layout is a GradientDrawable shape; any
        // other drawable type throws here.
        GradientDrawable drawableCloseButton = (GradientDrawable) btnClose.getBackground();
        drawableCloseButton.setStroke((int) (1.0F * dispMetrics.density), Color.parseColor(shushiBackgroundColor2));
        drawableCloseButton.setColor(Color.parseColor(shushiBackgroundColor2));
        btnClose.setOnClickListener(this);

        // 詳細リスト
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        // Both detail methods rely on mainLayout and dispMetrics, which are assigned above, so
        // this dispatch must come last.
        if (type.equals("year")) {
            // 1年の詳細
            setDetailYear();

        } else {
            // 1月の詳細
            setDetailMonth();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 戻るボタンで画面を閉じる
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling never runs. Any other
        // key goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // 戻るボタンを押した場合のイベント

            // バイブを鳴らす
            vib.vibrate(50);

            // contentClosingLayoutを表示する
            RelativeLayout contentClosingLayout = (RelativeLayout) findViewById(R.id.contentClosingLayout);
            contentClosingLayout.setVisibility(View.VISIBLE);
            // Clicks on the overlay reach onClick but do nothing there, because onClick only
            // reacts to btnClose.
            contentClosingLayout.setOnClickListener(this);

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The month buttons in the year view use their own anonymous listeners, so this handler only
     * handles the close button.
     */
    @Override
    public void onClick(View v) {
        // 各ボタンのクリック処理

        if (v == btnClose) {
            // 閉じるボタン

            RelativeLayout contentClosingLayout = (RelativeLayout) findViewById(R.id.contentClosingLayout);
            contentClosingLayout.setVisibility(View.VISIBLE);
            contentClosingLayout.setOnClickListener(this);

            finish();
        }
    }

    /**
     * 1年の詳細を表示する
     * 12ヶ月分のリスト
     */
    private void setDetailYear() {
        // Only splits[0], the year, filters the data here; splits[2] is carried into the month
        // link below.
        String[] splits = selectDate.split("-");

        // ヘッダー設定
        RelativeLayout shushiHeaderLayout = (RelativeLayout) findViewById(R.id.shushiHeaderLayout);
        shushiHeaderLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor2));

        TextView lblDetailDate = (TextView) findViewById(R.id.shushi_label_detail_date);
        lblDetailDate.setTextColor(Color.parseColor(shushiTextColor2));
        lblDetailDate.setText(getString(R.string.label_shushi_yyyy, splits[0]));

        TextView lblDetailTitle = (TextView) findViewById(R.id.shushi_label_detail_title);
        lblDetailTitle.setTextColor(Color.parseColor(shushiTextColor2));
        lblDetailTitle.setText(getString(R.string.label_shushi_year));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_funds d_funds = new D_funds();
        // Grouping by year under a single-year filter gives at most one row, so fundsData[0] holds
        // the yearly sums. The year string is quoted by sqlEscapeString, not concatenated raw.
        D_funds[] fundsData = d_funds.getFunds(db, "select strftime('%Y', `date`) as `year`, sum(`bet`), sum(`refund`) from `funds` where strftime('%Y', `date`) = " + DatabaseUtils.sqlEscapeString(splits[0]) + " group by `year` order by `date`;");
        db.endTransaction();
        db.close();

        // 合計金額
        int totalFunds = 0;

        // プラスマイナス記号
        String sign = "±";

        // Sign rule: positive gets "+", negative gets "" because the number already carries "-",
        // and zero gets "±". For example, refund 12000 and bet 15000 show "-3000", and equal sums
        // show "±0".
        if (fundsData != null && fundsData.length > 0) {
            totalFunds = fundsData[0].getRefund() - fundsData[0].getBet();

            if (totalFunds > 0) {
                sign = "+";

            } else if (totalFunds < 0) {
                sign = "";
            }
        }

        TextView totalFundsView = (TextView) findViewById(R.id.shushi_detail_funds_total);
        GradientDrawable drawableTotalFunds = (GradientDrawable) totalFundsView.getBackground();
        drawableTotalFunds.setStroke((int) (1.0F * dispMetrics.density), Color.parseColor(shushiBackgroundColor2));
        drawableTotalFunds.setColor(Color.WHITE);
        totalFundsView.setText(sign + totalFunds);

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        d_funds = new D_funds();
        // Returns one row per month that has records, with months as two-digit strings "01" to
        // "12".
        fundsData = d_funds.getFunds(db, "select strftime('%m', `date`) as `month`, sum(`bet`), sum(`refund`) from `funds` where strftime('%Y', `date`) = " + DatabaseUtils.sqlEscapeString(splits[0]) + " group by `month` order by `month`;");
        db.endTransaction();
        db.close();
        if (DEBUG) Log.d(TAG, "fundsData=" + fundsData.length);

        // Clears earlier rows so getChildAt indices start at 0 for this fill.
        mainLayout.removeAllViewsInLayout();

        TextView detailMonth;
        TextView detialFundsMonth;
        TextView detialBtnMonth;

        int index;
        // Always draws twelve rows. Months with no records show "0" and get no click action.
        for (int i = 1; i <= 12; i++) {
            // includeレイアウトを読み込み
            getLayoutInflater().inflate(R.layout.include_shushi_detail_year, mainLayout);

            // This index assumes each inflate appends exactly one child to mainLayout.
            View view = mainLayout.getChildAt(i - 1);
            detailMonth = (TextView) view.findViewById(R.id.detail_month);
            detailMonth.setText(getString(R.string.label_shushi_mm, i));

            index = -1;

            // 月の収支データが存在するか検索
            for (int j = 0; j < fundsData.length; j++) {
                // In these grouped rows, getDate holds the month string, so it is matched against
                // the zero-padded loop month.
                if (fundsData[j].getDate().equals(dfzero.format(i))) {
                    index = j;

                    break;
                }
            }

            if (index != -1) {
                int funds = fundsData[index].getRefund() - fundsData[index].getBet();

                // プラスマイナス記号
                sign = "±";
                if (funds > 0) {
                    sign = "+";

                } else if (funds < 0) {
                    sign = "";
                }

                detialFundsMonth = (TextView) view.findViewById(R.id.detial_funds_month);
                detialFundsMonth.setText(sign + funds);

            } else {
                detialFundsMonth = (TextView) view.findViewById(R.id.detial_funds_month);
                detialFundsMonth.setText("0");

            }

            detialBtnMonth = (TextView) view.findViewById(R.id.detial_btn_month);
            detialBtnMonth.setTextColor(Color.parseColor(shushiTextColor1));
            GradientDrawable drawableBtnMonth = (GradientDrawable) detialBtnMonth.getBackground();
            drawableBtnMonth.setStroke((int) (1.0F * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
            drawableBtnMonth.setColor(Color.parseColor(shushiBackgroundColor1));

            // Only months with data are tappable; the button of an empty month keeps its colours
            // but has no listener.
            if (index != -1) {
                // The tag carries the month, e.g. "detail_month_03". The listener strips the
                // prefix and parses it to 3, or to -1 if it fails, in which case it does nothing.
                detialBtnMonth.setTag("detail_month_" + fundsData[index].getDate());
                detialBtnMonth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 月ボタン：その月の詳細を表示する
                        int month = NumberUtils.toInt(((String) v.getTag()).replaceAll("detail_month_", ""), -1);

                        if (month == -1) return;

                        Intent intent = new Intent(ShushiDetailActivity.this, ShushiDetailActivity.class);
                        // The year and day of the original date are kept and only the month is
                        // swapped. For example, "2020-05-17" with month 3 becomes "2020-03-17";
                        // the month view reads only the year and month.
                        intent.putExtra("date", splits[0] + "-" + dfzero.format(month) + "-" + splits[2]);
                        intent.putExtra("type", "month");
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * 1月の詳細を表示する
     * リスト
     */
    private void setDetailMonth() {
        String[] splits = selectDate.split("-");

        // ヘッダー設定
        RelativeLayout shushiHeaderLayout = (RelativeLayout) findViewById(R.id.shushiHeaderLayout);
        shushiHeaderLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

        TextView lblDetailDate = (TextView) findViewById(R.id.shushi_label_detail_date);
        lblDetailDate.setTextColor(Color.parseColor(shushiTextColor1));
        // Integer.valueOf drops leading zeros, so "03" is passed to the format string as 3.
        lblDetailDate.setText(getString(R.string.label_shushi_yyyymm, Integer.valueOf(splits[0]), Integer.valueOf(splits[1])));

        TextView lblDetailTitle = (TextView) findViewById(R.id.shushi_label_detail_title);
        lblDetailTitle.setTextColor(Color.parseColor(shushiTextColor1));
        lblDetailTitle.setText(getString(R.string.label_shushi_month));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_funds d_funds = new D_funds();
        // The LIKE pattern "yyyy-mm-%" limits rows to one month, so the grouping gives at most one
        // row holding the month's sums.
        D_funds[] fundsData = d_funds.getFunds(db, "select strftime('%m', `date`) as `month`, sum(`bet`), sum(`refund`) from `funds` where `date` like " + DatabaseUtils.sqlEscapeString(splits[0] + "-" + splits[1] + "-%") + " group by `month` order by `date`;");
        db.endTransaction();
        db.close();

        // 合計金額
        int totalFunds = 0;

        // プラスマイナス記号
        String sign = "±";

        if (fundsData != null && fundsData.length > 0) {
            totalFunds = fundsData[0].getRefund() - fundsData[0].getBet();

            if (totalFunds > 0) {
                sign = "+";

            } else if (totalFunds < 0) {
                sign = "";
            }
        }

        TextView totalFundsView = (TextView) findViewById(R.id.shushi_detail_funds_total);
        GradientDrawable drawableTotalFunds = (GradientDrawable) totalFundsView.getBackground();
        drawableTotalFunds.setStroke((int) (1.0F * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
        drawableTotalFunds.setColor(Color.WHITE);
        totalFundsView.setText(sign + totalFunds);

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        d_funds = new D_funds();
        // Unlike the grouped queries, this fetches every individual record for the month in date
        // order, one display row each.
        fundsData = d_funds.getFromDb(db, "select * from `funds` where `date` like " + DatabaseUtils.sqlEscapeString(splits[0] + "-" + splits[1] + "-%") + " order by `date`;");
        db.endTransaction();
        db.close();
        if (DEBUG) Log.d(TAG, "fundsData=" + fundsData.length);

        // The row indices used by getChildAt below rely on the layout being empty at this point.
        mainLayout.removeAllViewsInLayout();

        TextView detailDateView;
        TextView detialBranchMachineView;
        TextView detialFundsView;
        for (int i = 0; i < fundsData.length; i++) {
            // includeレイアウトを読み込み
            getLayoutInflater().inflate(R.layout.include_shushi_detail_month, mainLayout);

            View v = mainLayout.getChildAt(i);
            detailDateView = (TextView) v.findViewById(R.id.detail_date);
            // Uses the first ten characters, "yyyy-mm-dd", to show "mm/dd"; for example,
            // "2020-03-05 ..." shows "03/05". A shorter date string throws here.
            String[] date = fundsData[i].getDate().substring(0, 10).split("-");
            detailDateView.setText(date[1] + "/" + date[2]);
            detialBranchMachineView = (TextView) v.findViewById(R.id.detial_branch_machine);
            // Branch and machine names are shown on two lines of one view.
            detialBranchMachineView.setText(fundsData[i].getBranchName() + "\n" + fundsData[i].getMachineName());

            // The same sign rule as the monthly total applies, but to a single record's refund
            // minus its bet.
            int funds = fundsData[i].getRefund() - fundsData[i].getBet();

            // プラスマイナス記号
            sign = "±";
            if (funds > 0) {
                sign = "+";

            } else if (funds < 0) {
                sign = "";
            }
            detialFundsView = (TextView) v.findViewById(R.id.detial_funds);
            detialFundsView.setText(sign + funds);
        }
    }

}
