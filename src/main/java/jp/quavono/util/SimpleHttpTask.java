/*
 * POSTs form-encoded parameters to a fixed URL on a background thread and reports the outcome to a
 * SimpleHttpCallback on the UI thread. doInBackground checks connectivity, sends the request and
 * buffers the body. It records a missing network in networkConnected and a non-200 status in
 * httpStatus, and onPostExecute reads those two fields to choose the callback. A request counts as
 * successful only when the body, with CR and LF stripped, is exactly "OK". AsyncTask allows one
 * execute per instance, and these fields are never reset.
 */
package jp.quavono.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class SimpleHttpTask extends AsyncTask<HashMap<String,String>, Integer, byte[]> {

    /**
     * タグ
     */
    private static final String TAG = "SimpleHttpTask";

    /**
     * デバッグフラグ
     */

    private static final boolean DEBUG = true;
    /**
     * アクセスURL
     */
    private String url = "";

    /**
     * HTTPレスポンスステータス
     */
    private int httpStatus = HttpURLConnection.HTTP_OK;

    private Context context;
    private SimpleHttpCallback callback;
    /**
     * Set false only by the connectivity check; onPostExecute gives it priority over httpStatus.
     */
    private boolean networkConnected=true;

    /**
     * コンストラクタ
     * @param url アクセスURL
     */
    public SimpleHttpTask(Context context, String url, SimpleHttpCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    /**
     * バックグラウンド実行処理
     * @param args HTTPリクエストパラメータ
     * @return レスポンスボディ
     */
    @Override
    protected byte[] doInBackground(HashMap<String,String>... args) {
        // 中断された場合はインターネットアクセスしない
        if (isCancelled()) {
            return null;
        }

        // ネットワークの接続チェック
        if (!networkIsConnected(context)) {
            networkConnected=false;
            return null;
        }

        // バッファ
        byte[] buf = new byte[1024];

        // レスポンスデータ
        byte[] response = null;

        // HTTP接続ライブラリ
        HttpURLConnection conn = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        // インターネットアクセス処理
        try {
            // 指定URL設定
            URL urlObj = new URL(url);

            // URL接続
            conn = (HttpURLConnection)urlObj.openConnection();

            // リクエストメソッド設定
            conn.setRequestMethod("POST");

            // リクエストパラメータ設定
            if (null != args && 0 != args.length) {
                conn.setDoOutput(true);
                String requestParam = "";
                for(int i=0; i<args.length; i++) {

                    if (0 != args[i].size()) {
                        Set<String> set = args[i].keySet();
                        for (String key : set) {
                            // Every map's entries are appended as key=value joined by '&'. Only
                            // values are URL-encoded as UTF-8, and HashMap iteration order is not
                            // fixed. For example, {a="x y"} and {b="1"} give "a=x+y&b=1". Empty
                            // maps add nothing.
                            requestParam += ((requestParam.length() > 0) ? "&" : "") + key + "=" + URLEncoder.encode(args[i].get(key), "UTF-8");
                            Log.d(TAG, "param : " + key + "=" + URLEncoder.encode(args[i].get(key), "UTF-8"));
                        }
                        if (DEBUG) {
                            Log.d(TAG, requestParam);
                        }
                    }
                }
                // The body is written before getResponseCode is called; when no maps are passed,
                // nothing is written and the POST goes out with an empty body.
                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(requestParam);
                ps.close();
            }

            if (DEBUG) {
                Log.d(TAG, url + " : " + conn.getResponseCode());
            }
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // Only non-200 statuses are stored. An IOException leaves httpStatus at 200, so
                // onPostExecute still calls onFailure(200) because the response is null.
                httpStatus = conn.getResponseCode();
                return response;
            }

            in = conn.getInputStream();
            out = new ByteArrayOutputStream();
            for (;;) {
                int size = in.read(buf);
                // read returns -1 at end of stream; the 0 >= size test also ends the loop on a
                // zero-length read, keeping whatever was already buffered.
                if (0 >= size) {
                    response = out.toByteArray();
                    break;
                }
                out.write(buf, 0, size);
            }
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            response = null;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (Exception e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * バックグラウンド事前処理
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * バックグラウンド事後処理
     * @param response レスポンスボディ
     */
    @Override
    protected void onPostExecute(byte[] response) {
        // ネットワーク不通
        if(!networkConnected){
            callback.onNetworkNoConnected();
        } else{
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                callback.onFailure(httpStatus);
            } else {
                // The whole body must be "OK" after removing CR and LF, so "OK\r\n" passes, but
                // "OK " or "ok" goes to onFailure with status 200.
                if (response == null || !("OK".equals((new String(response)).replaceAll("\n",""). replaceAll("\r","")))) {
                    callback.onFailure(httpStatus);
                } else {
                    callback.onSuccess(response);

                }
            }
        }
    }

    /**
     * ネットワーク接続チェック
     * @param context コンテキスト
     * @return true（ネットワーク接続） or false（ネットワーク未接続）
     */
    private static boolean networkIsConnected(Context context) {
        boolean ret = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false, which leads to onNetworkNoConnected instead of a request.
        if (null != connectivityManager.getActiveNetworkInfo()) {
            ret = connectivityManager.getActiveNetworkInfo().isConnected();
        }
        return ret;
    }
}
