/*
 * A fragment that shows a title, an image and HTML text taken from its arguments. onCreateView
 * reads the arguments, sets up the shared image loader with disk caching and a fallback image, and
 * then calls createView. createView inflates the fragment layout and adds a view for each
 * non-empty value, giving the image a maximum width equal to the shorter screen side.
 */
package jp.quavono;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.quavono.util.OriginalUtil;

@SuppressLint("JavascriptInterface")
public class ContentFragment extends Fragment{
	private View 					view = null;
	/**
	 * These start as empty strings, so a fragment with no arguments shows nothing.
	 */
	private String					title = "";
	private String					image = "";
	private String					content = "";
	private String					imageUrl;
	private ImageLoader				imageLoader;
	private DisplayImageOptions		options;
	private Bitmap					bmpImage;
	private ImageView				imageView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getArguments()!=null){
			// Bundle.getString returns null for a missing key, and createView calls
			// title.length(), so the title must be present whenever arguments are set.
			title	= getArguments().getString("title");
			image	= getArguments().getString("image");
			content	= getArguments().getString("content");
		}
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnFail(R.raw.noimage)
            .build();
		imageUrl = this.getResources().getString(R.string.url_getdata_image);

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



	private void createView(){
		

		// 画像のサイズを絞り込み
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        OriginalUtil.overrideGetSize(display, point);
        // The shorter screen side caps the image width; for 1920x1080 it gives 1080.
        int imageWidth = (point.x<point.y)?point.x:point.y;
        int screenHeight = (point.x<point.y)?point.y:point.x;

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int dpi = dm.densityDpi;   // dpi を取得


		// With a null root, the inflated view is not attached here; it is returned from
		// onCreateView for the fragment manager to place.
		view = getActivity().getLayoutInflater().inflate(R.layout.fragment_content, null);
		
		LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.mainLayout);
		LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 10dp bottom margin in pixels under each added view.
		layoutParams.bottomMargin = (int) (10*dm.density);
		if(title.length()>0){
			TextView titleView = new TextView(getActivity());
	        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	//タイトルの大きさを調整
			titleView.setText(title);
			mainLayout.addView(titleView, layoutParams);
		}

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = (int) (10*dm.density);
		if(image!=null && image.length()>0){
			imageView = new ImageView(getActivity());
            imageView.setMaxWidth(imageWidth);
            imageView.setAdjustViewBounds(true);    // 縦横比を固定

            // A relative image path gets the base URL added in front; a value starting with "http"
            // is loaded as is.
            imageLoader.displayImage(image.startsWith("http")?image:imageUrl+image, imageView, options);
			mainLayout.addView(imageView, layoutParams);
		}

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = (int) (10*dm.density);
		if(content != null && content.length()>0){
			TextView contentView = new TextView(getActivity());
	        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// The content is shown as formatted HTML text at 12sp.
			contentView.setText(Html.fromHtml(content));	//文字装飾のある文字列に変換
			mainLayout.addView(contentView, layoutParams);
		}
	}

}
