/*
 * Builds a branch search screen from the local area, branch, play_type and setting tables, and
 * every search route ends by starting another activity. A tap on a branch row in the generated
 * list, or choosing an area and a branch in the spinners, goes through callBranch, which logs the
 * visit and opens a flyer, an external page or a content screen. Any other press of the search
 * button opens a web search with play type, area and keyword. The GPS button checks the location
 * permission, then registers a location listener and reads the best fix from a ten-second delayed
 * task. Spinner positions map to array index position minus one, because item 0 of each spinner is
 * a header label.
 */
package jp.quavono;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_area;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_flyer;
import jp.quavono.db.D_play_type;
import jp.quavono.db.D_setting;

public class SearchBranchFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to this in onCreateView and passed to startActivityFromFragment in callBranch, so a
     * flyer screen's result comes back to this fragment.
     */
    private Fragment fragment;

    private View view;
    /**
     * These three arrays are loaded once in onCreateView, and both the spinners and onClick index
     * them with spinner position minus one.
     */
    private D_area[] d_area;
    private D_branch[] d_branch;
    private D_play_type[] d_play_type;
    private DBHelper dbHelper;
    /**
     * Becomes true when any SEARCH_BRANCH setting value equals "playtype=none", ignoring case; the
     * play type spinner is then hidden and the search sends pt=0.
     */
    private boolean noPlayType = false;

    private Button btnSearchGps;
    private Button btnSearchBranch;
    private LocationManager locationManager;
    private LocationListener locListener;
    /**
     * Written by the location listener and read by the delayed task in onClick; when the listener
     * has written nothing, the task fills it from the last known GPS, then network, location.
     */
    private Location updatedLocation;
    /**
     * Shown when a GPS search starts and dismissed by the first location update or by the delayed
     * task, whichever comes first.
     */
    private ProgressDialog progressDialog;

    /**
     * The request code given to requestPermissions; onRequestPermissionsResult acts only on
     * results carrying this code.
     */
    private final int PERMISSIONS_REQUEST_LOCATION = 121;

    /**
     * Loads all tables and builds the area and branch spinners, the play type spinner, the keyword
     * placeholder handling and a tappable branch list grouped by area.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragment = this;

        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_search_branch, null);

        SQLiteDatabase db;

        dbHelper = new DBHelper(getActivity());

        db = dbHelper.getWritableDatabase();
        // The transaction is never marked successful, so endTransaction rolls it back; only reads
        // happen inside it, so nothing is lost.
        db.beginTransaction();
        D_area da = new D_area();
        d_area = da.getFromDb(db, "select * from area order by `sort`");

        D_branch dbr = new D_branch();
        d_branch = dbr.getFromDb(db, "select * from branch order by area,id");

        D_play_type dpt = new D_play_type();
        d_play_type = dpt.getFromDb(db, "select * from `play_type` order by `sort`");

        D_setting ds = new D_setting();
        D_setting[] d_setting = ds.getFromDb(db, "select * from setting where `title`='SEARCH_BRANCH'");
        db.endTransaction();
        db.close();

        ArrayList<String> list = new ArrayList<>();
        // The header label sits at index 0, so list index i+1 holds d_area[i].
        list.add(getActivity().getString(R.string.label_search_branch_area));

        for (int i = 0; i < d_area.length; i++) {
            list.add(d_area[i].getName());
        }

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) view.findViewById(R.id.searchBranchArea);
        spinner.setAdapter(arrayAdapter);

        // Position 0 means no area: the branch spinner is hidden and the keyword field shown; any
        // other area swaps them.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {

                    ((Spinner) SearchBranchFragment.this.view.findViewById(R.id.searchBranchList)).setVisibility(View.GONE);
                    SearchBranchFragment.this.view.findViewById(R.id.searchBranchKeyword).setVisibility(View.VISIBLE);

                    return;
                }

                // Item 0 is the branch header, so branch spinner position p is the p-th matching
                // branch in d_branch order; onClick counts branches in the same order to find it.
                ArrayList<String> list = new ArrayList<>();
                list.add(getActivity().getString(R.string.label_search_branch_list));

                for (int i = 0; i < d_branch.length; i++) {
                    // Position 2 selects d_area[1], and only branches whose area equals that
                    // area's id are listed.
                    if (d_branch[i].getArea() == d_area[position - 1].getId()) {
                        list.add(d_branch[i].getName());
                    }
                }

                ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // A new adapter is set on every area change, so the branch selection returns to
                // the header.
                Spinner spinner = (Spinner) SearchBranchFragment.this.view.findViewById(R.id.searchBranchList);
                spinner.setAdapter(arrayAdapter);
                spinner.setVisibility(View.VISIBLE);

                SearchBranchFragment.this.view.findViewById(R.id.searchBranchKeyword).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner = (Spinner) view.findViewById(R.id.searchBranchPlayType);

        // The same "playtype=none" check appears in SearchMachineFragment, read there from the
        // SEARCH_MACHINE setting.
        for (int i = 0; i < d_setting.length; i++) {
            if (d_setting[i].getValue().equalsIgnoreCase("playtype=none")) {
                noPlayType = true;
                break;
            }
        }
        if (!noPlayType) {

            ArrayList<String> list1 = new ArrayList<>();
            list1.add(this.getResources().getString(R.string.label_search_machine_playtype));

            for (int i = 0; i < d_play_type.length; i++) {
                list1.add(d_play_type[i].getName());
            }

            ArrayAdapter<String> arrayAdapter1 =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list1);
            arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter1);
        } else {
            spinner.setVisibility(View.GONE);
        }

        ((EditText) view.findViewById(R.id.searchBranchKeyword)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {

                    if (((EditText) view).getText().toString().equals(getActivity().getString(R.string.label_search_branch_keyword))) {
                        ((EditText) view).setText("");
                    }

                } else {

                    if (((EditText) view).getText().toString().length() == 0) {
                        ((EditText) view).setText(getActivity().getString(R.string.label_search_branch_keyword));
                    }
                }
            }
        });

        btnSearchGps = (Button) view.findViewById(R.id.btn_search_gps);
        btnSearchBranch = (Button) view.findViewById(R.id.btn_search_branch);
        btnSearchGps.setOnClickListener(this);
        btnSearchBranch.setOnClickListener(this);

        // Each area gets a grey heading followed by its branches; a row's tag holds the branch id
        // as a string, which onClick matches against d_branch.
        LinearLayout llLeft = (LinearLayout) view.findViewById(R.id.searchLayout);

        for (int i = 0; i < d_area.length; i++) {

            TextView tv = new TextView(getActivity());
            tv.setText("▼" + d_area[i].getName());
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setPadding(0, 30, 0, 10);
            llLeft.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int j = 0; j < d_branch.length; j++) {

                if (d_area[i].getId() == d_branch[j].getArea()) {

                    tv = new TextView(getActivity());
                    // The branch name is placed inside HTML markup, so it is parsed by
                    // Html.fromHtml along with the underline tags.
                    tv.setText(Html.fromHtml(" ・<u>" + d_branch[j].getName() + "</u>"));
                    tv.setTextColor(Color.DKGRAY);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    tv.setPadding(10, 10, 0, 10);
                    // The tag is a String, which onClick relies on when it casts getTag() to
                    // String.
                    tv.setTag("" + d_branch[j].getId());
                    tv.setOnClickListener(this);
                    llLeft.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }

        // Built here once and reused by every GPS search.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.dialog_message_get_location));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return view;
    }

    /**
     * Only the location request is handled: a grant replays the GPS button click so the search
     * goes on without another tap, and a denial only shows the permission message.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 権限許可後、gpsボタンを押す
                onClick(btnSearchGps);
            } else {
                // 権限の不許可時の動作
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                // ダイアログの設定
                alertDialog.setMessage(getString(R.string.dialog_message_permission)) //ダイアログのメッセージ
                        .setPositiveButton(android.R.string.ok, null) // OKを押した時の処理
                        .create()
                        .show();
            }
        }
    }

    /**
     * Stops location updates so the listener is not left registered after the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {

        if (locationManager != null) {
            locationManager.removeUpdates(locListener);
        }

        super.onDetach();
    }

    /**
     * Branch rows are checked first by tag; a view whose tag matches no branch id falls through to
     * the button checks.
     */
    @Override
    public void onClick(View view) {

        for (int i = 0; i < d_branch.length; i++) {

            // With rows tagged "12" and "15", a tap on the "15" row calls callBranch with the
            // index of that branch in d_branch, not with its id.
            if (view.getTag() != null && ((String) view.getTag()).equals("" + d_branch[i].getId())) {
                // 店舗IDからDBの店舗リストのIndex位置を取得
                callBranch(i);
                return;
            }
        }

        // Gathers play type, area, keyword and branch selections; a chosen branch opens that
        // branch directly, otherwise a web search is started.
        if (view == btnSearchBranch) {

            int pt = 0;
            Spinner spinner = (Spinner) this.view.findViewById(R.id.searchBranchPlayType);
            int pos = spinner.getSelectedItemPosition();
            // When the play type spinner is hidden it has no adapter, so noPlayType is checked as
            // well; position 3 gives pt = d_play_type[2].getId().
            if (!noPlayType && pos > 0) {
                pt = d_play_type[pos - 1].getId();
            }

            int ar = 0;
            spinner = (Spinner) this.view.findViewById(R.id.searchBranchArea);
            pos = spinner.getSelectedItemPosition();
            if (pos > 0) {
                // Area spinner position 0 (the header) leaves ar at 0, which the URL sends as "no
                // area".
                ar = d_area[pos - 1].getId();
            }

            String kw = ((EditText) this.view.findViewById(R.id.searchBranchKeyword)).getText().toString();

            // Removing the placeholder makes an untouched field send an empty kw; UTF-8 is always
            // supported, so the catch is not reached in practice.
            try {
                kw = kw
                        .replace(getActivity().getResources().getString(R.string.label_search_branch_keyword), "");
                kw = URLEncoder.encode(kw, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // 先頭の見出し項目を除いた、選択エリア内での店舗の位置
            spinner = (Spinner) this.view.findViewById(R.id.searchBranchList);
            // The header gives -1, meaning no branch chosen.
            pos = spinner.getSelectedItemPosition() - 1;

            int idx = -1;

            // Both an area and a branch must be chosen; the keyword and play type are then
            // ignored.
            if (ar != 0 && pos != -1) {

                // With ar=5 and pos=1, the loop stops at the second branch whose area is 5, the
                // same branch the spinner showed at position 2.
                int cnt = -1;

                for (int i = 0; i < d_branch.length; i++) {

                    if (ar == d_branch[i].getArea()) {

                        cnt++;

                        if (pos == cnt) {
                            idx = i;
                            break;
                        }
                    }
                }

                // 店舗詳細画面を起動する
                callBranch(idx);

                return;
            }

            // The search URL carries the app id and the pt, ar and kw parameters, where 0 means no
            // play type or no area.
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("url",
                    getResources().getString(R.string.url_search_branch)
                            + "?db=" + getResources().getString(R.string.app_id)
                            + "&pt=" + pt
                            + "&ar=" + ar
                            + "&kw=" + kw
            );

            startActivity(intent);

        } else if (view == btnSearchGps) {

            // 位置情報権限チェック
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // If a rationale is due, the explanation dialog is shown first and its OK button
                // makes the request. In every branch this tap ends here, and a grant later comes
                // back through onRequestPermissionsResult.
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // The rationale dialog's OK button makes the permission request, and the
                    // result comes back through onRequestPermissionsResult.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    // ダイアログの設定
                    alertDialog.setMessage(getActivity().getString(R.string.dialog_message_permission)) //ダイアログのメッセージ
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // OKを押した時の処理
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create()
                            .show();
                } else {

                    // 権限の許可ダイアログ表示
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                }

                return;
            }

            // 位置情報進捗表示
            progressDialog.show();

            // 位置情報の取得処理
            new Handler().postDelayed(new Runnable() {
                // Runs ten seconds after the tap on the main thread and uses whatever fix has
                // arrived by then.
                @Override
                public void run() {

                    // The dialog may already be dismissed by a location update; dismissing again
                    // here covers the case where no update arrived.
                    progressDialog.dismiss();

                    // Once the fragment has left its activity there is nothing to search from;
                    // onDetach has already stopped the updates.
                    if (getActivity() == null) {
                        return;
                    }
                    // The search takes the fix it has, so the updates stop here.
                    locationManager.removeUpdates(locListener);

                    // 位置情報権限チェック
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        // getLastKnownLocation below needs the permission, so it is checked again
                        // before those calls.
                        if (shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_FINE_LOCATION)) {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                            // ダイアログの設定
                            alertDialog.setMessage(getActivity().getString(R.string.dialog_message_permission)) //ダイアログのメッセージ
                                    .setPositiveButton(android.R.string.ok, null) // OKを押した時の処理
                                    .create()
                                    .show();
                        } else {

                            // 権限の許可ダイアログ表示
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                        }
                        return;
                    }

                    // 位置情報が取得できなかった場合は最終取得位置を取得
                    if (updatedLocation == null) {
                        // The fix order is the listener's update, then the last GPS location, then
                        // the last network location.
                        updatedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    // それでも取得できなかった場合はネットワーク情報で再取得
                    if (updatedLocation == null) {
                        updatedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    // 位置座標が取得できない場合はエラーダイアログを表示
                    if (updatedLocation == null) {

                        // The error dialog is shown only when all three sources gave nothing.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.dialog_message_cannot_get_location)
                                .setInverseBackgroundForced(true)
                                .setPositiveButton(R.string.btn_ok, null)
                                .show();

                    } else {

                        // The coordinates are joined with a comma, so latitude 35.68 and longitude
                        // 139.76 give "&latlng=35.68,139.76".
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url",
                                getResources().getString(R.string.url_search_branch)
                                        + "?db=" + getResources().getString(R.string.app_id)
                                        + "&latlng=" + updatedLocation.getLatitude() + "," + updatedLocation.getLongitude()
                        );

                        startActivity(intent);
                    }
                }
            }, 10000);

            // The listener of an earlier tap is removed before it is replaced.
            if (locationManager != null) {
                locationManager.removeUpdates(locListener);
            }
            // A new listener is made on each tap, so the delayed task and onDetach remove the one
            // from the latest tap.
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Only onLocationChanged does work; status and provider changes are ignored.
            locListener = new LocationListener() {

                /*
                 * 位置情報が変化したときコールされる処理
                 */
                @Override
                public void onLocationChanged(Location location) {

                    // 現在地の座標を更新
                    updatedLocation = location;
                    // The first update closes the progress dialog early, but the search still
                    // waits for the delayed task.
                    progressDialog.dismiss();
                }

                /*
                 * GPSのステータスが変化したときコールされる処理
                 */
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // 位置情報取得
            if (locationManager != null) {

                // ＧＰＳ位置情報を渡す設定をしているかチェック
                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // ネットワーク位置情報を渡す設定をしているかチェック
                boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // ＧＰＳ位置情報を渡すようする
                if (isGpsProviderEnabled) {

                    // Updates come at most every 5000 ms and after 10 m of movement. GPS is used
                    // when enabled and the network only when GPS is off; with neither, no updates
                    // are requested and the task relies on last known locations.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locListener);

                    // ネットワーク位置情報を渡すようにする
                } else if (isNetworkProviderEnabled) {

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locListener);
                }
            }
        }
    }

    /**
     * idx is an index into d_branch. The method first logs the visit, then reads the branch's
     * flyer, opening and closing its own database for each step.
     */
    private void callBranch(int idx) {

        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // This transaction is marked successful, so the log row with the branch id and local time
        // is committed.
        db.execSQL("insert into `branch_log` values(" + d_branch[idx].getId() + ",datetime('now','localtime'))");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_flyer df = new D_flyer();
        // The branch id is placed into the query directly; only the first flyer row returned is
        // used.
        D_flyer[] d_flyer = df.getFromDb(db, "select * from flyer where branch=" + d_branch[idx].getId() + ";");
        db.endTransaction();
        db.close();

        Intent intent;

        // A flyer counts when its first row has a positive id or a non-empty image; the flyer
        // screen also gets the branch's outer URL and id.
        if (d_flyer != null && d_flyer.length != 0 && (d_flyer[0].getId() > 0 || d_flyer[0].getImage().length() != 0)) {

            intent = new Intent(getActivity(), ChirashiActivity.class);
            intent.putExtra("image", d_flyer[0].getImage());
            intent.putExtra("url", d_branch[idx].getOuterUrl());
            intent.putExtra("branchId", d_branch[idx].getId());
            // Started with request code 0 through the fragment reference, so the result is
            // delivered to this fragment.
            getActivity().startActivityFromFragment(fragment, intent, 0);

        } else if (d_branch[idx].getOuterUrl().length() > 0) {

            // With no flyer but an outer URL, that page opens in WebActivity.
            intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("url", d_branch[idx].getOuterUrl());
            startActivity(intent);

        } else {

            // Without a flyer or an outer URL, a content screen shows the name and image, and
            // place, phone and text separated by <br> breaks.
            intent = new Intent(getActivity(), ContentActivity.class);
            intent.putExtra("title", d_branch[idx].getName());
            intent.putExtra("image", d_branch[idx].getImage());
            intent.putExtra("content", d_branch[idx].getPlace() + "<br>" + d_branch[idx].getPhone() + "<br><br>" + d_branch[idx].getText());
            startActivity(intent);
        }
    }
}
