/*
 * Shows a received push notification in a dialog without a title, taking the date, title, HTML
 * body and optional thumbnail from the fragment arguments. onCreate sets the style before the
 * dialog is built, and onCreateView fills the views and routes both buttons to onClick. The open
 * button starts MainActivity with the notification's type, id and freePageId. Both buttons then
 * dismiss the dialog and finish the hosting activity. getArguments is read with no null check, so
 * arguments must be set before the dialog is shown.
 */
package jp.quavono;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import jp.quavono.normal2d.MainActivity;
import jp.quavono.util.CustomLinkMovementMethod;

/**
 * 受信したプッシュ通知をダイアログで表示します。開く・閉じるのどちらでも呼び出し元の画面を終了します。
 */
public class NotificationDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Both buttons are kept so that onClick can tell them apart by identity.
	 */
	private View btnOpen;
	private View btnClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set before the dialog is created, so it is set in onCreate rather than
		// in onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_notification, container, false);
		Bundle args = getArguments();

		((TextView) view.findViewById(R.id.notification_date)).setText(args.getString("publishdate", ""));
		((TextView) view.findViewById(R.id.notification_title)).setText(args.getString("title", ""));
		// 本文はHTML。http のリンクはWeb画面で開く
		TextView contentView = (TextView) view.findViewById(R.id.notification_content);
		contentView.setText(Html.fromHtml(args.getString("content", "")));
		// Without a movement method, links in the HTML body would be shown but could not be
		// tapped.
		contentView.setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity()));

		// サムネイルがあるときだけ表示 (相対パスはサーバーの画像URLを付ける)
		String thumbnail = args.getString("thumbnail", "");
		if (thumbnail.length() > 0) {
			ImageView thumbnailView = (ImageView) view.findViewById(R.id.notification_thumbnail);
			thumbnailView.setVisibility(View.VISIBLE);
			// A relative thumbnail such as "a.png" gets the url_getdata_image prefix. Anything
			// starting with "http", including https, is used as it is.
			ImageLoader.getInstance().displayImage(
					thumbnail.startsWith("http") ? thumbnail : getString(R.string.url_getdata_image) + thumbnail, thumbnailView);
		}

		btnOpen = view.findViewById(R.id.notification_btn_open);
		btnOpen.setOnClickListener(this);
		btnClose = view.findViewById(R.id.notification_btn_close);
		btnClose.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == btnOpen) {
			// 通知をタップしたときと同じ情報でメイン画面を開く
			Bundle args = getArguments();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// The value of "type" becomes the name of a boolean extra; for example, type "news"
			// puts news=true. Bundle.getInt gives 0 when id or freePageId is missing.
			intent.putExtra(args.getString("type"), true);
			intent.putExtra("id", args.getInt("id"));
			intent.putExtra("freePageId", args.getInt("freePageId"));
			startActivity(intent);
		}
		// Dismiss and finish run for both buttons, so the host activity always closes.
		dismiss();
		getActivity().finish();
	}
}
