/*
 * Returns a per-device identifier and caches it. getDeviceId first tries SharedPreferences, then
 * the IMEI, and finally createUUID, which yields a random 32-character hex value. createUUID also
 * writes that value to a file in the public Downloads folder. A later call with no saved
 * preference can then read the value back from that file instead of generating a new one.
 * Separately, getAdID fetches the Google advertising ID on a worker thread and keeps it in a
 * static field for later calls.
 */
package com.meltafen.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.meltafen.GMInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * <p>  说明 : 设备ID
 */
public class DeviceIdUtils {
    // SharedPreferences 存储名称
    private static final String SP_NAME = "device_info";
    // SharedPreferences 中 id 的 key
    private static final String SP_KEY_DEVICE_ID = "device_id";
    // 写入文件存储的名称
    private static final String TEMP_FILE_NAME = "system_file";
    // 写入文件存储目录
    private static final String TEMP_DIR = "system_config";
    // 写入文件mimetype
    private static final String TEMP_FILE_NAME_MIME_TYPE = "application/octet-stream";

    private static final String TAG = "DeviceIdUtils";

    /**
     * 获取设备唯一ID, 优先从sp 获取，未获取到从IMEI，最后生成一个UUID
     *
     * @param context 上下文
     * @return 返回设备唯一ID
     */
    public static String getDeviceId(Context context) {
        // 本地记录ID
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A saved value takes precedence, so once stored, the IMEI and the file are not consulted
        // again while this app's preferences hold it.
        String id = sharedPreferences.getString(SP_KEY_DEVICE_ID, null);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        // 获取IMEI
        String deviceId = getIMEI(context);
        // ID 为空 生成UUID
        if (TextUtils.isEmpty(deviceId)) {
            // getIMEI gives an empty string on Android 10 and later or when there is no telephony
            // service, and null when the call throws. isEmpty treats both alike, so all these
            // cases reach createUUID.
            deviceId = createUUID(context);
        }
        // Whatever was found, including a value read back from the Downloads file, is saved so the
        // next call returns at the first check. apply writes in the background, but the value is
        // visible to getString at once.
        sharedPreferences.edit().putString(SP_KEY_DEVICE_ID, deviceId).apply();

        return deviceId;
    }

    /**
     * 创建UUID并写入文件存储到
     * >=Android 10, 通过 MediaStore 写入到 内存公共存储的Download目录；
     * <Android 10, 直接写入到 内存公共存储的Download目录
     *
     * @param context 上下文
     * @return UUID 或 文件中已存在的ID
     */
    private static String createUUID(Context context) {
        // 通过UUID生成ID
        String uuid = UUID.randomUUID().toString().replace("-", "");

        // Both branches start from the freshly generated value and replace it only with what an
        // existing file holds. Removing the dashes turns the 36-character UUID form into 32 hex
        // characters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 使用 MediaStore API
            Uri externalUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();

            // 查询Downloads目录下 已存在 TEMP_FILE_NAME 的文件
            String[] projection = {MediaStore.Downloads._ID};
            String selection = MediaStore.Downloads.TITLE + "=?";
            String[] selectionArgs = {TEMP_FILE_NAME};
            // The lookup matches on TITLE only, not on the folder, so an entry titled system_file
            // anywhere in the Downloads collection is taken as the stored file.
            Cursor cursor = contentResolver.query(externalUri, projection, selection, selectionArgs, null);

            // 存在Download目录下存在已存在当前文件
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used; _ID is the sole projected column, so index
                // 0 reads it.
                long id = cursor.getLong(0);
                Uri fileUri = ContentUris.withAppendedId(externalUri, id);

                // Closed here because this branch returns before reaching the close further down.
                cursor.close();
                // 读取已存在在内存公共存储Download目录下的文件
                InputStream inputStream = null;
                BufferedReader reader = null;

                try {
                    inputStream = contentResolver.openInputStream(fileUri);
                    if (inputStream != null) {
                        // Only the first line is read, which holds the whole ID because it is
                        // written without a line break.
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        // 读取文件中存在uuid
                        uuid = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If reading fails, the freshly generated value is returned instead, and it is not
                // written back, so the file keeps its old content.
                return uuid;
            }
            if (cursor != null) cursor.close();

            // 创建ContentValues对象来设置文件信息
            ContentValues contentValues = new ContentValues();
            // 文件名
            contentValues.put(MediaStore.Downloads.TITLE, TEMP_FILE_NAME);
            // TITLE is set explicitly because the lookup above selects on it; the entry lands in
            // Download/system_config.
            contentValues.put(MediaStore.Downloads.MIME_TYPE, TEMP_FILE_NAME_MIME_TYPE);
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, TEMP_FILE_NAME);
            // 内存存储根目录下 Download 目录
            contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + TEMP_DIR);

