/*
 * Shows user avatars in ImageViews from stored picture files and downloads them when needed. All
 * state is static and shared: urlByUserId remembers the last URL per user, pendingViews queues
 * views waiting for a user's file, and context serves file lookups and downloads. The constructor
 * must run before loadImage, since it creates both maps and sets context. Each view is tagged with
 * its user id, so a recycled view now showing another user is not overwritten when a result
 * arrives late.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.ui.AppUtil;
import app.ui.ImageDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageLoader {

    static public HashMap<String, String> urlByUserId;
    static public HashMap<String, ArrayList<ImageView>> pendingViews;
    static public Context context;

    /**
     * Creates the shared maps only once, but replaces the shared context on every construction.
     */
    public ImageLoader(Context context) {
        if (urlByUserId == null) {
            urlByUserId = new HashMap<>();
        }
        this.context = context;
        if (pendingViews == null) {
            pendingViews = new HashMap<>();
        }
    }

    public static void loadImage(final ImageView imageView, final String userId, String url, final int placeholderResId) {
        if (imageView == null)
            return;
        // The placeholder shows and the tag is set before any lookup, so later callbacks can check
        // which user the view now belongs to.
        imageView.setImageResource(placeholderResId);
        imageView.setTag(userId);
        if (url != null) {
            boolean ready;
            // A known user is ready only if the URL is unchanged; a changed query string also
            // counts as a change and leads to a download. An unknown user is ready when a file
            // named after the URL's last path segment already exists, and that URL is then
            // remembered.
            if (urlByUserId.containsKey(userId)) {
                String exists = urlByUserId.get(userId);
                ready = exists.equals(url);
            } else {
                String strippedUrl = AppUtil.stripQuery(url);
                // Takes the text after the last slash of the query-stripped URL, e.g.
                // ".../img/u1.png" gives "u1.png".
                String fileName = strippedUrl.substring(strippedUrl.lastIndexOf('/') + 1, strippedUrl.length());
                String path = AppUtil.findPictureFileByName(context, fileName);
                if (path == null) {
                    ready = false;
                } else {
                    urlByUserId.put(userId, url);
                    ready = true;
                }
            }
            Bitmap bitmap = null;
            if (ready) {
                if (urlByUserId != null && userId != null && userId.length() != 0 && urlByUserId.containsKey(userId)) {
                    String strippedUrl = AppUtil.stripQuery(urlByUserId.get(userId));
                    String fileName = strippedUrl.substring(strippedUrl.lastIndexOf('/') + 1, strippedUrl.length());
                    String path = AppUtil.findPictureFileByName(context, fileName);
                    if (path != null)
                        bitmap = BitmapFactory.decodeFile(path);
                }

                // If the stored file could not be decoded, the view is queued under its user id,
                // so a later download result for that user can fill it.
                if (imageView.getTag().equals(userId))
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                    else {
                        if (pendingViews.containsKey(userId)) {
                            pendingViews.get(userId).add(imageView);
                        } else {
                            ArrayList<ImageView> queue = new ArrayList<ImageView>();
                            queue.add(imageView);
                            pendingViews.put(userId, queue);
                        }
                    }
            } else {
                if (urlByUserId == null) {
                    urlByUserId = new HashMap<>();
                }
                // The URL is recorded before downloading. A call with the same URL made meanwhile
                // therefore counts as ready and queues its view behind this download instead of
                // starting another.
                urlByUserId.put(userId, url);
                String strippedUrl = AppUtil.stripQuery(url);
                String fileName = strippedUrl.substring(strippedUrl.lastIndexOf('/') + 1, strippedUrl.length());
                final String requestedUrl = url;
                ImageDownloadTask task = new ImageDownloadTask(context, userId, fileName);
                task.listener = new ImageDownloadTask.DownloadListener() {
                    @Override
                    public void onDownloaded(String userId, String path) {
                        Bitmap bitmap = null;
                        // A failed download forgets the URL only if it is still the one requested,
                        // so a newer URL recorded meanwhile is kept.
                        if ((path == null || path.length() == 0) && requestedUrl.equals(urlByUserId.get(userId)))
                            urlByUserId.remove(userId);
                        if (imageView.getTag().equals(userId) && path != "") {
                            bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                        }

                        // Queued views get the same bitmap if they are still tagged for this user.
                        // The queue for this user is dropped whether or not decoding worked.
                        if (pendingViews.containsKey(userId)) {
                            if (path != "") {
                                if (bitmap == null)
                                    bitmap = BitmapFactory.decodeFile(path);
                                if (bitmap != null) {
                                    for (ImageView view : pendingViews.get(userId)) {
                                        if (userId.equals(view.getTag()))
                                            view.setImageBitmap(bitmap);
                                    }
                                }
                            }
                            pendingViews.remove(userId);
                        }
                    }
                };
                task.execute(url);
            }
        }
    }
}
