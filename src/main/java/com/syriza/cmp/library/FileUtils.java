/*
 * Static file helpers used across the app. Text is encrypted with AES-CBC, and a random IV is
 * stored in front of the cipher text so decrypt can read it back. One stream-copy loop serves file
 * copies, descriptor copies and unzip. getExtension feeds both getMimeType and the unique-name
 * search in getTargetFile. The remaining helpers check storage and place calls.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File, cipher and dialing helpers shared by the app.
 */
public class FileUtils {

    /**
     * PKCS5 padding makes the body a multiple of 16 bytes: 5 bytes of text give a 16-byte body, 32
     * bytes in all with the IV.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * AES key from the UTF-8 bytes of the key text: zero-padded to 16, 24 or 32 bytes, cut at 32.
     */
    private static SecretKeySpec aesKey(String key) {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // A 10-byte key gets 6 zero bytes to reach 16, a 20-byte key is padded to 24, and a
        // 40-byte key keeps its first 32 bytes.
        int length = bytes.length <= 16 ? 16 : bytes.length <= 24 ? 24 : 32;
        return new SecretKeySpec(Arrays.copyOf(bytes, length), "AES");
    }

    /**
     * Encrypts the UTF-8 text with AES under the given key. The result is the random IV followed by
     * the cipher text, the form decrypt expects. Returns null on any failure.
     */
    public static byte[] encrypt(String key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call makes the same text under the same key encrypt differently
            // each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encrypt. Returns null when the data is too short, the key is wrong or the data was
     * not made by encrypt.
     */
    public static byte[] decrypt(String key, byte[] data) {
        // Exactly 16 bytes would be an IV with no body, so it is refused. The result is the raw
        // UTF-8 bytes, which the caller decodes.
        if (key == null || data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never closes either stream; the callers own them. On a ZipInputStream it reads only to the
     * end of the current entry.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    public static void copyFile(File source, File dest) throws IOException {
        // Both streams are closed even when the copy fails; dest is created or overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /**
     * Writes the file to an open descriptor, which stays open.
     */
    public static void copyToDescriptor(File source, FileDescriptor fd) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            // The stream opened on fd is never closed, which is what leaves the descriptor open.
            copy(in, new FileOutputStream(fd));
        }
    }

    /**
     * Reads an open descriptor into the file; the descriptor stays open.
     */
    public static void copyFromDescriptor(FileDescriptor fd, File dest) throws IOException {
        try (OutputStream out = new FileOutputStream(dest)) {
            copy(new FileInputStream(fd), out);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Returns false when anything could not be
     * deleted; a missing file counts as deleted.
     */
    public static boolean deleteDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean result = true;
        // listFiles is null for a plain file, so a file goes straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= does not short-circuit, so the other children are still deleted after one
                // fails.
                result &= deleteDir(child);
            }
        }
        // A folder whose children were not all deleted fails its own delete.
        return file.delete() && result;
    }

    /**
     * Extracts every entry of the zip archive under dir. Entries that would land outside dir are
     * refused with an IOException.
     */
    public static void unzip(File archive, File dir) throws IOException {
        // The trailing separator keeps a sibling such as "out2" from passing as inside "out"; an
        // entry like "../x" resolves outside and throws.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Entries extracted before the one refused stay on disk.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made here because an archive need not hold a separate
                    // entry for each folder.
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(zin, out);
                    }
                }
                zin.closeEntry();
            }
        }
    }

    /**
     * The text after the last '.' of the name, e.g. "png" for "tab.png", or null when the name has
     * no extension.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        int separator = fileName.lastIndexOf('/');
        // "dir.v2/readme" has its last dot before its last slash, so it has no extension. "a."
        // gives "", which getMimeType treats as unknown.
        if (dot < 0 || dot < separator) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    /**
     * The MIME type for the name's extension, or "" when it is not known.
     */
    public static String getMimeType(String fileName) {
        String ext = getExtension(fileName);
        if (ext == null || ext.length() == 0) {
            return "";
        }
        // Lower-casing makes "PHOTO.JPG" look up the same type as "photo.jpg".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return type == null ? "" : type;
    }

    /**
     * A file in dir named fileName that does not exist yet: "a.txt", then "a(1).txt", "a(2).txt"
     * and so on.
     */
    public static File getTargetFile(File dir, String fileName) {
        File target = new File(dir, fileName);
        String ext = getExtension(fileName);
        // Strips the extension and its dot, so "a.txt" gives base "a"; a name without an extension
        // keeps its whole name as base.
        String base = ext == null ? fileName : fileName.substring(0, fileName.length() - ext.length() - 1);
        String suffix = ext == null ? "" : "." + ext;
        // Only checks which names exist; no file is created.
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, base + "(" + i + ")" + suffix);
        }
        return target;
    }

    /**
     * Number of characters, counting a surrogate pair as one.
     */
    public static int getTextLength(String text) {
        // "a" followed by one emoji is 3 chars but 2 code points.
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Places a phone call to the number with the system dialer. ActivityNotFoundException reaches
     * the caller when no dialer exists.
     */
    public static void dialNumber(Context context, String number) {
        // ACTION_CALL starts the call without a confirmation step and needs the CALL_PHONE
        // permission, or startActivity throws SecurityException.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        context.startActivity(intent);
    }
}
