/*
 * Keeps chat attachments on disk in per-conversation folders under a "chatimage" root, downloads
 * them, and copies them out to other apps or storage. The root is the app's external files
 * directory when one exists and the internal files directory otherwise, and both paths are cached
 * in static fields. Outgoing items sit in a "sending" folder and are later renamed into "media" or
 * "file". startDownload registers a key in pendingRequests and starts an HttpRequestTask;
 * DownloadCallback writes the bytes, releases the key and reports through TransferListener. The
 * export helpers copy a cached file when it exists and otherwise start a download.
 * moveSentAudioToMedia and moveSentFileToFiles read the cached root paths directly, so a root
 * lookup such as getChatRootDir must run before them.
 */
package com.syriza.cmp.library;

import app.ui.LoadingDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.widget.Toast;

import app.model.Conversation;
import app.config.UserSession;
import app.ui.AppUtil;
import app.util.StringUtils;

import com.syriza.cmp.BaseFileProvider;
import com.syriza.cmp.freecall.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stateless apart from the three static fields below, which all callers share; every method is
 * static.
 */
public class ChatFileHelper {

    /**
     * Keys of downloads in flight, each messageId followed by the isThumb flag. Created on the
     * first startDownload, so it stays null until then.
     */
    public static ArrayList<String> pendingRequests;

    /**
     * Paths cached by getInternalRootDir and getExternalRootDir on their first successful call.
     * Once set they are never reset.
     */
    public static String internalDirPath;
    public static String externalDirPath;

    /**
     * Callback for one download. onFinished runs once from DownloadCallback.onResult after the
     * file has been written or has failed.
     */
    public interface TransferListener {
        void onProgressPercent(int percent);
        void onFinished(boolean isSuccess);
    }

    // ==========================================
    // File Management Helpers
    // ==========================================

    public static File getChatRootDir(Context context) {
        // Called only for its side effect of caching internalDirPath, so the internal fallback and
        // the move helpers have a path even while external storage is in use.
        if (internalDirPath == null) getInternalRootDir(context);
        File dir = getExternalRootDir(context);
        if (dir == null) return getInternalRootDir(context);
        return dir;
    }

    /**
     * Unlike getExternalRootDir, this never resolves or creates the directory. It returns null
     * until a Context-taking lookup has cached the path, or when that directory has since
     * disappeared.
     */
    public static File getCachedExternalDir() {
        if (externalDirPath == null) return null;
        File extDir = new File(externalDirPath);
        if (extDir.exists()) return extDir;
        else return null;
    }

    /**
     * On the first call the mkdirs result is not checked and the path is cached anyway. Later
     * calls check existence, so a missing directory (for example, unmounted storage) yields null
     * rather than a path that cannot be used.
     */
    public static File getExternalRootDir(Context context) {
        if (externalDirPath == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, and the caller
            // then falls back to internal storage.
            File rootDir = context.getExternalFilesDir(null);
            if (rootDir == null) return null;
            File chatDir = new File(rootDir, "chatimage");
            if (!chatDir.exists()) chatDir.mkdirs();
            externalDirPath = chatDir.getPath();
            return chatDir;
        }

        File dir = new File(externalDirPath);
        if (dir.exists()) return dir;
        else return null;
    }

    /**
     * The internal files directory is always available, so this never returns null. After the
     * first call it does not check that the folder still exists.
     */
    public static File getInternalRootDir(Context context) {
        if (internalDirPath == null) {
            File rootDir = context.getFilesDir();
            File chatDir = new File(rootDir, "chatimage");
            if (!chatDir.exists()) chatDir.mkdirs();
            internalDirPath = chatDir.getPath();
            return chatDir;
        } else {
            return new File(internalDirPath);
        }
    }

    /**
     * Incoming audio path: <root>/<windowId>/media/<messageId>.m4a. mkdir, not mkdirs, is enough
     * because getChatRootDir has already created the root.
     */
    public static File getMediaFile(Context context, String windowId, String messageId) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File mediaFolder = new File(windowDir, "media");
        if (!mediaFolder.exists()) mediaFolder.mkdir();

