/*
 * Picks extensions and icon resources for files through the platform MimeTypeMap. Icons are chosen
 * from FileUtils.getMimeType, which gives "" rather than null for unknown names.
 */
package com.syriza.cmp.library;

import android.webkit.MimeTypeMap;

import com.syriza.cmp.freecall.R;

import java.util.Locale;

/**
 * File kinds by name and MIME type, for the file previews of shared files.
 */
public final class FileTypeUtils {

    /** The usual extension of a MIME type, e.g. "pdf" for "application/pdf", or null. */
    public static String getExtensionFromMimeType(String mimeType) {
        // A null mimeType throws NullPointerException at toLowerCase.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.US));
    }

    /**
     * The icon of a file by its name's MIME type: images, audio, video, documents (text, PDF and
     * office files) or anything else. A null name gets the plain file icon.
     */
    public static int getFileIconResource(String fileName) {
        String type = FileUtils.getMimeType(fileName);
        // An unknown type arrives as "", fails every test and gets the other icon.
        if (type.startsWith("image/")) {
            return R.drawable.img_file_image;
        } else if (type.startsWith("audio/")) {
            return R.drawable.img_file_audio;
        } else if (type.startsWith("video/")) {
            return R.drawable.img_file_video;
        } else if (type.startsWith("text/") || type.equals("application/pdf") || type.contains("msword")
                || type.contains("ms-excel") || type.contains("ms-powerpoint") || type.contains("officedocument")) {
            return R.drawable.img_file_doc;
        }
        return R.drawable.img_file_other;
    }
}
