/*
 * Shows one information item as a tappable image and routes a tap either to the branch's flyer
 * screen or to the detail screen. The image loads the same way as in the flyer variant: a full URL
 * is used as-is, and a relative path is prefixed with the base URL resource. On tap, the handler
 * records the branch and the local time in the branch_log table, then looks up flyer rows for that
 * branch. If the first row has a positive id or a non-empty image, ChirashiActivity starts with
 * the flyer image, the item's URL and the branch id. Otherwise MainActivity opens the detail
 * screen. The "d_information" argument must be set before the view is created.
 */
package jp.quavono.normal2d;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.quavono.ChirashiActivity;
import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_flyer;
import jp.quavono.db.D_information;

public class InformationFragment extends Fragment {
    // フラグメントに渡される変数
    private D_information d_information;
    private boolean wideInformation;

    // 基本変数
    private Fragment fragment;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String imageUrl;

    // 画像用変数
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 変数の初期化
        fragment = this;
        // Requires the arguments Bundle that InformationFragmentAdapter.getItem attaches.
        d_information = (D_information) getArguments().getSerializable("d_information");
        wideInformation = getArguments().getBoolean("wideInformation", false);

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.raw.noimage)
                .build();
        imageUrl = getResources().getString(R.string.url_getdata_image);

        // レイアウトの作成
        View view = getActivity().getLayoutInflater().inflate(R.layout.normal2d_fragment_information, null);
        view.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // 画像の表示
        imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A value starting with "http" is loaded as-is, and anything else is appended to the base
        // image URL; a failed load shows the bundled noimage resource.
        imageLoader.displayImage((d_information.getImage().startsWith("http") ? d_information.getImage() : (imageUrl + d_information.getImage())), imageView, options);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write and the read each use their own connection, which is opened and closed
                // within this handler, so no database handle outlives the tap.
                DBHelper dbHelper = new DBHelper(getActivity());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // Inserts a row of the branch id and the current local time from SQLite's
                // datetime('now','localtime'), in the table's column order, on every tap before
                // any navigation happens.
                db.execSQL("insert into `branch_log` values(" + d_information.getBranch() + ",datetime('now','localtime'))");
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                D_flyer[] d_flyer = new D_flyer().getFromDb(db, "select * from flyer where branch=" + d_information.getBranch() + ";");
                db.endTransaction();
                db.close();
                // Only the first flyer row is checked. A row counts as usable when its id is
                // positive or its image string is non-empty, so a row with id 0 and a blank image
                // falls through to the detail screen.
                if (d_flyer != null && d_flyer.length != 0 && (d_flyer[0].getId() > 0 || d_flyer[0].getImage().length() != 0)) {
                    Intent intent = new Intent(getActivity(), ChirashiActivity.class);
                    intent.putExtra("image", d_flyer[0].getImage());
                    intent.putExtra("url", d_information.getUrl());
                    intent.putExtra("branchId", d_information.getBranch());
                    // startActivityFromFragment with request code 0 sends any result back to this
                    // fragment's onActivityResult.
                    getActivity().startActivityFromFragment(fragment, intent, 0);
                }
                else {
                    ((MainActivity) getActivity()).callInformationDetailActivity(fragment, d_information);
                }
            }
        });

        // レイアウトへの登録
        LinearLayout layout =(LinearLayout) view.findViewById(R.id.informationLayout);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 空のBundleを保存しないためのダミー値
        if (outState.isEmpty()) {
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
