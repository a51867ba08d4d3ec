/*
 * Clears the app's cache directories on a background thread, then reports back through a
 * DataClearCallback. doInBackground runs the deletion. onPostExecute then passes its empty-string
 * result to the callback.
 */
package jp.quavono.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class DataClearTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "DataClearTask";
	private static final boolean DEBUG = true;

	private DataClearCallback callback;
	private Context context;

	public DataClearTask(Context context, DataClearCallback callback) {
		super();
		synchronized (context) {
			if (DEBUG)
				Log.d(TAG, "DataClearTask start");
			this.context = context;
			this.callback = callback;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Void... argument) {
		String response = "";
		cacheDataDelete();

		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		callback.onSuccess(response);
	}

	// キャッシュの削除
	private void cacheDataDelete() {
		Method method = null;
		File cache = null;

		try {
			// Looks up getExternalCacheDir by reflection. If the lookup throws, method stays null
			// and the internal cache directory is chosen instead.
			method = Context.class.getMethod("getExternalCacheDir");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (method == null) {
			// 内部キャッシュデータを削除
			cache = context.getCacheDir();
		} else {
			// 外部キャッシュデータを削除
			try {
				cache = context.getExternalCacheDir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// cache stays null when getExternalCacheDir returns null or throws. The internal cache is
		// still deleted by the call that follows.
		if (cache != null) {
			deleteFile(new File(cache.getPath()));
		}

		// 内部キャッシュデータも削除
		deleteFile(context.getCacheDir());
	}

	/**
	 * ファイルを削除する（ファイルパスを渡した場合にはそれ以下すべてのファイルを削除する）
	 */
	private boolean deleteFile(File file) {
		// Deletes depth-first so each directory is emptied before its own delete. It returns false
		// at the first child that fails, which leaves later siblings and the parent in place. Both
		// callers in cacheDataDelete ignore the result.
		if (file.isDirectory()) {
			String[] fileNames = file.list();
			for (int i = 0; i < fileNames.length; i++) {
				if (!deleteFile(new File(file, fileNames[i]))) {
					return false;
				}
			}
		}
		if (DEBUG)
			Log.d(TAG, "deleteFile = " + file.getName());
		return file.delete();
	}

}
