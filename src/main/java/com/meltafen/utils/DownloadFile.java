/*
 * Downloads one URL on an AsyncTask worker and writes it to the root of external storage, named
 * after the URL's last path segment. Progress goes to a ProgressDialog as a percentage. On the
 * main thread it then dismisses the dialog and passes the File, or null after an I/O failure, to
 * the DownloadResult callback. The task's String result is always null; the File travels through
 * the file field, set in the background and read in onPostExecute.
 */
package com.meltafen.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile extends AsyncTask<String, Integer, String> {
    //ProgressDialog
    ProgressDialog progressDialog;

    File file;
    DownloadResult dwResult;
    public DownloadFile(ProgressDialog pbDialog, DownloadResult downloadResult){
        progressDialog = pbDialog;
        this.dwResult = downloadResult;
    }

    @Override
    protected String doInBackground(String... params) {
        URL url = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            //获取连接
            url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            //下载到本地
            String file_name_path = url.toString();
            // The name is everything after the last slash, including any query string; for
            // example, a URL ending in /app/token.apk gives token.apk.
            String file_name = file_name_path.substring(file_name_path.lastIndexOf("/")+1,file_name_path.length());
            // getContentLength returns -1 when the server sends no length, which keeps the
            // progress at 0 below.
            int file_total = connection.getContentLength();
            bis = new BufferedInputStream(connection.getInputStream());
            String filePath = Environment.getExternalStorageDirectory().getPath()+"/"+file_name;
            file = new File(filePath);
            // An existing file of the same name is reused, and FileOutputStream truncates it
            // before writing.
            if(!file.exists()){
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            //下载到SDcard
            fos = new FileOutputStream(file);
            long downloadedLength = 0;
            byte[] buffer = new byte[1024*4];
            int readLength = 0;
            while((readLength=bis.read(buffer))!=-1){
                downloadedLength+=readLength;
                // Long arithmetic keeps downloadedLength*100 from overflowing; for example,
                // 2,048,000 of 4,096,000 bytes gives 50. Progress is published once per chunk of
                // up to 4096 bytes.
                int progress = file_total > 0 ? (int)(downloadedLength*100l / file_total) : 0;
                publishProgress(progress);
                fos.write(buffer, 0, readLength);
                fos.flush();
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            file = null; //下载失败，不把残缺文件交给onEnd
        }finally{
            try {
                if(fos!=null){
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(bis!=null){
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    //更新进度条
    protected void onProgressUpdate(Integer... values) {
        Log.i("DownloadAPK", "=== SDK Log ===:  下载中...进度..."+values[0]+"%");
        progressDialog.setProgress(values[0]);
        super.onProgressUpdate(values[0]);
    }

    @Override
    //下载完成时候的回调
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        progressDialog.dismiss();
        // Runs on the main thread after doInBackground, so the callback can open dialogs and start
        // activities directly.
        dwResult.onEnd(file);
    }

    public interface DownloadResult{
        public void onEnd(File file);
    }
}
