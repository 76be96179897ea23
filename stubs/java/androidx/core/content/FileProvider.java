// Replacement for AndroidX Core's FileProvider (outside code that can't be had here as a jar): content:// URIs for
// files under the external-path roots of the provider's android.support.FILE_PROVIDER_PATHS meta-data, read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        String full;
        try {
            full = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String dir = root.getValue().getPath() + "/";
            if (full.startsWith(dir)) {
                String path = Uri.encode(root.getKey()) + "/" + Uri.encode(full.substring(dir.length()), "/");
                return new Uri.Builder().scheme("content").authority(authority).encodedPath(path).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    /** The roots named in the provider's paths file: name to folder. */
    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            for (int type = xml.next(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                // Only external-path roots are read here, whereas AndroidX also accepts
                // files-path, cache-path and the other root tags.
                if (type == XmlResourceParser.START_TAG && xml.getName().equals("external-path")) {
                    String path = xml.getAttributeValue(null, "path");
                    roots.put(xml.getAttributeValue(null, "name"), new File(Environment.getExternalStorageDirectory(), path == null ? "." : path).getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return roots;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and files always open read-only, unlike AndroidX, which
        // opens them in the requested mode.
        File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        String rest = uri.getEncodedPath().substring(uri.getEncodedPath().indexOf('/', 1) + 1);
        try {
            File file = new File(root, Uri.decode(rest)).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + "/")) throw new SecurityException("Resolved path jumped beyond configured root");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // AndroidX takes the MIME type from the file extension, whereas this stub knows only .apk.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // AndroidX returns a cursor with the display name and size, where this stub returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // AndroidX deletes the file and returns 1 or 0, where this stub throws.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
