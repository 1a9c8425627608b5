/*
 * Models a sticker pack as PackInfo metadata plus an optional StickerItem list, with static
 * helpers used by the other sticker classes. The helpers download files with per-URL
 * deduplication, find and create folders under files/sticker, load icons and bitmaps, and convert
 * packs to and from JSON. The saved packs sit in SharedPreferences as one raw JSON string:
 * saveMyStickers writes it and loadSavedPacks reads it back through the JSON constructor. Helpers
 * that join a pack's file or folder name onto a directory check the result with isWithin first.
 */
package app.sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.widget.ImageView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;
import com.syriza.cmp.library.HttpRequestTask;

import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack {
    public PackInfo info;
    public ArrayList<StickerItem> stickers;

    /**
     * packInfo must be non-null; a null, empty or literal "null" unactiveIconFileName is derived
     * from smallIconFileName.
     */
    public StickerPack(PackInfo packInfo, ArrayList<StickerItem> stickers) {
        this.info = packInfo;
        this.stickers = stickers;

        if (info.unactiveIconFileName == null || info.unactiveIconFileName.length() == 0 || "null".equals(info.unactiveIconFileName)) {
            info.unactiveIconFileName = info.getUnactiveFileName(info.smallIconFileName);
        }
    }

    /**
     * Keys read with getString are required and throw JSONException when missing; the optString
     * flags become an empty string when absent. stickers stays null when stickerData is missing or
     * empty.
     */
    public StickerPack(JSONObject stickerPackJson) throws JSONException {
        this.info = new PackInfo();
        info.categoryId = stickerPackJson.getString("categoryId");
        info.name = stickerPackJson.getString("name");
        info.designerId = stickerPackJson.getString("designerId");
        info.bigIconFileName = stickerPackJson.getString("bigIconFileName");
        info.smallIconFileName = stickerPackJson.getString("smallIconFileName");
        // isNull is true for a missing key or JSON null, and the text "null" is handled below, so
        // all three fall back to the derived name.
        if (stickerPackJson.isNull("unactiveIconFileName")) {
            info.unactiveIconFileName = info.getUnactiveFileName(info.smallIconFileName);
        } else {
            info.unactiveIconFileName = stickerPackJson.optString("unactiveIconFileName");
            if ("null".equals(info.unactiveIconFileName)) {
                info.unactiveIconFileName = info.getUnactiveFileName(info.smallIconFileName);
            }
        }
        info.folderName = stickerPackJson.getString("folderName");
        info.url = stickerPackJson.getString("url");
        info.urlMobile = stickerPackJson.getString("urlMobile");
        info.description = stickerPackJson.getString("description");
        info.isDownload = stickerPackJson.optString("isDownload");
        info.isBuy = stickerPackJson.optString("isBuy");
        info.isNew = stickerPackJson.optString("isNew");

        JSONArray stickerArray = stickerPackJson.optJSONArray("stickerData");
        if (stickerArray != null && stickerArray.length() > 0) {
            this.stickers = new ArrayList();
            for (int i = 0; i < stickerArray.length(); ++i) {
                JSONObject itemJson = stickerArray.getJSONObject(i);
                StickerItem item = new StickerItem();
                item.categoryId = itemJson.getString("categoryId");
                item.fileName = itemJson.getString("fileName");
                item.folderName = itemJson.getString("folderName");
                item.url = itemJson.getString("url");
                this.stickers.add(item);
            }
        }
    }

    /**
     * extra is neither written by toJson nor read by the JSON constructor, so it is lost on a save
     * and reload.
     */
    public class StickerItem {
        public String categoryId;
        public String fileName;
        public String folderName;
        public String url;
        public Object extra;
    }

    /**
     * URLs with a download in flight, shared by all callers; created on the first startDownload
     * call.
     */
    public static ArrayList<String> downloadingUrls;

    /**
     * Returns null without calling callback when url is already in flight. Otherwise it returns
     * the task running on the shared thread pool.
     */
    public static HttpRequestTask startDownload(Context context, String url, String savePath,
                                                final DownloadCallback callback, HttpRequestTask.ProgressListener progressListener) {
        HttpRequestTask task;
        // Skip URLs that are already being downloaded
        if (downloadingUrls == null) {
            downloadingUrls = new ArrayList();
        } else if (downloadingUrls.contains(url)) {
            return null;
        }

        downloadingUrls.add(url);

        HttpRequestTask.ResultListener resultListener = new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(Pair<Integer, Pair<String, byte[]>> result, Bundle data) {
                // Removing the entry lets a later request for the same url start again.
                downloadingUrls.remove(data.getString("url"));
                // Status 200 with a null byte array still counts as failure.
                boolean success = result.first == 200 && result.second != null && result.second.second != null;
                if (callback != null) {
                    callback.onComplete(success);
                }
            }
        };

        Bundle arg = new Bundle();
        arg.putString("url", url);
        task = new HttpRequestTask(context, arg);
        task.downloadPath = savePath;
        task.resultListener = resultListener;
        if (progressListener != null) {
            task.progressListener = progressListener;
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return task;
    }

    /**
     * With url "base", folderName "p1" and bigIconFileName "big.png", this fetches
     * "base/p1/big.png" into _shop/big.png. A name that resolves outside _shop reports false at
     * once.
     */
    public static void downloadIcon(Context context, PackInfo item, final DownloadCallback callback) {
        String url = item.url + "/" + item.folderName + "/" + item.bigIconFileName;

        File stickerDir = getStickerDir(context);
        File tempDir = new File(stickerDir, "_shop");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        File file = new File(tempDir, item.bigIconFileName);
        if (!isWithin(tempDir, file)) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }
        startDownload(context, url, file.getPath(), callback, null);
    }

    /**
     * Canonical paths resolve .. and symbolic links first. The appended separator keeps a sibling
     * such as sticker2 from matching base sticker, and base itself counts as outside. An
     * IOException also counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when nothing is stored, the string is empty, or any entry fails to parse; a
     * partial list is never returned.
     */
    public static ArrayList<StickerPack> loadSavedPacks(Context context) {
        String packageName = context.getPackageName();
        String key = packageName + ".preference.chat.sticker";
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String myStickers = prefs.getString("my_sticker_raw", null);
        ArrayList<StickerPack> result = null;
        if (myStickers != null && myStickers.length() > 0) {
            if (myStickers.length() > 0) {
                ArrayList<StickerPack> parsed = new ArrayList();
                try {
                    JSONArray arrayJson = new JSONArray(myStickers);
                    for (int i = 0; i < arrayJson.length(); ++i) {
                        StickerPack pack = new StickerPack(arrayJson.getJSONObject(i));
                        parsed.add(pack);
                    }
                    result = parsed;
                } catch (JSONException e) { }
            }
        }
        return result;
    }

    public static boolean saveMyStickers(Context context, String raw) {
        String key = context.getPackageName() + ".preference.chat.sticker";
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        prefsEdit.putString("my_sticker_raw", raw);
        // commit writes synchronously and returns whether the write succeeded.
        return prefsEdit.commit();
    }

    /**
     * fileName may include subfolders, e.g. p1/a.png; null means outside the root, missing, or
     * undecodable.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        File dir = getStickerDir(context);
        File file = new File(dir, fileName);
        if (isWithin(dir, file) && file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        return null;
    }

    public static File getTabDir(File dir) {
        File tabDir = new File(dir, "_tab");
        if (!tabDir.exists()) {
            tabDir.mkdir();
        }
        return tabDir;
    }

    /**
     * Returns null when folderName resolves outside the root or to the root itself, such as ".";
     * the folder is created only if createIfNotExist.
     */
    public static File getPackDir(Context context, PackInfo pack, boolean createIfNotExist) {
        File stickerDir = getStickerDir(context);
        File packDir = new File(stickerDir, pack.folderName);
        if (!isWithin(stickerDir, packDir)) {
            return null;
        }
        if (createIfNotExist && !packDir.exists()) {
            packDir.mkdir();
        }
        return packDir;
    }

    /**
     * "p1/a.png" gives "p1". A slash-free path is returned whole only without a dot, so "p1" gives
     * "p1" and "a.png" gives null. A leading slash, null or empty input gives null.
     */
    public static String getFirstPathSegment(String path) {
        String firstPathSec = null;
        if (path != null && path.length() > 0) {
            int pos = path.indexOf("/");
            if (pos > 0) {
                firstPathSec = path.substring(0, pos);
            } else if (pos < 0 && !path.contains(".")) {
                firstPathSec = path;
            }
        }
        return firstPathSec;
    }

    /**
     * Returns true only when a bitmap was decoded; otherwise imgIcon gets the default sticker
     * drawable.
     */
    public static boolean loadIconInto(Context context, PackInfo pack, ImageView imgIcon) {
        File stickerDir = getStickerDir(context);
        File tempDir = new File(stickerDir, "_shop");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        boolean loaded = false;
        Bitmap bm = null;

        // Prefer the shop copy of the icon, then fall back to the installed pack folder
        File file = new File(tempDir, pack.bigIconFileName);
        if (isWithin(tempDir, file) && file.exists()) {
            bm = BitmapFactory.decodeFile(file.getPath());
        } else {
            // A folderName resolving outside the root skips this fallback.
            File packDir = new File(stickerDir, pack.folderName);
            if (isWithin(stickerDir, packDir) && packDir.exists()) {
                file = new File(packDir, pack.bigIconFileName);
                if (isWithin(packDir, file) && file.exists()) {
                    bm = BitmapFactory.decodeFile(file.getPath());
                }
            }
        }

        if (bm != null) {
            imgIcon.setImageBitmap(bm);
            loaded = true;
        } else {
            imgIcon.setImageResource(R.drawable.img_default_sticker);
        }
        return loaded;
    }

    /**
     * Set by the first getStickerDir call and reused afterwards.
     */
    public static String cachePath;

    /**
     * Only the first call uses context and creates the folder; later calls rebuild a File from
     * cachePath without checking it exists.
     */
    public static File getStickerDir(Context context) {
        if (cachePath == null) {
            File filesDir = context.getFilesDir();
            File stickerDir = new File(filesDir, "sticker");
            if (!stickerDir.exists()) {
                stickerDir.mkdirs();
            }
            cachePath = stickerDir.getPath();
            return stickerDir;
        }
        return new File(cachePath);
    }

    /**
     * Null input or any invalid element gives null; an empty array gives an empty list.
     */
    public static ArrayList<StickerPack> fromJsonArray(JSONArray array) {
        ArrayList<StickerPack> packGroup = null;
        if (array != null) {
            int len = array.length();
            ArrayList<StickerPack> parsed = new ArrayList();
            try {
                for (int i = 0; i < len; ++i) {
                    parsed.add(new StickerPack(array.getJSONObject(i)));
                }
                packGroup = parsed;
            } catch (JSONException e) { }
        }
        return packGroup;
    }

    /**
     * Writes the keys the JSON constructor reads. Null packs gives "[]" and any exception gives
     * null. An empty stickers list is written as [] but reads back as null.
     */
    public static String toJson(ArrayList<StickerPack> packs) {
        JSONArray root = new JSONArray();
        boolean success = true;
        if (packs != null) {
            try {
                for (StickerPack pack : packs) {
                    PackInfo info = pack.info;
                    JSONObject packJson = new JSONObject();
                    packJson.put("categoryId", info.categoryId);
                    packJson.put("name", info.name);
                    packJson.put("designerId", info.designerId);
                    packJson.put("bigIconFileName", info.bigIconFileName);
                    packJson.put("smallIconFileName", info.smallIconFileName);
                    // JSONObject.put drops the key for a null value, and the constructor's isNull
                    // check then derives the name again.
                    packJson.put("unactiveIconFileName", info.unactiveIconFileName);
                    packJson.put("folderName", info.folderName);
                    packJson.put("url", info.url);
                    packJson.put("urlMobile", info.urlMobile);
                    packJson.put("description", info.description);
                    packJson.put("isDownload", info.isDownload);
                    packJson.put("isBuy", info.isBuy);
                    packJson.put("isNew", info.isNew);

                    if (pack.stickers != null) {
                        JSONArray stickerArray = new JSONArray();

                        for (StickerItem item : pack.stickers) {
                            JSONObject itemJson = new JSONObject();
                            itemJson.put("categoryId", item.categoryId);
                            itemJson.put("fileName", item.fileName);
                            itemJson.put("folderName", item.folderName);
                            itemJson.put("url", item.url);

                            stickerArray.put(itemJson);
                        }

                        packJson.put("stickerData", stickerArray);
                    }

                    root.put(packJson);
                }
            } catch (Exception e) {
                success = false;
            }
        }
        if (success) {
            return root.toString();
        }
        return null;
    }

    public interface DownloadCallback {
        void onComplete(boolean success);
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Flags are kept as the strings read from JSON.
     */
    public static class PackInfo implements Parcelable {
        public String categoryId;
        public String name;
        public String designerId;
        public String bigIconFileName;
        public String smallIconFileName;
        public String unactiveIconFileName;
        public String folderName;
        public String url;
        public String urlMobile;
        public String description;
        public String isDownload;
        public String isBuy;
        public String isNew;

        /**
         * With ext "png", "tab.png" gives lastIndexOf 4 and substring(0, 3) "tab", so the result
         * is "tab_unactive.png". A null ext appends the suffix to the whole name, and null or
         * empty input gives an empty string.
         */
        public String getUnactiveFileName(String smallFileName) {
            String unactiveFileName = "";
            if (smallFileName != null && smallFileName.length() > 0) {
                String ext = FileUtils.getExtension(smallFileName);
                if (ext == null) {
                    unactiveFileName = StringUtils.concat(smallFileName, "_unactive");
                } else {
                    int pos = smallFileName.lastIndexOf(ext);
                    unactiveFileName = smallFileName.substring(0, pos - 1) + "_unactive." + ext;
                }
            }
            return unactiveFileName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match PackInfo(Parcel) exactly; a new field goes at the same position
            // in both.
            dest.writeString(this.categoryId);
            dest.writeString(this.name);
            dest.writeString(this.designerId);
            dest.writeString(this.bigIconFileName);
            dest.writeString(this.smallIconFileName);
            dest.writeString(this.unactiveIconFileName);
            dest.writeString(this.folderName);
            dest.writeString(this.url);
            dest.writeString(this.urlMobile);
            dest.writeString(this.description);
            dest.writeString(this.isDownload);
            dest.writeString(this.isBuy);
            dest.writeString(this.isNew);
        }

        public PackInfo() { }

        public PackInfo(Parcel in) {
            this.categoryId = in.readString();
            this.name = in.readString();
            this.designerId = in.readString();
            this.bigIconFileName = in.readString();
            this.smallIconFileName = in.readString();
            this.unactiveIconFileName = in.readString();
            this.folderName = in.readString();
            this.url = in.readString();
            this.urlMobile = in.readString();
            this.description = in.readString();
            this.isDownload = in.readString();
            this.isBuy = in.readString();
            this.isNew = in.readString();
        }

        public static final Parcelable.Creator<PackInfo> CREATOR = new Parcelable.Creator<PackInfo>() {
            @Override
            public PackInfo createFromParcel(Parcel source) {
                return new PackInfo(source);
            }

            @Override
            public PackInfo[] newArray(int size) {
                return new PackInfo[size];
            }
        };
    }
}
