/*
 * Fetches text from a URL on a background thread with a GET request, showing a progress dialog
 * from onPreExecute until onPostExecute. doInBackground returns the body only on HTTP 200, and
 * null for any other status or an IOException. onPostExecute then dismisses the dialog and routes
 * the outcome to the NearbyDataCallback. The Activity given to the constructor supplies both the
 * dialog's context and its message string.
 */
package jp.quavono.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quavono.R;

public class NearbyDataTask extends AsyncTask<String, Integer, String> {
    private ProgressDialog  mProgressDialog;
    private Activity mActivity;
    private NearbyDataCallback callback;

    public NearbyDataTask(Activity activity, NearbyDataCallback callback) {
        this.mActivity=activity;
        this.callback=callback;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getResources().getString(R.string.dialog_message_get_navordata));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(1);
        mProgressDialog.show();
    }

    // 非同期処理を行う場所
    @Override
    protected String doInBackground(String... params) {
        PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Only the first parameter is read, so execute must be given at least one URL string.
        String url = params[0];

        String result = null;
        HttpURLConnection conn = null;
        try {
            URL urlURL = new URL(url);
            conn = (HttpURLConnection) urlURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The branches below call getResponseCode again; after the first call
            // HttpURLConnection returns the stored status instead of sending a new request.
            if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader inReader = new InputStreamReader(in);
                BufferedReader bufferReader = new BufferedReader(inReader);
                StringBuilder string = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body is joined with no
                // separator between its lines.
                while ((line = bufferReader.readLine()) != null) {
                    string.append(line);
                }
                result = string.toString();
                in.close();
            }else if(conn.getResponseCode()== HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d("NearByDataTask", "status=not found");
            }else if(conn.getResponseCode()== HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                Log.d("NearByDataTask", "status=timeout");
            }else{
                Log.d("NearByDataTask", "status=other reason "+ conn.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Null here means a non-200 status or an IOException, and both end in onGetDataFailure.
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // プログレスダイアログを進ませる
        mProgressDialog.setProgress(mProgressDialog.getProgress() + values[0]);
    }

    // バックグラウンド処理が終わった後の処理
    @Override
    protected void onPostExecute(String result) {
        // プログレスダイアログを解除する
        mProgressDialog.dismiss();
        // Bodies under three characters count as failure: null, an empty string or a two-character
        // body such as "[]" all call onGetDataFailure(0), while "[1]" succeeds.
        if(result!=null && result.length()>=3){
            Log.d("-------------------", "-------------success");
            callback.onGetDataSuccess(result);
        }else{
            Log.d("-------------------", "-------------failure");
            callback.onGetDataFailure(0);
        }

    }
}
