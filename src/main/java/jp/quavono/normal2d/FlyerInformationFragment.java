/*
 * Shows one information item as a tappable image that fills the fragment's layout. onCreateView
 * reads the item from the fragment arguments and loads its image with Universal Image Loader,
 * using a disk cache, RGB_565 bitmaps and a fallback image when loading fails. A tap passes this
 * fragment and the item to the host MainActivity's callInformationDetailActivity. The arguments
 * must already hold a serialized "d_information" entry before the view is created, as the
 * adapter's getItem sets them.
 */
package jp.quavono.normal2d;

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

import jp.quavono.R;
import jp.quavono.db.D_information;

public class FlyerInformationFragment extends Fragment {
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
        // getArguments() must be non-null here, so this fragment only works when created with a
        // Bundle, as FlyerInformationFragmentAdapter.getItem does.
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
        // Any value starting with "http" (including "https") is used as a full URL; any other
        // value is treated as a relative path and appended to the base URL resource, so "a.jpg"
        // becomes imageUrl + "a.jpg".
        imageLoader.displayImage((d_information.getImage().startsWith("http") ? d_information.getImage() : (imageUrl + d_information.getImage())), imageView, options);
        imageView.setOnClickListener(new View.OnClickListener() {
            // The host activity must be MainActivity, or the cast throws ClassCastException on
            // tap.
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).callInformationDetailActivity(fragment, d_information);
            }
        });

        // レイアウトへの登録
        LinearLayout layout =(LinearLayout) view.findViewById(R.id.informationLayout);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // MATCH_PARENT in both directions, together with FIT_CENTER and adjustViewBounds, scales
        // the whole image into the layout and keeps its aspect ratio.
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
