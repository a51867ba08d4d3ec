/*
 * Builds a machine search screen from the favorite_area, play_type and setting tables and opens
 * the search in WebActivity as a URL. The area button sends the ids of all favourite areas joined
 * by commas, and the all button sends an empty area. SEARCH_MACHINE setting values can hide the
 * play type and machine type spinners. Both lists put a header at item 0, so selections are read
 * back as position minus one.
 */
package jp.quavono;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_favorite;
import jp.quavono.db.D_play_type;
import jp.quavono.db.D_setting;

public class SearchMachineFragment extends Fragment implements View.OnClickListener {

    private View view;

    /**
     * Only the ids of these rows are used, to build the comma-joined area parameter.
     */
    private D_favorite[] d_favorite_area;
    private D_play_type[] d_play_type;
    private boolean noPlayType = false;

    private Button btnSearchMachineArea;
    private Button btnSearchMachineAll;

    private EditText et;

    /**
     * Becomes true when any SEARCH_MACHINE setting value equals "machinetype=none", ignoring case;
     * the machine type spinner is then hidden and mt is sent as -1.
     */
    private boolean noMachineType = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_search_machine, null);

        btnSearchMachineArea = (Button) view.findViewById(R.id.btn_search_machine_area);
        btnSearchMachineArea.setOnClickListener(this);

        btnSearchMachineAll = (Button) view.findViewById(R.id.btn_search_machine_all);
        btnSearchMachineAll.setOnClickListener(this);

        SQLiteDatabase db;

        DBHelper dbHelper = new DBHelper(getActivity());

        db = dbHelper.getWritableDatabase();
        // The transaction is never marked successful and is rolled back at its end, which loses
        // nothing because only reads happen inside it.
        db.beginTransaction();

        D_favorite df = new D_favorite();
        d_favorite_area = df.getFromDb(db, "select * from `favorite_area` order by `sort`");

        D_play_type dpt = new D_play_type();
        d_play_type = dpt.getFromDb(db, "select * from `play_type` order by `sort`");

        // 機種の機種検索機能で、設定により機種タイプの表示を隠す
        D_setting ds = new D_setting();
        D_setting[] d_setting = ds.getFromDb(db, "select * from setting where `title`='SEARCH_MACHINE'");
        db.endTransaction();
        db.close();

        Spinner spinner = (Spinner) view.findViewById(R.id.searchMachinePlayType);

        for (int i = 0; i < d_setting.length; i++) {
            if (d_setting[i].getValue().equalsIgnoreCase("playtype=none")) {
                noPlayType = true;
                break;
            }
        }
        if (!noPlayType) {

            ArrayList<String> list = new ArrayList<>();
            list.add(this.getResources().getString(R.string.label_search_machine_playtype));

            for (int i = 0; i < d_play_type.length; i++) {
                list.add(d_play_type[i].getName());
            }

            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);

        } else {
            spinner.setVisibility(View.GONE);
        }

        spinner = (Spinner) view.findViewById(R.id.searchMachineType);

        for (int i = 0; i < d_setting.length; i++) {
            if (d_setting[i].getValue().equalsIgnoreCase("machinetype=none")) {
                noMachineType = true;
                break;
            }
        }
        if (noMachineType) {
            spinner.setVisibility(View.GONE);
        } else {

            // The choices come from a string array resource rather than the database, so mt is a
            // position in that array, not a table id.
            String[] st = getResources().getStringArray(R.array.machineType);

            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, st);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(arrayAdapter);

        }

        et = (EditText) view.findViewById(R.id.searchMachineKeyword);

        // Every touch clears the field, placeholder or not; returning false lets the EditText
        // still handle the touch for focus and cursor.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                et.setText("");

                return false;
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {

        if (view == btnSearchMachineAll || view == btnSearchMachineArea) {

            String ar = "";
            if (view == btnSearchMachineArea) {
                // Ids 3, 7 and 9 give "3,7,9", which is later encoded to "3%2C7%2C9".
                for (int i = 0; i < d_favorite_area.length; i++) {
                    ar += (i == 0 ? "" : ",") + d_favorite_area[i].getId();
                }
            }
            int pt = 0;
            Spinner spinner = (Spinner) this.view.findViewById(R.id.searchMachinePlayType);
            int posn = spinner.getSelectedItemPosition();
            // A hidden play type spinner has no adapter, so its position is -1 and pt stays 0.
            if (posn > 0) {
                pt = d_play_type[posn - 1].getId();
            }

            int mt;
            if (!noMachineType) {
                spinner = (Spinner) this.view.findViewById(R.id.searchMachineType);
                // The first array entry gives -1, the same value sent when the spinner is hidden.
                mt = spinner.getSelectedItemPosition() - 1;
            } else {
                mt = -1; // 無選択時のデフォルト値
            }

            String kw = ((EditText) this.view.findViewById(R.id.searchMachineKeyword)).getText().toString();

            try {
                // The keyword placeholder is removed and both kw and ar are URL-encoded; UTF-8 is
                // always supported, so the catch is not reached in practice.
                kw = kw
                        .replace(getActivity().getResources().getString(R.string.label_search_machine_keyword), "");
                kw = URLEncoder.encode(kw, "utf-8");
                ar = URLEncoder.encode(ar, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Parameters pt=0, mt=-1, an empty kw and an empty ar each mean no filter on that
            // field.
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("url",
                    getResources().getString(R.string.url_search_machine)
                            + "?db=" + getResources().getString(R.string.app_id)
                            + "&pt=" + pt
                            + "&mt=" + mt
                            + "&kw=" + kw
                            + "&ar=" + ar
            );

            startActivity(intent);

        }
    }
}
