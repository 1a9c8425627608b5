/*
 * Serves app files to other apps through content Uris whose path is "file" followed by the file's
 * absolute path. getUriForFile builds such a Uri. getFileForUri reverses it, canonicalizes the
 * path and accepts it only if it lies under one of several app storage roots, throwing
 * SecurityException otherwise. query, getType and openFile all go through getFileForUri, so the
 * same root check guards name and size lookups, MIME type lookups and file opening. query also
 * answers a separate "userinfo/" path with the stored current user id. The external and internal
 * directory paths are cached in SessionStore fields the first time a lookup needs them.
 */
package com.syriza.cmp;

import app.ui.AppUtil;
import app.config.PrefsUtil;
import app.session2.SessionStore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class BaseFileProvider extends ContentProvider {

    /**
     * Columns returned by query when the caller passes no projection. They are also the column set
     * of the empty cursor returned when none of the requested columns is known.
     */
    public static final String[] DEFAULT_PROJECTION = new String[]{
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };
    /**
     * @param root a file which may not even exist, e.g. new File("/cache", "image.png")
     * @return a Uri pointing towards that File with a content scheme
     */
    public static Uri getUriForFile(Context c, File root, String fileNameOverride) {
        // Resolve the current canonical path to the file
        String pathOfFile;
        try {
            // Canonicalizing resolves ".." and symlinks, so the Uri carries the same path that
            // getFileForUri will later compare against its roots. A canonicalization failure
            // surfaces as IllegalArgumentException.
            pathOfFile = root.getCanonicalPath();
            String authority = c.getPackageName() + ".fileprovider";
            // Uri.encode keeps "/" unescaped so the path stays hierarchical. For /data/x/a b.png
            // the path becomes file/data/x/a%20b.png, which the built Uri, having an authority,
            // exposes as /file/data/x/a%20b.png.
            String ep = "file" + Uri.encode(pathOfFile, "/");
            // Build the content Uri
            Uri.Builder ub = new Uri.Builder().scheme("content").authority(authority).encodedPath( ep);
            // query reads this parameter back as the DISPLAY_NAME, so receivers see this name
            // instead of the file's own. Null keeps the real name.
            if (fileNameOverride != null) {
                ub.appendQueryParameter("fileName", fileNameOverride);
            }
            return ub.build();
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Failed to resolve canonical path for " + root);
        }


    }
    /**
     * Decodes the path, strips the leading "/file", canonicalizes the rest and returns it only
     * when it lies under one of the accepted roots, tried in the order below; the first match
     * wins. Returns null when the path does not start with "/file", and throws SecurityException
     * when no root matches. A lookup may create the external files, Commonform and internal
     * directories as a side effect.
     */
    public final File getFileForUri(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        String path = encodedPath == null ? null : Uri.decode(encodedPath);
        // Only paths of the form "/file..." are handled; anything else, including userinfo paths,
        // yields null. Example: /file/data/x/a.png becomes /data/x/a.png after the substring
        // below.
        if (path != null && path.length() > 4 && path.startsWith("file", 1)) {
            // Skip the leading slash and "file": 1 + "file".length() = 5
            path = path.substring(5);
            File file = new File(path);
            try {
                // Canonicalizing here resolves "..", so a path like /root/../other is judged by
                // where it really points before the prefix checks run.
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            String filePathOfFile = file.getAbsolutePath();
            Context c = getContext();
            // App-specific external files directory, resolved once and cached
            if (SessionStore.externalDirPath == null) {
                File externalFilesDir = c.getExternalFilesDir(null);
                if (externalFilesDir == null) {
                    SessionStore.externalDirPath = null;
                } else {
                    File externalDir = new File(externalFilesDir, "");
                    if (!externalDir.exists()) {
                        externalDir.mkdir();
                    }
                    SessionStore.externalDirPath = externalDir.getAbsolutePath();
                }
            }
            File cache_root = SessionStore.externalDirPath == null ? null : new File(SessionStore.externalDirPath);
            boolean dirInRoot = isInRoot(filePathOfFile, cache_root);
            // If the path didn't start with the external files directory, check for the external storage root
            if(!dirInRoot){
                cache_root = ChatFileHelper.getExternalRootDir(c);
                dirInRoot = isInRoot(filePathOfFile, cache_root);
            }
            // If the path didn't start with the external storage root, check for the Commonform directory
            if(!dirInRoot){

                File commonform_dir;
                boolean isExtAvailable = FileUtils.isExternalStorageAvailable();
                if(isExtAvailable){
                    // With external storage the Commonform root is Downloads/CAMP/Commonform;
                    // without it, it is Commonform under the app's internal files directory.
                    // Either one is created if missing before the check.
                    commonform_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    commonform_dir = new File(commonform_dir,"CAMP/Commonform");

                }else{
                    commonform_dir = c.getFilesDir();
                    commonform_dir = new File(commonform_dir,"Commonform");
                }
                if (!commonform_dir.exists()) {
                    commonform_dir.mkdirs();
                }

                dirInRoot = isInRoot(filePathOfFile, commonform_dir);

                if(!dirInRoot) {
                    File file_src_dir = AppUtil.getCampDownloadDir();
                    dirInRoot = isInRoot(filePathOfFile, file_src_dir);
                }



                // If the path didn't start with the Commonform directory, check for the internal files directory
                if(!dirInRoot){
                    // The internal files directory path is cached in SessionStore after the first
                    // lookup, like the external one.
                    if (SessionStore.internalDirPath == null) {
                        File filesDir = c.getFilesDir();
                        File internalDir = new File(filesDir, "");
                        if (!internalDir.exists()) {
                            internalDir.mkdir();
                        }
                        SessionStore.internalDirPath = internalDir.getAbsolutePath();
                    }
                    dirInRoot = isInRoot(filePathOfFile, new File(SessionStore.internalDirPath));
                }
                // Still cannot find the apt root, checking for internal root
                if(!dirInRoot){
                    cache_root = ChatFileHelper.getInternalRootDir(c);
                    dirInRoot = isInRoot(filePathOfFile, cache_root);
                }
           }
            // Reached with dirInRoot false only when every root check failed, so a canonical path
            // outside all roots is never handed back to callers.
            if (!dirInRoot)
                throw new SecurityException("Resolved path jumped beyond configured root");
            return file;
        } else {
            return null;
        }
    }

    /**
     * Matches the root itself or anything below it. The separator is appended before the prefix
     * test, so /data/app2/x is not taken as inside /data/app. A null root never matches.
     */
    private static boolean isInRoot(String filePath, File root) {
        if (root == null) {
            return false;
        }
        String rootPath = root.getPath();
        if (filePath.equals(rootPath)) {
            return true;
        }
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    public boolean onCreate() {
        // Nothing needs setup at creation; roots are resolved lazily by getFileForUri.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File requestedFile = null;
        String encodedPath = uri.getEncodedPath();
        // Paths starting with "/userinfo/" are not files. They return a one-row cursor only when
        // exactly one column is requested; otherwise result stays null and null is returned.
        if (encodedPath != null && encodedPath.length() > 9 && encodedPath.startsWith("userinfo/", 1)) {
            // This is a userinfo query
            MatrixCursor result = null;
            if (projection != null && projection.length == 1) {
                String[] cols = new String[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only the user_id column gets a value; any other single requested column
                    // comes back as null.
                    if ("user_id".equals(projection[i])) {
                        Context context = getContext();
                        String packageName = context.getPackageName();
                        // The freecall package reads the base package's system preferences, so
                        // both share one stored current user. A missing value gives an empty
                        // string.
                        if ("com.syriza.cmp.freecall".equals(packageName)) {
                            packageName = "com.syriza.cmp";
                        }
                        SharedPreferences sharedPrefs = PrefsUtil.openPrefs(packageName, ".preference.system", context, Context.MODE_PRIVATE);
                        String currentId = sharedPrefs.getString("current_user", "");
                        cols[i] = currentId;
                    }
                }
                result = new MatrixCursor(projection,1);
                result.addRow(cols);
            }
            return result;
        } else {
            // This call may throw SecurityException for paths outside the roots. It returns null
            // for non-file paths, in which case query returns null.
            requestedFile = getFileForUri(uri);
        }

        if (requestedFile != null) {
            projection = projection != null ? projection : DEFAULT_PROJECTION;
            String overrideFileName = uri.getQueryParameter("fileName");
            String[] cols = new String[projection.length];
            Object[] values = new Object[projection.length];
            int i = 0;
            // Unknown columns are skipped without advancing i, so the arrays are trimmed
            // afterwards. Example: projection {DISPLAY_NAME, "x", SIZE} yields two columns, the
            // name and the length in bytes.
            for (String col : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                    cols[i] = OpenableColumns.DISPLAY_NAME;
                    values[i++] = overrideFileName != null?overrideFileName:requestedFile.getName();
                } else if (OpenableColumns.SIZE.equals(col)) {
                    cols[i] = OpenableColumns.SIZE;
                    values[i++] = requestedFile.length();
                }
            }
            cols = Arrays.copyOf(cols, i);
            values = Arrays.copyOf(values, i);
            if (cols.length > 0) {
                MatrixCursor cursor = new MatrixCursor(cols,1);
                cursor.addRow(values);
                return cursor;
            }
            // None of the requested columns was known, so the result has the default columns but
            // no rows.
            return new MatrixCursor(DEFAULT_PROJECTION,1);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);
        if (file != null) {
            String fullFileName = file.getName();
            // lastIndexOf gives -1 when there is no dot, making extStart 0; a trailing dot makes
            // extStart equal the length. Both cases skip the lookup. Example: "Report.PDF" gives
            // "pdf", which MimeTypeMap maps to application/pdf.
            int extStart = fullFileName.lastIndexOf(".") + 1;
            if (extStart > 0 && extStart < fullFileName.length()) {
                String fileExt = fullFileName.substring(extStart).toLowerCase(Locale.US);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                if (mimeType != null) {
                    return mimeType;
                }
            }
        }
        // Fallback for unknown or missing extensions and for Uris that are not file paths.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Files are reached only through query, getType and openFile; insert, update and delete
        // always throw.
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("No external update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external delete");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = getFileForUri(uri);
        if (file != null) {
            // Maps the standard ContentResolver mode strings to ParcelFileDescriptor flags. "w"
            // and "wt" both truncate, and any other string is rejected.
            int writeMode = 0;
            if ("r".equals(mode)) {
                writeMode = ParcelFileDescriptor.MODE_READ_ONLY;
            } else if ("w".equals(mode) || "wt".equals(mode)) {
                writeMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if ("wa".equals(mode)) {
                writeMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_APPEND;
            } else if ("rw".equals(mode)) {
                writeMode = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE;
            } else if ("rwt".equals(mode)) {
                writeMode = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            } else {
                throw new IllegalArgumentException("Invalid mode: " + mode);
            }
            return ParcelFileDescriptor.open(file, writeMode);
        }
        // Non-file paths return null rather than throwing FileNotFoundException.
        return null;
    }

}
