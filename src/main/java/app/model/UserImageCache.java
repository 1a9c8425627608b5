/*
 * Downloads user profile pictures, stores them as local files and tracks each user's download
 * status in a shared static map. getBitmap and startDownload read that status and the stored file
 * to decide whether to start a request and what to return now. downloadImage sends the request and
 * hands the response to saveImage. saveImage shrinks and re-encodes the image, writes or deletes
 * the file, updates the status and notifies listeners. Each status name pairs whether a file was
 * already stored with the stage of the latest download.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import app.ui.AppUtil;
import app.ui.RequestCallback;
import app.ui.ResultCallback;

import com.syriza.cmp.library.HttpRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class UserImageCache {

    /**
     * Created on the first setStatus call; until then getStatus treats every user as having no
     * entry.
     */
    public static HashMap<String, DownloadStatus> statusByUserId;

    /**
     * Each value combines whether a stored file existed when the request began (HaveFile or
     * NotHaveFile) with a stage. The stage is none yet, Downloading, Download for a finished
     * request, or DownloadFailed.
     */
    public enum DownloadStatus {
        NotHaveFile
        , HaveFile
        , NotHaveFile_Downloading
        , HaveFile_Downloading
        , NotHaveFile_Download
        , HaveFile_Download
        , NotHaveFile_DownloadFailed
        , HaveFile_DownloadFailed
    }

    /**
     * The user id and format travel in the request's extra bundle and are read back in the
     * callback. isDelete is true when a file already exists and selects HaveFile_Downloading. A
     * null or empty URL does nothing.
     */
    public static void downloadImage(
            String userId
            , String requestUrl
            , final int sampleMaxSize
            , boolean isDelete
            , final ImageFormat fileType
    ) {
        if (requestUrl == null || requestUrl.isEmpty()) {
            return;
        }
        Bundle dataBundle = new Bundle();
        dataBundle.putString("userid", userId);
        dataBundle.putSerializable("filetype", fileType);
        final HttpRequestTask task = new HttpRequestTask(dataBundle);
        task.resultListener = new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(
                    Pair<Integer, Pair<String, byte[]>> response, final Bundle extraData) {
                // response: Pair<responseCode, Pair<ContentType, bytes[]>>
                String userId = extraData.getString("userid");
                ImageFormat imageFormat = (ImageFormat) extraData.getSerializable("filetype");
                // A 200 saves the returned bytes, or an empty array when the body is missing. A
                // 404 counts as success with no image, which deletes any stored file. Any other
                // code is a failure.
                if (response.first == 200) {
                    if (response.second != null)
                        saveImage(userId, response.second.second, true, sampleMaxSize, imageFormat);
                    else
                        saveImage(userId, new byte[]{}, true, sampleMaxSize, imageFormat);
                } else if (response.first == 404) {
                    saveImage(userId, null, true, sampleMaxSize, imageFormat);
                } else {
                    saveImage(userId, null, false, sampleMaxSize, imageFormat);
                }
            }
        };
        try {
            // The status is set only after the task starts. If starting throws, the exception is
            // swallowed and the status is left as it was.
            task.execute(requestUrl);
            if (isDelete)
                setStatus(userId, DownloadStatus.HaveFile_Downloading);
            else
                setStatus(userId, DownloadStatus.NotHaveFile_Downloading);
        } catch (Exception e) {
        }
    }

    /**
     * There are three outcomes. Bytes are stored; a successful answer with a null buffer removes
     * the stored file; a failed request keeps any file and records the failure based on the
     * earlier status.
     */
    public static void saveImage(
            String userId
            , byte[] imageBuffer
            , boolean responseSuccess
            , int sampleMaxSize
            , ImageFormat imageFormat
    ) {
        if (responseSuccess) {
            if (imageBuffer != null) {
                if (imageBuffer.length > 0) {
                    /*
                        inJustDecodeBounds:
                            if set to true, the decoder will return null (no bitmap),
                            but the out... fields will still be set, allowing the caller to query the bitmap without having to allocate the memory for its pixels.
                     */
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass reads only the dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
                    int scale = 1;
                    // Doubles the sample size while both sides still exceed sampleMaxSize. E.g.
                    // 1000x600 with 128 goes 500x300, 250x150, then 125x75, stopping at scale 8.
                    while (true) {
                        int nextScaleWidth = options.outWidth / scale;
                        int nextScaleHeight = options.outHeight / scale;
                        if (nextScaleWidth > sampleMaxSize && nextScaleHeight > sampleMaxSize)
                            scale *= 2;
                        else
                            break;
                    }
                    BitmapFactory.Options options2 = null;
                    // Options stay null at scale 1, so the full image is decoded.
                    if (scale > 1) {
                        options2 = new BitmapFactory.Options();
                        options2.inSampleSize = scale;
                    }
                    // sampleSize: the sampleSize must be power of two (0,1,2,4,8,integer*8,..).
                    Bitmap src = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options2);
                    // Bytes that do not decode are kept as received. Decoded images are re-encoded
                    // at quality 100, as JPEG or otherwise PNG, and the bitmap is recycled once
                    // compressed.
                    if (src != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        if (imageFormat == ImageFormat.JPEG)
                            src.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        else
                            src.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        src.recycle();
                        imageBuffer = bos.toByteArray();
                    }
                }
                // An empty buffer also reaches this point and is passed to savePictureFile
                // unchanged.
                AppUtil.savePictureFile(userId, imageBuffer, imageFormat);
                setStatus(userId, DownloadStatus.HaveFile_Download);

                Bundle data = new Bundle();
                data.putString("userid", userId);
                // Notifies listeners in the event package's CallbackRegistry with the user id;
                // this is not the nested CallbackRegistry below.
                app.event.CallbackRegistry.getInstance().onSuccess(data, null);
            } else {
                File dir = AppUtil.findPictureDir();
                if (dir != null) { // delete the stored photo of this user
                    // The file name is the user id plus the format's extension.
                    String fileName = userId + ImageFormat.extension(imageFormat);
                    File imageFile = new File(dir, fileName);
                    imageFile.delete();
                }
                setStatus(userId, DownloadStatus.NotHaveFile_Download);
            }
        } else {
            // A failure keeps the HaveFile side when the earlier status had a stored file, so
            // getBitmap still returns the old picture. A null status or any NotHaveFile status
            // becomes NotHaveFile_DownloadFailed.
            DownloadStatus status = getStatus(userId);
            if (
                (status != null && status == DownloadStatus.HaveFile_Downloading)
                        || status == DownloadStatus.HaveFile
                        || status == DownloadStatus.HaveFile_DownloadFailed
                        || status == DownloadStatus.HaveFile_Download
            )
                setStatus(userId, DownloadStatus.HaveFile_DownloadFailed);
            else
                setStatus(userId, DownloadStatus.NotHaveFile_DownloadFailed);
        }
    }

    public static void setStatus(String userId, DownloadStatus status) {
        if (statusByUserId == null)
            statusByUserId = new HashMap<String, DownloadStatus>();
        statusByUserId.put(userId, status);
    }


    /* PUBLIC METHODS */

    public static class CallbackRegistry implements RequestCallback {
        public static CallbackRegistry instance;

        /**
         * Callbacks are keyed by request id and the map is created on first registration; every
         * method synchronizes on the registry object.
         */
        public HashMap<Integer, ResultCallback> callbacks;

        @Override
        public synchronized void onSuccess(Bundle data, String description) {
            if (callbacks != null && callbacks.size() > 0) {
                for (ResultCallback callback : callbacks.values()) {
                    callback.onResult(data, description);
                }
            }
        }

        @Override
        public synchronized void onError(int requestId) {
            if (callbacks != null)
                callbacks.remove(requestId);
        }

        @Override
        public synchronized void requestWithCallback(int requestId, ResultCallback callback) {
            if (callbacks == null)
                callbacks = new HashMap<>();
            callbacks.put(requestId, callback);
        }
    }

    /**
     * Uses a sample size of 128. It picks the HaveFile or NotHaveFile downloading status from
     * whether a file is known or found on disk.
     */
    public static void startDownload(String uuid) {
        downloadImage(uuid, buildUrl(uuid), 128, isFileAvailable(uuid), ImageFormat.PNG);
    }

    /**
     * Returns what can be shown now and may start a refresh as a side effect.
     */
    public static Bitmap getBitmap(String uuid) {
        String url = buildUrl(uuid);
        ImageFormat imageFormat = ImageFormat.PNG;
        if (uuid == null || uuid.length() == 0)
            return null;
        DownloadStatus status = getStatus(uuid);
        // With no status yet, a stored file is returned at once while a refresh starts. Without a
        // stored file, a download starts and null is returned.
        if (status == null) {
            String existedPath = AppUtil.findPictureFile(uuid, imageFormat);
            if (existedPath != null) {
                downloadImage(uuid, url, 128, true, imageFormat);
                return BitmapFactory.decodeFile(existedPath);
            } else {
                downloadImage(uuid, url, 128, false, imageFormat);
                return null;
            }
        } else {
            boolean downloadIsDone = true;
            // No file, or a failed first download, retries and returns null. A stored file, or a
            // failed refresh, retries but still returns the stored file. A first download in
            // progress, or one finished without an image, returns null. HaveFile_Downloading and
            // HaveFile_Download return the stored file without a new request.
            switch (status) {
                case NotHaveFile:
                case NotHaveFile_DownloadFailed:
                    downloadIsDone = false;
                    downloadImage(uuid, url, 128, false, imageFormat);
                    break;
                case HaveFile:
                case HaveFile_DownloadFailed:
                    downloadImage(uuid, url, 128, true, imageFormat);
                    break;
                case NotHaveFile_Download:
                case NotHaveFile_Downloading:
                    downloadIsDone = false;
                    break;
                default:
                    break;
            }
            if (downloadIsDone) {
                String existedPath = AppUtil.findPictureFile(uuid, imageFormat);
                if (existedPath != null)
                    return BitmapFactory.decodeFile(existedPath);
            }
            return null;
        }
    }

    public static DownloadStatus getStatus(String uuid) {
        if (statusByUserId != null)
            return statusByUserId.get(uuid);
        return null;
    }

    public static String buildUrl(String uuid) {
        Date date = new Date();
        // A current millisecond timestamp is added as a query parameter, so each call yields a
        // different URL.
        return "https://fs.chatapp.example/CampImage/User/" + uuid + ".png?ModifyDate=" + date.getTime();
    }

    /**
     * Any recorded status counts as cached, even a failed or NotHaveFile one. Only when there is
     * no entry is the disk checked, and the result is then recorded as HaveFile or NotHaveFile.
     */
    public static boolean isCached(String uuid) {
        ImageFormat imageFormat = ImageFormat.PNG;
        boolean cached = false;
        if (statusByUserId != null) {
            cached = statusByUserId.containsKey(uuid);
        }
        if (!cached)
        {
            cached = AppUtil.hasPictureFile(uuid, imageFormat);
            if (cached)
                setStatus(uuid, DownloadStatus.HaveFile);
            else
                setStatus(uuid, DownloadStatus.NotHaveFile);
        }
        return cached;
    }

    /**
     * Unlike isCached, a recorded status counts only if it is one of the four HaveFile states.
     */
    public static boolean isFileAvailable(String uuid) {
        ImageFormat imageFormat = ImageFormat.PNG;
        boolean cached;
        DownloadStatus status = getStatus(uuid);
        if (status == null) {
            cached = AppUtil.hasPictureFile(uuid, imageFormat);
            if (cached)
                setStatus(uuid, DownloadStatus.HaveFile);
            else
                setStatus(uuid, DownloadStatus.NotHaveFile);
        } else
            cached = status == DownloadStatus.HaveFile
                    || status == DownloadStatus.HaveFile_Downloading
                    || status == DownloadStatus.HaveFile_Download
                    || status == DownloadStatus.HaveFile_DownloadFailed;
        return cached;
    }

    /**
     * Forgets every status, so the next getBitmap or isFileAvailable call checks the disk again.
     */
    public static void clearStatus() {
        if (statusByUserId != null)
            statusByUserId.clear();
    }
}
