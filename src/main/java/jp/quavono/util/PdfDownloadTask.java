/*
 * Downloads a file over HTTP GET into a cache directory and hands the resulting File to a
 * PdfDownloadCallback. The constructor picks the directory once, preferring external cache storage
 * and falling back to the internal cache, and saves the chosen path in the default
 * SharedPreferences under "cacheDir". execute must receive the URL and the User-Agent header
 * value, in that order. A spinner dialog stays up from onPreExecute until onPostExecute, which
 * reports a null File as failure and any other File as success.
 */
package jp.quavono.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quavono.R;

public class PdfDownloadTask extends AsyncTask<String, Integer, File> {

    private ProgressDialog  mProgressDialog;
    private String cacheDir="";
    private Activity mActivity;
    private PdfDownloadCallback callback;

    public PdfDownloadTask(Activity activity, PdfDownloadCallback callback) {
        this.mActivity=activity;
        this.callback=callback;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        Method method = null;
        try {
            // Reflection checks whether Context exposes getExternalCacheDir at all; if the lookup
            // throws, method stays null and the internal cache is used.
            method = Context.class.getMethod("getExternalCacheDir");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (method == null) {
            cacheDir = activity.getCacheDir().getAbsolutePath();
        }else{
            try {
                // If this throws (no external storage), the internal cache directory is used.
                cacheDir = activity.getExternalCacheDir().getAbsolutePath();
            }catch(Exception e){
                e.printStackTrace();
                cacheDir = activity.getCacheDir().getAbsolutePath();
            }
        }
        // commit writes synchronously, so the path is stored before the constructor returns and
        // before execute can run.
        sharedPref.edit().putString("cacheDir", cacheDir).commit();
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getResources().getString(R.string.dialog_message_pdf_downloading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    @Override
    protected File doInBackground(String... params) {
        String url = params[0];
        // Both the URL and the User-Agent are required, so params must hold at least two strings.
        String userAgent = params[1];

        File file = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);//15sec
            conn.setReadTimeout(15000);//15sec
            conn.setRequestProperty("User-Agent", userAgent);

            if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {

                // The default name comes from the current time in the pattern yyyy-MM-dd_kk.mm.ss
                // plus ".pdf". It is replaced only when the Content-disposition header yields a
                // usable name.
                String fileName = DateFormat.format("yyyy-MM-dd_kk.mm.ss",System.currentTimeMillis()).toString() +".pdf";
                String cdisp = conn.getHeaderField("Content-disposition");
                if(cdisp!=null && cdisp.indexOf("=")!=-1 ) {
                    // Takes the text after the first '=' up to a ';', without quotes, and keeps only
                    // its last path segment, so "attachment; filename=\"docs/a.pdf\"" gives "a.pdf"
                    // and the file is created directly in cacheDir.
                    String headerName = new File(cdisp.split("=")[1].split(";")[0].replace("\"", "").trim()).getName();
                    // Empty, "." and ".." names are rejected so the target can't be cacheDir
                    // itself or its parent; for example, a header ending in filename=.. keeps the
                    // timestamp name.
                    if (headerName.length() > 0 && !".".equals(headerName) && !"..".equals(headerName)) {
                        fileName = headerName;
                    }
                }
                file= new File(cacheDir,fileName); // そのパスと名前でインストレージ上に生成
                InputStream in = conn.getInputStream();
                BufferedInputStream input = new BufferedInputStream(in,10240);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file,false), 10240); //すでに存在していた同名ファイルは上書き

                // 一時的な変数など
                byte[] buf = new byte[10240];
                int len;

                // ストリーム処理、ファイル生成
                while (-1 != (len = input.read(buf))) {
                    out.write(buf, 0, len);
                    publishProgress(len);
                }

                // ストリームを閉じる、ファイルを閉じる
                out.flush();
                out.close();
                input.close();

            }else if(conn.getResponseCode()== HttpURLConnection.HTTP_NOT_FOUND) {
                // For these non-200 statuses no file is created and file stays null, so
                // onPostExecute reports onDownloadFailure(0).
                Log.d("PdfDownloadTask", "status=not found");
            }else if(conn.getResponseCode()== HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                Log.d("PdfDownloadTask", "status=timeout");
            }else{
                Log.d("PdfDownloadTask", "status=other reason "+ conn.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = null; // 途中で切れたファイルは成功にしない
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(File result) {
        // プログレスダイアログを解除する
        mProgressDialog.dismiss();
        // Null covers every failure path, non-200 status and IOException alike, and the only error
        // code sent is 0.
        if(result==null){
            callback.onDownloadFailure(0);
        }else{
            callback.onDownloadSuccess(result);
        }
    }
}