            // 保存到内存公共存储的Download目录下(创建文件)
            Uri fileUri = contentResolver.insert(externalUri, contentValues);
            // If insert or opening the stream fails, nothing reaches the file. The new value is
            // still returned and saved by getDeviceId, so only this app's preferences keep it.
            if (fileUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = contentResolver.openOutputStream(fileUri);

                    if (outputStream != null) {
                        // 写入uuid
                        outputStream.write(uuid.getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // 内存公共存储的Download目录
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Before Android 10 the file is reached by direct path,
            // Download/system_config/system_file. A failed mkdirs is only logged and execution
            // goes on, so creating the file below then fails and is logged as well.
            File configDir = new File(downloadsDir, TEMP_DIR);

            // 目录不存在的时候进行创建
            if (!configDir.exists() && !configDir.mkdirs()) {
                Log.e(TAG, "文件夹创建失败: " + configDir.getPath());
            }

            File wsFile = new File(configDir, TEMP_FILE_NAME);

            // 文件不存在进行创建
            if (!wsFile.exists()) {
                FileWriter writer = null;
                try {
                    if (wsFile.createNewFile()) {
                        writer = new FileWriter(wsFile, false);
                        writer.write(uuid);
                    } else {
                        Log.e(TAG, "文件创建失败：" + wsFile.getPath());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "文件创建失败：" + wsFile.getPath());
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                FileReader reader = null;
                BufferedReader bufferedReader = null;
                try {
                    // 读取uuid
                    reader = new FileReader(wsFile);
                    bufferedReader = new BufferedReader(reader);
                    // 读取文件中存在uuid
                    uuid = bufferedReader.readLine();
                    // The readers are closed both here and in finally; closing an already closed
                    // reader has no effect.
                    bufferedReader.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return uuid;
    }

    /**
     * IMEI
     * 在 >=Android 10版本中，使用该API将返回一个空字符串
     * @param context 上下文
     * @return 返回IMEI
    */
    public static String getIMEI(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// Android 10无法获取IMEI
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Without the phone-state permission this call throws, and the catch turns that
                // into null.
                @SuppressLint("MissingPermission") String deviceId = tm.getDeviceId();
                return deviceId;
            } else {
                return "";
            }
        } catch (Exception e) {
            return null;
        }
    }


    // 保存googleAdID
    public static String AdvertisingId = "";

    /**
     * 获取GoogleAdID
     * 该方法已经在子线程中处理获取GoogleAdID的耗时任务，执行完成返回cb
     * @param mContext 上下文
     * @param cb 异步回调
    */
    public static void getAdID(Context mContext, GMInterface.AdIdCallback cb) {

        // A cached, non-empty value goes to the callback at once on the caller's thread. Otherwise
        // the lookup runs on a new thread, because AdvertisingIdClient must not be called on the
        // main thread.
        if (!AdvertisingId.isEmpty()) {
            cb.onResult(AdvertisingId);
            return;
        }
        // Calls made before the first lookup finishes each start their own thread, and each writes
        // the static field.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    AdvertisingId = adInfo.getId();
                } catch (IOException e) {
                    Log.e("getAdID", "=== SDK Log ===:  getAdID IOException：" + e.getMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e("getAdID", "=== SDK Log ===:  getAdID GooglePlayServicesNotAvailableException：" + e.getMessage());
                } catch (Exception e) {
                    Log.e("getAdID", "=== SDK Log ===:  getAdID Exception：" + e.getMessage());
                }
                // The callback always runs on the worker thread, with the fetched ID, or with the
                // empty string when the lookup fails. Any UI work it does must be posted to the
                // main thread.
                cb.onResult(AdvertisingId);
            }
        }).start();
    }
}