        String fileName = StringUtils.concat(messageId, ".m4a");
        return new File(mediaFolder, fileName);
    }

    /**
     * Incoming file path under <root>/<windowId>/file. The name keeps only the display name's
     * extension, so two attachments with the same display name never collide; the messageId alone
     * is used when there is no extension.
     */
    public static File getFileFile(Context context, String windowId, String messageId, String fileName) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File fileFolder = new File(windowDir, "file");
        if (!fileFolder.exists()) fileFolder.mkdir();

        // The extension derivation here must match deleteSendingFile, moveSentFileToFiles and
        // getSendingFileFile, or those helpers will look for a different name.
        String ext = FileUtils.getExtension(fileName);
        if (ext != null && ext.length() > 0) {
            return new File(fileFolder, android.support.v4.media.f_2.a(messageId, ".", ext));
        } else {
            return new File(fileFolder, messageId);
        }
    }

    /**
     * The full downloaded image lives directly in the window folder as <messageId>.jpg, as the
     * comment in onResult also states. The "thumbs" folder is created here but not used in the
     * returned path.
     */
    public static File getThumbFile(Context context, String windowId, String messageId) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File thumbsFolder = new File(windowDir, "thumbs");
        if (!thumbsFolder.exists()) thumbsFolder.mkdir();

        return new File(windowDir, toJpgName(messageId));
    }

    /**
     * Outgoing audio staging path. moveSentAudioToMedia later renames the file with the same name
     * into "media".
     */
    public static File getSendingMediaFile(Context context, String windowId, String messageId) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File sendingFolder = new File(windowDir, "sending");
        if (!sendingFolder.exists()) sendingFolder.mkdir();

        String fileName = StringUtils.concat(messageId, ".m4a");
        return new File(sendingFolder, fileName);
    }

    /**
     * Outgoing staging counterpart of getFileFile, with the same extension-based naming, so
     * moveSentFileToFiles can find the file again.
     */
    public static File getSendingFileFile(Context context, String windowId, String messageId, String fileName) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File sendingFolder = new File(windowDir, "sending");
        if (!sendingFolder.exists()) sendingFolder.mkdir();

        String ext = FileUtils.getExtension(fileName);
        if (ext != null && ext.length() > 0) {
            return new File(sendingFolder, android.support.v4.media.f_2.a(messageId, ".", ext));
        } else {
            return new File(sendingFolder, messageId);
        }
    }

    /**
     * Outgoing thumbnail staging path, the same file that loadMessageThumbnail reads and
     * deleteSendingThumb removes.
     */
    public static File getSendingThumbFile(Context context, String windowId, String messageId) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File sendingFolder = new File(windowDir, "sending");
        if (!sendingFolder.exists()) sendingFolder.mkdir();

        return new File(sendingFolder, toJpgName(messageId));
    }

    /**
     * Downloaded thumbnail path <root>/<windowId>/thumbs/<messageId>.jpg, used when a download has
     * isThumbs set.
     */
    public static File getThumbsFile(Context context, String windowId, String messageId) {
        File rootDir = getChatRootDir(context);
        File windowDir = new File(rootDir, windowId);
        if (!windowDir.exists()) windowDir.mkdir();

        File thumbsFolder = new File(windowDir, "thumbs");
        if (!thumbsFolder.exists()) thumbsFolder.mkdir();

        return new File(thumbsFolder, toJpgName(messageId));
    }

    /**
     * Clears a conversation's folders on both roots, because files may have been written under
     * either root depending on which was available at the time.
     */
    public static void deleteChatFolder(Context context, String windowId) {
        // delete from external storage
        File extRootDir = getExternalRootDir(context);
        // External storage may be missing now even if it held files earlier. In that case only the
        // internal copy is removed.
        if (extRootDir != null) {
            File windowDir = new File(extRootDir, windowId);
            File sendingFolder = new File(windowDir, "sending");
            File thumbsFolder = new File(windowDir, "thumbs");
            File mediaFolder = new File(windowDir, "media");
            File fileFolder = new File(windowDir, "file");
            // The four subfolders are removed before the window folder itself.
            FileUtils.deleteDir(thumbsFolder);
            FileUtils.deleteDir(sendingFolder);
            FileUtils.deleteDir(mediaFolder);
            FileUtils.deleteDir(fileFolder);
            FileUtils.deleteDir(windowDir);
        }

        // delete from internal storage
        File intRootDir = getInternalRootDir(context);
        // The internal root is always resolvable, so this half always runs.
        File windowDir2 = new File(intRootDir, windowId);
        File sendingFolder2 = new File(windowDir2, "sending");
        File thumbsFolder2 = new File(windowDir2, "thumbs");
        File mediaFolder2 = new File(windowDir2, "media");
        File fileFolder2 = new File(windowDir2, "file");
        FileUtils.deleteDir(thumbsFolder2);
        FileUtils.deleteDir(sendingFolder2);
        FileUtils.deleteDir(mediaFolder2);
        FileUtils.deleteDir(fileFolder2);
        FileUtils.deleteDir(windowDir2);
    }

    /**
     * Removes <messageId>.m4a from "sending" under both roots. A missing file is simply ignored,
     * because File.delete returns false without throwing.
     */
    public static void deleteSendingAudio(Context context, String windowId, String messageId) {
        String fileName = StringUtils.concat(messageId, ".m4a");

        File extRootDir = getExternalRootDir(context);
        if (extRootDir != null) {
            File windowDir = new File(extRootDir, windowId);
            File sendingFolder = new File(windowDir, "sending");
            File sendingFile = new File(sendingFolder, fileName);
            sendingFile.delete();
        }

        File intRootDir = getInternalRootDir(context);
        File windowDir2 = new File(intRootDir, windowId);
        File sendingFolder2 = new File(windowDir2, "sending");
        File sendingFile2 = new File(sendingFolder2, fileName);
        sendingFile2.delete();
    }

    /**
     * Rebuilds the staged name from displayName in the same way as getSendingFileFile. Passing a
     * different display name than the one used when staging leaves the file in place.
     */
    public static void deleteSendingFile(Context context, String windowId, String messageId, String displayName) {
        String fileName;
        String ext = FileUtils.getExtension(displayName);
        if (ext != null && ext.length() > 0) {
            fileName = android.support.v4.media.f_2.a(messageId, ".", ext);
        } else {
            fileName = messageId;
        }

        File extRootDir = getExternalRootDir(context);
        if (extRootDir != null) {
            File windowDir = new File(extRootDir, windowId);
            File sendingFolder = new File(windowDir, "sending");
            File sendingFile = new File(sendingFolder, fileName);
            sendingFile.delete();
        }

        File intRootDir = getInternalRootDir(context);
        File windowDir2 = new File(intRootDir, windowId);
        File sendingFolder2 = new File(windowDir2, "sending");
        File sendingFile2 = new File(sendingFolder2, fileName);
        sendingFile2.delete();
    }

    /**
     * Removed after a successful image download whose deleteSendingFile flag is set.
     */
    public static void deleteSendingThumb(Context context, String windowId, String messageId) {
        String fileName;
        fileName = toJpgName(messageId);

        File extRootDir = getExternalRootDir(context);
        if (extRootDir != null) {
            File windowDir = new File(extRootDir, windowId);
            File sendingFolder = new File(windowDir, "sending");
            File sendingFile = new File(sendingFolder, fileName);
            sendingFile.delete();
        }

        File intRootDir = getInternalRootDir(context);
        File windowDir2 = new File(intRootDir, windowId);
        File sendingFolder2 = new File(windowDir2, "sending");
        File sendingFile2 = new File(sendingFolder2, fileName);
        sendingFile2.delete();
    }

    // ==========================================
    // UI Helpers
    // ==========================================

    public static Bitmap loadMessageThumbnail(Context context, Conversation conv) {
        // Reads the staged outgoing thumbnail for the message, using the conversation id as the
        // window id. It decodes at full size with no sampling and returns null when no thumbnail
        // was staged.
        File thumbFile = getSendingThumbFile(context, conv.conversationId, conv.messageId);
        if (thumbFile.exists()) {
            return BitmapFactory.decodeFile(thumbFile.getPath());
        } else {
            return null;
        }
    }

    /**
     * Reads the downloaded thumbnail from the "thumbs" folder at full size. Null means it has not
     * been downloaded yet.
     */
    public static Bitmap loadThumbnail(Context context, String caemId, String messageId) {
        File thumbFile = getThumbsFile(context, caemId, messageId);
        if (thumbFile.exists()) {
            return BitmapFactory.decodeFile(thumbFile.getPath());
        } else {
            return null;
        }
    }

    /**
     * The file is exposed through BaseFileProvider under displayName rather than as a raw path.
     */
    public static void shareImage(Context context, File sourceFile, String displayName) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        Uri shareUri = BaseFileProvider.getUriForFile(context, sourceFile, displayName);

        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
        // Without the read grant, the receiving app could not open the provider URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no app handles the share, nothing is shown to the user.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ignored
        }
    }

    public static void shareFile(Context context, File sourceFile, String displayName) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        Uri shareUri = BaseFileProvider.getUriForFile(context, sourceFile, displayName);

        String fileType = FileUtils.getMimeType(displayName);
        intent.setType(fileType);
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ignored
        }
    }

    /**
     * Returns true for seven office and PDF extensions. Any other extension, or none, shows an
     * alert listing the allowed types and returns false, so callers can stop the upload on false.
     */
    public static boolean isAllowedDocumentType(Context context, String fileName) {
        String extension = FileUtils.getExtension(fileName);
        if (extension != null && "xls".equals(extension) || "xlsx".equals(extension) || "doc".equals(extension)
                || "docx".equals(extension) || "ppt".equals(extension) || "pptx".equals(extension)
                || "pdf".equals(extension)) {
            return true;
        } else {
            String title = context.getString(R.string.alert_upload_file_wrong_type);
            // When there is an extension it is placed in front of the localized message, so the
            // user sees which type was rejected. A null extension leaves the title as the message
            // alone.
            if (extension != null) title = StringUtils.concat(extension, title);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
                    .setMessage(context.getString(R.string.alert_upload_file_allow_type) + "xls,xlsx,doc,docx,ppt,pptx,pdf")
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
    }

    public static boolean isWithin10MB(Context context, long fileSize) {
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly that size passes
        // because the test is strictly greater.
        if (fileSize > 10 * 1024 * 1024) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.alert_upload_file_exceed_size_10)
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        return true;
    }

    public static boolean isWithin512MB(Context context, long fileSize) {
        // 512 * 1024 * 1024 = 536,870,912, which still fits in an int before widening to long, so
        // the product does not overflow.
        if (fileSize > 512 * 1024 * 1024) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.alert_upload_file_exceed_size)
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        return true;
    }

    /**
     * Copies the picked image to dest, then writes a downsampled copy with the same file name into
     * a "sending" folder beside dest. A failed copy is only logged, and the thumbnail step still
     * runs on whatever dest holds.
     */
    public static void copyAndCreateThumbnail(File source, File dest) {
        try {
            FileUtils.copyFile(source, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The thumbnail folder is relative to dest's own folder, not to the chat root, so dest's
        // parent must already exist.
        File destDir = dest.getParentFile();
        File thumbDir = new File(destDir, "sending");
        if (!thumbDir.exists()) thumbDir.mkdir();
        File thumbFile = new File(thumbDir, dest.getName());

        compressImageTo(dest, thumbFile, 100, 100, true);
    }

    /**
     * Same as copyAndCreateThumbnail, but the source is a descriptor (for example, from a content
     * URI) instead of a File.
     */
    public static void writeAndCreateThumbnail(FileDescriptor fd, File dest) {
        try {
            FileUtils.copyFromDescriptor(fd, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }

        File destDir = dest.getParentFile();
        File thumbDir = new File(destDir, "sending");
        if (!thumbDir.exists()) thumbDir.mkdir();
        File thumbFile = new File(thumbDir, dest.getName());

        compressImageTo(dest, thumbFile, 100, 100, true);
    }

    /**
     * For an image that is already in place. The thumbnail keeps the image's file name, so a .png
     * stays named .png even though compressImageTo writes JPEG data when it downsamples.
     */
    public static void createSendingThumbnail(File imageFile) {
        File destDir = imageFile.getParentFile();
        File thumbDir = new File(destDir, "sending");
        if (!thumbDir.exists()) thumbDir.mkdir();
        File thumbFile = new File(thumbDir, imageFile.getName());

        compressImageTo(imageFile, thumbFile, 100, 100, true);
    }

    // Downsamples the image by powers of two into dest; copies it unchanged when no downsampling is needed
    public static void compressImageTo(File source, File dest, int maxWidth, int maxHeight, boolean fitBoth) {
        // A bounds-only decode reads just the dimensions, so large images are not loaded to choose
        // the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);

        int targetWidth;
        int targetHeight;

        int inSampleSize = 1;

        // Without fitBoth, halving continues until both sides fit. For a 400x150 source and a
        // 100x100 limit the result is a sample size of 4, giving 100x37.
        if (!fitBoth) {
            // fit one
            targetWidth = maxWidth;
            targetHeight = maxHeight;

            while (options.outWidth / inSampleSize > targetWidth || options.outHeight / inSampleSize > targetHeight) {
                inSampleSize *= 2;
            }
        } else {
            // fit both
            targetWidth = maxWidth;
            targetHeight = maxHeight;

            // With fitBoth, halving stops as soon as either side fits. The same 400x150 source
            // stops at 2, giving 200x75, because 75 is within the limit.
            while (options.outWidth / inSampleSize > targetWidth && options.outHeight / inSampleSize > targetHeight) {
                inSampleSize *= 2;
            }
        }

        // Images already within the limit are copied byte for byte, keeping their original format
        // and quality.
        if (inSampleSize <= 1) {
            // no compress
            try {
                FileUtils.copyFile(source, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        // Android decodes at 1/inSampleSize of each dimension. Sample sizes here are always powers
        // of two.
        Bitmap srcBitmap = BitmapFactory.decodeFile(source.getPath(), decodeOptions);

        if (srcBitmap != null) {
            try {
                /* Save the bitmap */
                FileOutputStream out = new FileOutputStream(dest);
                // JPEG at quality 100, so the size reduction comes from sampling alone.
                srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            srcBitmap.recycle();
        }
    }

    /**
     * Called without a Context, so it depends on the root paths cached by earlier lookups and does
     * nothing for a root that was never resolved.
     */
    public static void moveSentAudioToMedia(String windowId, String messageId) {
        String fileName = StringUtils.concat(messageId, ".m4a");

        // try the external root first
        File extRootDir = getCachedExternalDir();
        // When the rename succeeds the internal root is skipped. When the file is absent or the
        // rename fails, the internal copy is tried.
        if (extRootDir != null) {
            File windowDir = new File(extRootDir, windowId);
            File sendingFolder = new File(windowDir, "sending");
            File sendingFile = new File(sendingFolder, fileName);
            if (sendingFile.exists()) {
                File mediaFolder = new File(windowDir, "media");
                if (!mediaFolder.exists()) mediaFolder.mkdir();
                // renameTo is a move on the same volume, so the staged file no longer exists in
                // "sending" afterwards.
                if (sendingFile.renameTo(new File(mediaFolder, fileName))) {
                    return;
                }
            }
        }

        // then the internal root
        File intRootDir = internalDirPath != null ? new File(internalDirPath) : null;
        // The internal rename result is not checked; a failure leaves the file in "sending".
        if (intRootDir != null) {
            File windowDir2 = new File(intRootDir, windowId);
            File sendingFolder2 = new File(windowDir2, "sending");
            File sendingFile2 = new File(sendingFolder2, fileName);
            if (sendingFile2.exists()) {
                File mediaFolder2 = new File(windowDir2, "media");
                if (!mediaFolder2.exists()) mediaFolder2.mkdir();
                sendingFile2.renameTo(new File(mediaFolder2, fileName));
            }
        }
    }

    /**
     * Same two-root move as moveSentAudioToMedia, but for attachments. The name must be derived
     * from the same displayName that was used for getSendingFileFile.
     */
    public static void moveSentFileToFiles(String windowId, String messageId, String displayName) {
        String fileName;
        String ext = FileUtils.getExtension(displayName);
        if (ext != null && ext.length() > 0) {
            fileName = android.support.v4.media.f_2.a(messageId, ".", ext);
        } else {
            fileName = messageId;
        }

        // try the external root first
        File extRootDir = getCachedExternalDir();
        // External first, matching getChatRootDir, which prefers external storage when staging.
        if (extRootDir != null) {
            File windowDir = new File(extRootDir, windowId);
            File sendingFolder = new File(windowDir, "sending");
            File sendingFile = new File(sendingFolder, fileName);
            if (sendingFile.exists()) {
                File fileFolder = new File(windowDir, "file");
                if (!fileFolder.exists()) fileFolder.mkdir();
                if (sendingFile.renameTo(new File(fileFolder, fileName))) {
                    return;
                }
            }
        }

        // then the internal root
        File intRootDir = internalDirPath != null ? new File(internalDirPath) : null;
        // Reached when the external root is uncached, missing or did not contain the file.
        if (intRootDir != null) {
            File windowDir2 = new File(intRootDir, windowId);
            File sendingFolder2 = new File(windowDir2, "sending");
            File sendingFile2 = new File(sendingFolder2, fileName);
            if (sendingFile2.exists()) {
                File fileFolder2 = new File(windowDir2, "file");
                if (!fileFolder2.exists()) fileFolder2.mkdir();
                sendingFile2.renameTo(new File(fileFolder2, fileName));
            }
        }
    }

    /**
     * Returns true when the outcome is already final (saved, failed or storage unavailable) and
     * false when a download was started and its result will arrive as a toast from the listener.
     */
    public static boolean exportFileWithFallback(Context context, String conversationId, String messageId,
                                                 String url, String displayName) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, R.string.save_check_external, Toast.LENGTH_LONG).show();
            // With storage not mounted, the method still reports completion (true) after showing a
            // toast.
            return true;
        }
        File dirDownload = AppUtil.getCampDownloadDir();

        // 優先使用 Files 裡的檔案
        File fileFile = ChatFileHelper.getFileFile(context, conversationId, messageId, displayName);
        // An empty display name falls back to the cached file's name, which comes from the
        // messageId plus the extension.
        if (displayName == null || displayName.length() == 0) displayName = fileFile.getName();
        // The target in the download directory is computed before knowing whether a copy or a
        // download will fill it.
        File toSave = FileUtils.getTargetFile(dirDownload, displayName);

        if (fileFile.exists()) {
            try {
                FileUtils.copyFile(fileFile, toSave);
                MediaScannerConnection.scanFile(context, new String[]{toSave.getPath()}, null, null);
                Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
                return true;
            } catch (IOException e) {
                Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        // 沒有檔案就從網路下載
        else if (url != null) {
            // These are copied to finals so the anonymous listener below can capture them.
            final String finalDisplayName = displayName;
            final File finalSaveTo = toSave;
            final String savePath = finalSaveTo.getPath();

            TransferListener transferListener = new TransferListener() {
                public void onProgressPercent(int percent) {
                    // do nothing
                }

                public void onFinished(boolean isSuccess) {
                    if (isSuccess) {
                        MediaScannerConnection.scanFile(context, new String[]{savePath}, null, null);
                        Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // Passing savePath makes DownloadCallback write straight into the download directory
            // instead of the chat cache, with a progress dialog shown. deleteSendingFile is false.
            ChatFileHelper.startFileDownload(context, url, conversationId, messageId, finalDisplayName, savePath,
                    transferListener, true);
            return false;
        } else {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * Exports audio only. It never downloads, and it always returns true because the result is
     * known when it returns.
     */
    public static boolean exportFileToDownloads(Context context, String conversationId, String messageId,
                                                String displayName) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, R.string.save_check_external, Toast.LENGTH_LONG).show();
            return true;
        }
        File dirDownload = AppUtil.getCampDownloadDir();

        File mediaFile = ChatFileHelper.getMediaFile(context, conversationId, messageId);
        if (displayName == null || displayName.length() == 0) displayName = mediaFile.getName();
        File toSave = FileUtils.getTargetFile(dirDownload, displayName);

        // A message this device sent may still be in "sending" if it was never moved to "media",
        // so that copy is used as a fallback. Both paths produce the same file name.
        if (!mediaFile.exists()) mediaFile = ChatFileHelper.getSendingMediaFile(context, conversationId, messageId);

        if (mediaFile.exists()) {
            try {
                FileUtils.copyFile(mediaFile, toSave);
                MediaScannerConnection.scanFile(context, new String[]{toSave.getPath()}, null, null);
                Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Image export: it copies the cached full image (getThumbFile) or downloads it into the
     * download directory. As in exportFileWithFallback, false means the result comes later from
     * the listener.
     */
    public static boolean exportFileWithDialog(Context context, String conversationId, String messageId, String url,
                                               String orgFileName, final Dialog modelessDialog) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, R.string.save_check_external, Toast.LENGTH_LONG).show();
            return true;
        }
        File dirDownload = AppUtil.getCampDownloadDir();

        // The default name here is the cached <messageId>.jpg name.
        File thumbFile = ChatFileHelper.getThumbFile(context, conversationId, messageId);
        if (orgFileName == null || orgFileName.length() == 0) orgFileName = thumbFile.getName();
        File fileToSave = FileUtils.getTargetFile(dirDownload, orgFileName);

        if (thumbFile.exists()) {
            try {
                FileUtils.copyFile(thumbFile, fileToSave);
                MediaScannerConnection.scanFile(context, new String[]{fileToSave.getPath()}, null, null);
                Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (url != null) {
            final String finalDisplayName = orgFileName;
            final File finalSaveTo = fileToSave;
            final String savePath = finalSaveTo.getPath();

            TransferListener transferListener = new TransferListener() {
                public void onProgressPercent(int percent) {
                    // do nothing
                }

                public void onFinished(boolean isSuccess) {
                    if (isSuccess) {
                        MediaScannerConnection.scanFile(context, new String[]{savePath}, null, null);
                        Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    }

                    // The dialog is dismissed only on the download path; the synchronous branches
                    // above and below do not touch it.
                    if (modelessDialog != null) {
                        modelessDialog.dismiss();
                    }
                }
            };

            // isThumb is false, so the key differs from a thumbnail download of the same message
            // and the two can run at the same time.
            ChatFileHelper.startImageDownload(context, url, conversationId, messageId, false, savePath, transferListener);
            return false;
        } else {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * Writes the image into a content URI chosen by the caller. A missing cache file is first
     * downloaded into the chat cache and then copied from there in the callback.
     */
    public static boolean saveToUri(Context context, String conversationId, String messageId, String url,
                                    Uri contentUri, final Dialog modelessDialog) {
        final File thumbFile = ChatFileHelper.getThumbFile(context, conversationId, messageId);

        final ParcelFileDescriptor pfd;
        try {
            // The descriptor is opened before knowing which branch runs. Every branch closes it,
            // either here or in the download callback.
            pfd = context.getContentResolver().openFileDescriptor(contentUri, "w");
        } catch (FileNotFoundException e) {
            if (modelessDialog != null) {
                modelessDialog.dismiss();
            }
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The cached full image is copied synchronously, and the descriptor is closed right away.
        if (thumbFile.exists()) {
            try {
                FileUtils.copyToDescriptor(thumbFile, pfd.getFileDescriptor());
                Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            }

            try {
                pfd.close();
            } catch (IOException ignored) {
            }
        } else if (url != null) {
            // The listener captures pfd and thumbFile, so the copy and the close happen after the
            // download has written thumbFile.
            TransferListener finalListener = new TransferListener() {
                public void onProgressPercent(int percent) {
                    // do nothing
                }

                public void onFinished(boolean isSuccess) {
                    if (isSuccess) {
                        try {
                            FileUtils.copyToDescriptor(thumbFile, pfd.getFileDescriptor());
                            Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    }

                    try {
                        pfd.close();
                    } catch (IOException ignored) {
                    }

                    if (modelessDialog != null) {
                        modelessDialog.dismiss();
                    }
                }
            };

            // A null task means the URL was empty or the same image download is already pending.
            // Calling onFinished(false) right away makes sure the descriptor is closed and the
            // dialog is dismissed.
            if (ChatFileHelper.startImageDownload(context, url, conversationId, messageId, false, thumbFile.getPath(),
                    finalListener) == null) {
                finalListener.onFinished(false);
            }
            // False covers a failed open above, a download that could not start and a pending
            // download; the last two dismiss the dialog and close the descriptor from the callback.
            return false;
        } else {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    /**
     * options is passed through as the activity-start Bundle (for example, transition options)
     * when it is not null.
     */
    public static void openFile(Context context, File sourceFile, String displayName, Bundle options) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri targetUri = BaseFileProvider.getUriForFile(context, sourceFile, displayName);

        String type = FileUtils.getMimeType(displayName);
        intent.setDataAndType(targetUri, type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // A missing handler turns into a user-visible alert instead of a crash.
            if (options != null) context.startActivity(intent, options);
            else context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.alert_no_app_openfile)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The single place that builds .jpg names, so thumbnails, staged thumbnails and cached images
     * all use the same naming.
     */
    public static String toJpgName(String messageId) {
        return StringUtils.concat(messageId, ".jpg");
    }

    // ==========================================
    // To Download
    // ==========================================

    public static Bitmap loadCachedImage(Context context, String windowId, String messageId) {
        // Loads the cached full image, decoded with sampling so that very large downloads stay
        // within memory.
        File cachedThumb = getThumbFile(context, windowId, messageId);
        if (cachedThumb.exists()) {
            return decodeSampledFromPath(cachedThumb.getPath());
        } else {
            return null;
        }
    }

    /**
     * Image downloads use fileType 2 with no display name, no progress dialog and no cleanup of
     * staged files. A null filePath lets DownloadCallback choose the path from isThumb.
     */
    public static HttpRequestTask startImageDownload(Context context, String imageUrl, String worldId,
                                                     String messageId, boolean isThumb, String filePath, TransferListener listener) {
        return startDownload(context, imageUrl, worldId, messageId, isThumb, false, 2, null,
                filePath, listener, false);
    }

    /**
     * File downloads use fileType 3, and fileName is both the progress dialog's text and the
     * source of the saved file's extension.
     */
    public static HttpRequestTask startFileDownload(Context context, String imageUrl, String worldId,
                                                    String messageId, String fileName, String filePath, TransferListener listener,
                                                    boolean showProgress) {
        return startDownload(context, imageUrl, worldId, messageId, false, false, 3, fileName,
                filePath, listener, showProgress);
    }

    // fileType: 2 picture, 3 file, 5 audio
    public static HttpRequestTask startDownload(Context context, String imageUrl, String worldId,
                                                String messageId, boolean isThumb, boolean deleteSendingFile, int fileType,
                                                String fileName, String filePath, TransferListener listener, boolean showProgress) {
        // Returns null without starting anything for an empty URL or a duplicate request, so
        // callers must handle a null task.
        if (imageUrl == null || imageUrl.length() == 0) return null;

        // messageId ＋ isThumb 才是唯一
        final String messageKey = messageId + isThumb;

        if (pendingRequests == null) {
            pendingRequests = new ArrayList<String>();
        } else {
            if (pendingRequests.contains(messageKey)) return null;
        }

        // The key is registered before the task starts. It is removed only in
        // DownloadCallback.onResult, whether the download succeeded or failed, which allows a
        // retry afterwards.
        pendingRequests.add(messageKey);

        // These keys are the same ones DownloadCallback.onResult reads back from userFlags to
        // choose where to write the bytes.
        Bundle imgInfo = new Bundle();
        imgInfo.putString("windowId", worldId);
        imgInfo.putString("messageId", messageId);
        imgInfo.putBoolean("isThumbs", isThumb);
        imgInfo.putBoolean("deleteSendingFile", deleteSendingFile);
        imgInfo.putInt("fileType", fileType);
        imgInfo.putString("fileName", fileName);
        imgInfo.putString("filePath", filePath);

        HttpRequestTask task = new HttpRequestTask(context, imgInfo);

        // The proxy credentials are read from the current session on each request, so changes
        // apply to the next download.
        String proxyUser = UserSession.proxyUser;
        String proxyPassword = UserSession.proxyPassword;
        task.proxyUser = proxyUser;
        task.proxyPassword = proxyPassword;

        ProgressDialog progressUI = null;
        if (showProgress) {
            // Cancelling the progress dialog (for example, with back) asks the task to cancel.
            progressUI = LoadingDialog.showHorizontalProgress(context,
                    context.getString(R.string.process_message_download), fileName, false, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // 回前頁, 取消下載
                            task.cancelTask();
                        }
                    });
        }
        // The callback holds the application context, which stays valid after the calling screen
        // closes, for its path lookups and cleanup.
        DownloadCallback downloadCallback = new DownloadCallback(context.getApplicationContext(), listener,
                progressUI);
        task.resultListener = downloadCallback;
        task.progressListener = downloadCallback;

        // The thread-pool executor lets several downloads run in parallel instead of queuing on
        // AsyncTask's serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        return task;
    }

    /**
     * Receives both result and progress from one HttpRequestTask. progressDivisor is per-download
     * state, so each startDownload creates a new instance.
     */
    public static class DownloadCallback implements HttpRequestTask.ResultListener, HttpRequestTask.ProgressListener {

        public Context appContext;
        public ProgressDialog progressDialog;
        /**
         * Scale factor applied to byte counts when the total does not fit in the int range of
         * ProgressDialog. It is 1 for transfers up to Integer.MAX_VALUE bytes.
         */
        public int progressDivisor = 1;
        public TransferListener listener;

        public DownloadCallback(Context context, TransferListener transListener, ProgressDialog progressUI) {
            appContext = context;
            listener = transListener;
            progressDialog = progressUI;
        }

        @Override
        public void onResult(Pair<Integer, Pair<String, byte[]>> result, Bundle userFlags) {
            String messageId = userFlags.getString("messageId");
            boolean isThumbs = userFlags.getBoolean("isThumbs");
            int fileType = userFlags.getInt("fileType");
            boolean isSuccess = false;

            // Success needs HTTP 200 and a non-null body. Any other status leaves isSuccess false
            // but still releases the pending key and notifies the listener.
            if (result.first == 200 && result.second != null && result.second.second != null) {
                String windowId = userFlags.getString("windowId");
                String displayName = userFlags.getString("fileName");
                String filePath = userFlags.getString("filePath");
                boolean deleteSendingFile = userFlags.getBoolean("deleteSendingFile");

                File file = null;
                // An explicit filePath always wins over the type-based location. This is how the
                // export helpers save straight to the download directory.
                if (filePath != null && filePath.length() > 0) {
                    // For example, fileType 3 with fileName "report.pdf" and no filePath ends up
                    // in the window's "file" folder, named from the messageId with the pdf
                    // extension.
                    file = new File(filePath);
                } else if (fileType == 2) {
                    // 圖片儲存至 chatimage/{windowId}/thumbs or chatimage/{windowId}/*.jpg
                    if (isThumbs) {
                        file = getThumbsFile(appContext, windowId, messageId);
                    } else {
                        file = getThumbFile(appContext, windowId, messageId);
                    }
                } else if (fileType == 3) {
                    // 儲存至 chatimage/{windowId}/file
                    file = getFileFile(appContext, windowId, messageId, displayName);
                } else if (fileType == 5) {
                    // 儲存至 chatimage/{windowId}/media
                    file = getMediaFile(appContext, windowId, messageId);
                }

                // An unknown fileType with no filePath leaves file null, so nothing is written and
                // the listener receives false.
                if (file != null) {
                    try {
                        // The entire body is already in memory as a byte array and is written in
                        // one pass, replacing any existing file.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        out.write(result.second.second);
                        out.flush();
                        out.close();
                        isSuccess = true;
                    } catch (IOException e) {
                        // nothing
                    }

                    // Staged copies are deleted only after the downloaded copy has been written,
                    // so the message always has at least one local file.
                    if (deleteSendingFile && isSuccess) {
                        if (fileType == 2) {
                            deleteSendingThumb(appContext, windowId, messageId);
                        }
                        if (fileType == 3) {
                            deleteSendingFile(appContext, windowId, messageId, displayName);
                        } else if (fileType == 5) {
                            deleteSendingAudio(appContext, windowId, messageId);
                        }
                    }
                }
            }

            // The key is rebuilt exactly as in startDownload and removed even on failure, so the
            // same download can be started again.
            final String messageKey = messageId + isThumbs;
            pendingRequests.remove(messageKey);

            if (progressDialog != null) {
                int defaultStyle = LoadingDialog.DEFAULT_STYLE;
                // The dialog may belong to a screen that has already gone away, so a failing
                // dismiss is ignored.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // nothing
                }
            }

            // Runs last, after the file is written and the key is released, so a listener can
            // immediately start another download of the same message.
            if (listener != null) listener.onFinished(isSuccess);
        }

        @Override
        public void onProgress(int progressType, long transferred, long progressTotal) {
            if (progressDialog != null) {
                // The maximum is set only while the bar still shows 0. Flooring transferred at 1
                // below keeps the bar non-zero after the first scaled update, so this block runs
                // once and does not scale again.
                if (progressDialog.getProgress() == 0 && progressTotal > 0) {
                    // max progress > int max, divide
                    while (progressTotal > Integer.MAX_VALUE) {
                        // For one pass, a 5,000,000,000-byte total gives divisor 1000 and a
                        // maximum of 5,000,000, and 2,500,000,000 transferred bytes then show as
                        // 2,500,000.
                        progressDivisor *= 1000;
                        progressTotal /= progressDivisor;
                    }
                    progressDialog.setMax((int) progressTotal);
                }

                // Unscaled transfers are passed through unchanged, because the int cast cannot
                // overflow while the total is at most Integer.MAX_VALUE.
                if (progressDivisor > 1) {
                    transferred = transferred / progressDivisor;
                    // transferred can't be zero, or progress bar not set as 0
                    if (transferred < 1) transferred = 1;
                }
                progressDialog.setProgress((int) transferred);

            }

            if (listener != null) listener.onProgressPercent(progressType);
        }
    }

    // ==========================================
    // Compress
    // ==========================================

    public static Bitmap decodeSampledFromDescriptor(FileDescriptor fd) {
        // get size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Measures the image first so the full-resolution bitmap is never allocated just to find
        // out its size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        // compute sample size
        final int targetSize = 3379; // max width and height after sampling
        int inSampleSize = 1;
        // Halves until both sides are at most 3379. For example, 8000x6000 goes through 2
        // (4000x3000, still too wide) to 4, and decodes at 2000x1500.
        while (options.outWidth / inSampleSize > targetSize || options.outHeight / inSampleSize > targetSize) {
            inSampleSize *= 2;
        }

        // decode bitmap
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFileDescriptor(fd, null, decodeOptions);
    }

    /**
     * Path-based twin of decodeSampledFromDescriptor with the same 3379 limit, used by
     * loadCachedImage.
     */
    public static Bitmap decodeSampledFromPath(String filePath) {
        // get size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // compute sample size
        final int targetSize = 3379; // max width and height after sampling
        int inSampleSize = 1;
        // Small images keep inSampleSize 1 and decode at full size, because sampling only ever
        // reduces.
        while (options.outWidth / inSampleSize > targetSize || options.outHeight / inSampleSize > targetSize) {
            inSampleSize *= 2;
        }

        // decode bitmap
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(filePath, decodeOptions);
    }

}
