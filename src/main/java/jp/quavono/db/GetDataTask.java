/*
 * Downloads a URL with an HTTP GET on a background thread and reports the outcome to a
 * GetDataCallback on the UI thread. Callers set action and index before execute. The "check"
 * action shows a spinner dialog while the task runs. The "image" action streams the body into the
 * app cache directory under the relative name passed as the second argument and returns the file's
 * absolute path, while any other action returns the body as a String. onPostExecute dismisses the
 * dialog and passes action, index and result to onSuccess, or only index to onFailure.
 */
package jp.quavono.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quavono.R;

public class GetDataTask extends AsyncTask<String, Integer, String>{
	// デバッグ用フラグ
	private final String TAG = "GetDataTask";
	private final boolean DEBUG = true;
	private Activity mActivity;
	private GetDataCallback callback;
	private ProgressDialog mProgressDialog;
	/**
	 * Several callbacks compare this with equals, so setAction(null) would make them throw.
	 */
	private String action = "";
	/**
	 * Only echoed back to the callback, and stays -1 when setIndex is never called.
	 */
	private int index = -1;
	
	public GetDataTask(Activity activity, GetDataCallback callback) {
		mActivity = activity;
		this.callback = callback;
	}
	public void setAction(String str) {
		action = str;
	}
	public void setIndex(int n) {
		index = n;
	}
	@Override
	protected void onPreExecute() {
		// Only "check" creates a dialog; otherwise mProgressDialog stays null, which
		// onProgressUpdate and onPostExecute test for.
		if (!action.equals("check")) {
			return;
		}
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getResources().getString(R.string.dialog_message_checkdata));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}
	@Override
	protected String doInBackground(String... url_msg) {
		// A missing or empty URL yields null, which onPostExecute turns into onFailure unless the
		// action is "image".
		if (url_msg == null || url_msg.length == 0 || url_msg[0].length() == 0) {
			return null;
		}
		String url = url_msg[0];
		if (DEBUG) {
			Log.d(TAG, "url=" + url);
		}
		// Stays empty on a non-200 status or an IOException, so those cases reach onPostExecute as
		// a zero-length string.
		String result = "";
		HttpURLConnection con = null;
		try{
			URL mUrl = new URL(url);
			con = (HttpURLConnection)mUrl.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (action.equals("image")) {
					InputStream ins = con.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(ins, 1024*10);
					// url_msg[1] is required here as a path relative to the cache directory, and
					// its parent folders are created first.
					File iFile = new File(mActivity.getCacheDir(), url_msg[1]);
					iFile.getParentFile().mkdirs();
					// An already cached file is reused without reading the response body.
					if (iFile.exists()) {
						result = iFile.getAbsolutePath();
					} else {
						// The body goes to a tmp_-prefixed file beside the target and is renamed
						// to the target name after the whole stream is written.
						File tmpFile = new File(iFile.getParentFile() + "/tmp_" + iFile.getName());
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile, false), 1024*10);
						byte [] buffer = new byte[1024*10];
						int len;
						while ((len = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
							publishProgress(len);
						}
						bos.flush();
						bos.close();
						bis.close();
						tmpFile.renameTo(new File(mActivity.getCacheDir(), url_msg[1]));
						result = iFile.getAbsolutePath();
					}
				} else {
					InputStream ins = con.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int len;
					byte [] buffer = new byte[1024];
					while (true) {
						len = ins.read(buffer);
						if (len > 0) {
							baos.write(buffer, 0, len);
						} else {
							break;
						}
					}
					// Decodes with the platform default charset.
					result = new String(baos.toByteArray());
					baos.close();
					if (DEBUG) {
						// Long bodies are split into two log calls at 7000 characters, so a body
						// of 9000 characters logs 7000, then 2000.
						if (result.length() > 7000) {
							Log.d(">>>>", result.substring(0, 7000));
							Log.d("<<<<", result.substring(7000));
							Log.d("===", "" + result.length());
						} else {
							Log.d("---", result);
						}
					}
				}
			} else if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {			//404
				if (DEBUG) {
					Log.d(TAG, "status=not found");
				}
			} else if (con.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {	//408
				if (DEBUG) {
					Log.d(TAG, "status=timeout");
				}
			} else {
				if (DEBUG) {
					Log.d(TAG, "status=other reason " + con.getResponseCode());
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			if (con != null) {
				con.disconnect();
			}
		}
		// A cancelled task returns null even when the download succeeded.
		if (isCancelled()) {
			return null;
		}
		return result;
	}
	@Override
	protected void onProgressUpdate(Integer... len) {
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(mProgressDialog.getProgress() + len[0]);
		}
	}
	@Override
	protected void onPostExecute(String result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// && binds before ||, so "image" always reaches onSuccess, while other actions need a
		// non-null result of at least three characters; a body of "ok" goes to onFailure.
		if (result != null && result.length() >= 3 || action.equals("image")) {
			callback.onSuccess(action, index, result);
		} else {
			Log.d("GetDataActivity", "-----------------------------failure:");
			callback.onFailure(index);
		}
	}
}
