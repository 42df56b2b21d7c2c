/*
 * Keeps one text file, lblminfo.txt, in shared storage under Documents/lblmwsx, through the
 * MediaStore Files collection. saveOrderInfo and readLatestOrderInfo both locate it with
 * findExistingFileUri, which needs READ_EXTERNAL_STORAGE. Without that permission, reads return ""
 * and a save takes the insert path. reScanFile asks the media scanner to index the file's fixed
 * path, and its completion callback runs ShowFiles, which only logs the matching row.
 */
package demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * @Description: 文件读写工具类
 */
public class FileUtils {
    // 常量定义
    private static final String FILE_ID = "sfds234";
    /**
     * Display name used both when inserting and as the lookup key in every query.
     */
    private static final String FILE_NAME = "lblminfo.txt";
    /**
     * The app's provider authority; not a MediaStore volume name.
     */
    private static final String AUTHORITY = "cn.pelvoza.lmlbwsx.provider";
    /**
     * Folder under Documents; reScanFile spells out the same folder in a literal path.
     */
    private static final String SUB_PATH = "lblmwsx";
    private static final String TAG = "FileUtils";


    /**
     * 保存数据到 Documents 目录（自动处理同名文件）
     * @return true-成功，false-失败
     */
    public static boolean saveOrderInfo(Context context, String message) {
        ContentResolver resolver = context.getContentResolver();
        // Same collection that findExistingFileUri queries, so a row inserted here is the one
        // later lookups find.
        Uri collection = getDownloadsCollectionUri();
        ContentValues values = new ContentValues();

        // 配置文件元数据
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        // From Android 10 the folder is given as RELATIVE_PATH and MediaStore places the file.
        // Below that the values carry no path column, so the folder is made on disk directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOCUMENTS + "/" + SUB_PATH);
        } else {
            File targetDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    SUB_PATH);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
        }

        // 检查文件是否已存在
        Uri existingFileUri = findExistingFileUri(context);
        Log.d("lblm-订单列表92：", String.valueOf(existingFileUri));
        Uri insertedUri = null;
        try {
            if (existingFileUri != null) {
                // 更新现有文件
                try (OutputStream os = resolver.openOutputStream(existingFileUri, "wt")) {
                    // The "wt" mode truncated the old content first, so a shorter message leaves
                    // no tail of the previous one.
                    os.write(message.getBytes());
                    Log.d("lblm-订单列表93：", String.valueOf(existingFileUri));
                }
                return true;
            } else {
                // 插入新文件
                insertedUri = resolver.insert(collection, values);
                Log.d("lblm-订单列表10：", String.valueOf(insertedUri));
                // A null insert means no row was created, so failure is reported with nothing to
                // clean up.
                if (insertedUri == null) return false;

                try (OutputStream os = resolver.openOutputStream(insertedUri)) {
                    // getBytes uses the platform default charset, the same one readFileContent's
                    // reader decodes with.
                    os.write(message.getBytes());
                }
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "lblm-订单列表97：Save failed: " + e.getMessage());
            // Removing the just-inserted row keeps a failed write from leaving an empty file that
            // later lookups would return. On the update path insertedUri stays null, so an
            // existing file is never deleted here.
            if (insertedUri != null) resolver.delete(insertedUri, null, null);
            return false;
        }
    }

    // 获取最新的订单文本内容
    public static String readLatestOrderInfo(Context context) {
        // findExistingFileUri repeats this check and would also end in "", but this returns before
        // any query or log.
        if (!checkReadPermission(context)) {
            Log.w(TAG, "No READ_EXTERNAL_STORAGE permission");
            return "";
        }
        // Starting at "" means a missing file, a failed read and a missing permission all return
        // the empty string, never null.
        String fileContent = "";
        Uri fileUri = findExistingFileUri(context);
        Log.d("lblm-订单列表99：", String.valueOf(fileUri));
        if (fileUri != null) {
            try {
                fileContent = readFileContent(context, fileUri);
                Log.d("lblm-订单列表96：", fileContent);
            } catch (Exception e) {
                Log.e(TAG, "Query lblm-订单列表97 failed: " + e.getMessage());
            }
        }
        return fileContent;
    }

    // 辅助方法：读取文件内容
    private static String readFileContent(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            // A null stream from the resolver is treated as an empty file.
            if (inputStream == null) return "";

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips line terminators and none are added back, so multi-line text is
                // joined: "a\nb" reads back as "ab".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "Read failed: " + e.getMessage());
            return "";
        }
    }


    // 工具方法：查找已存在的文件URI
    private static Uri findExistingFileUri(Context context) {

        // 权限校验
        boolean hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;

        // With no permission the query is skipped and null returned, which saveOrderInfo treats as
        // no file yet.
        if (!hasPermission) {
            Log.e("lblm-订单列表70:", "缺少读取外部存储权限");
            return null;
        }

        String selection;
        String[] selectionArgs;

        // From Android 10 only the display name is matched, so a same-named file in another folder
        // of the volume can match too. Earlier versions also require the full DATA path, i.e. the
        // public Documents directory + "/lblmwsx/lblminfo.txt".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 新版的存储模式
            selection =  MediaStore.MediaColumns.DISPLAY_NAME + "=? ";
            selectionArgs = new String[] {FILE_NAME};
        } else {
            // 老版的存储模式
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " +
                    MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] {FILE_NAME,Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +
                    File.separator +SUB_PATH + File.separator + FILE_NAME
            };
        }

        // The third column differs by version and is read back by projection[2].
        String[] projection = {
                MediaStore.MediaColumns._ID,               // 文件唯一ID
                MediaStore.MediaColumns.DISPLAY_NAME,      // 文件名
                // 相对路径（Android 10+），更早的版本取完整路径
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA
        };
        ContentResolver resolver = context.getContentResolver();

        // 获取Download Uri
        Uri collection = getDownloadsCollectionUri();
        Log.d("lblm-订单列表98-0Uri：", String.valueOf(collection));
        try (Cursor cursor = resolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                null
        )) {
            // If the query returned null, this toString call throws, and the catch below turns
            // that into a null result.
            Log.d("lblm-订单列表98-0cursor：", cursor.toString());
            // No sort order is given, so when several rows match, the first one the provider
            // returns wins.
            if (cursor != null && cursor.moveToFirst()) { // ⚠️ 必须调用 moveToFirst()
                @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                @SuppressLint("Range") String relPath = cursor.getString(cursor.getColumnIndexOrThrow(projection[2]));
                // 打印日志，查看实际返回的路径
                Log.d("lblm-订单列表98-1：", "ID: " + id + ", 文件名: " + displayName + ", relPath: " + displayName);
                // Collection Uri plus _ID gives the per-item content Uri that openInputStream and
                // openOutputStream accept.
                return ContentUris.withAppendedId(collection,id); // 使用 ContentUris 生成正确的 Uri
            }
        } catch (Exception e) {
            Log.e("lblm-订单列表98-2： ", e.getMessage());
        }
        return null;
    }

    /**
     * Queries the same collection by display name and logs the first row's metadata; fileuri is
     * not read. Returns true whenever a cursor comes back, even with no matching row, and false
     * only on an exception.
     */
    private static boolean ShowFiles(Context context,Uri fileuri) {
        // 查询Files Uri表
        String[] selectionArgs = new String[]{FILE_NAME};
        String[] projection = new String[]{
                MediaStore.MediaColumns._ID,               // 文件唯一ID
                MediaStore.MediaColumns.DISPLAY_NAME,      // 文件名
                MediaStore.MediaColumns.RELATIVE_PATH,     // 相对路径（Android 10+）
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
                MediaStore.MediaColumns.VOLUME_NAME,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.ORIGINAL_DOCUMENT_ID
        };
        ContentResolver resolver = context.getContentResolver();
        Uri collection = getDownloadsCollectionUri();
        try (Cursor cursor = resolver.query(
                collection,
                projection,
                MediaStore.MediaColumns.DISPLAY_NAME + "=? ",
                selectionArgs,
                null
        )) {
            Log.d("lblm-订单列表38-9uri： ", String.valueOf(collection));
            Log.d("lblm-订单列表38-9cursorA： ", cursor.toString());
            if (cursor != null) {
                Log.d("lblm-订单列表38-10cursorA： ", cursor.toString());
                if(cursor.moveToFirst()){ // ⚠️ 必须调用 moveToFirst()
                    Log.d("lblm-订单列表38-10moveToFirst： ","OK");
                    @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    @SuppressLint("Range") String relPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                    @SuppressLint("Range") String ownerpackagename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.OWNER_PACKAGE_NAME));
                    @SuppressLint("Range") String volumename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.VOLUME_NAME));
                    @SuppressLint("Range") String bucketdisplayname = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
                    @SuppressLint("Range") String originaldocumentid = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.ORIGINAL_DOCUMENT_ID));
                    // 打印日志，查看实际返回的路径
                    Log.d("lblm-订单列表38-11：", "ID: " + id + ", 文件名: " + displayName +
                            ", relPath: " + relPath + ", OWNER_PACKAGE_NAME: " +ownerpackagename +
                            ", VOLUME_NAME: " +volumename + ", BUCKET_DISPLAY_NAME: " +bucketdisplayname+
                            ", ORIGINAL_DOCUMENT_ID: " +originaldocumentid               );
                }
                return true;
            }
        } catch (Exception e) {
            Log.e("lblm-订单列表38-19： ", e.getMessage());
        }
        return false;
    }


    // 强制 刷新媒体库
    public static boolean reScanFile(Context context) {
        // 前置权限校验
        boolean hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            Log.e("lblm-订单列表38-7:", "缺少读取外部存储权限");
            return false;
        }
        MediaScannerConnection.scanFile(
                context,
                new String[] {"/storage/emulated/0/Documents/lblmwsx/"+ FILE_NAME},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("lblm-订单列表38-8", "Scanned " + path + ": uri=" + uri);
                        // Runs after the scan; uri is null if the scan failed. ShowFiles queries
                        // by name on its own.
                        ShowFiles(context,uri);
                    }
                }
        );
        // true only means the scan was requested; scanFile returns at once and the result arrives
        // later in onScanCompleted.
        return true;
    }


    // 获取Downloads集合Uri
    private static Uri getDownloadsCollectionUri() {
        // VOLUME_EXTERNAL_PRIMARY exists only from Android 10; older versions use the "external"
        // volume name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            return MediaStore.Files.getContentUri("external");
        }
    }

    // 权限校验工具方法
    private static boolean checkWritePermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Used by readLatestOrderInfo; findExistingFileUri and reScanFile make the same check inline.
     */
    private static boolean checkReadPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }
}
