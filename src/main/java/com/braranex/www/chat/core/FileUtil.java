/*
 * Static file helpers for the chat: creating and deleting paths, naming new files in the
 * configured cache directory, deriving names, extensions and MIME types from URIs or strings, and
 * copying a stream to disk. The cache-file methods read SOSChat.getConfig, so SOSChat.init must
 * already have run. The two extension helpers differ: getExtension(Uri) keeps the leading dot and
 * getExtension(String) drops it.
 */
package com.braranex.www.chat.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public abstract class FileUtil {

    /**
     * Missing files are skipped, and the result of delete is ignored, so a failed deletion goes
     * unreported.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void createDirs(String... dirs) {
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * File.createTempFile puts a random part between fileName and ext, requires fileName to have
     * at least three characters, and uses .tmp when ext is null.
     */
    public static File createFile(File dir, String fileName, String ext) throws IOException {
        return File.createTempFile(fileName, ext, dir);
    }

    /**
     * Builds a File without creating it on disk, named base, dash, epoch milliseconds, extension:
     * getNewCacheFile("img", "jpg") gives img-<millis>.jpg in the cache directory. extension must
     * be non-empty because its first character is read, and the same base within one millisecond
     * yields the same name.
     */
    public static File getNewCacheFile(String nameBase, String extension) {
        String path = SOSChat.getConfig().getCacheDirectory();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String ext = extension;
        if (ext.charAt(0) != '.') {
            ext = '.' + ext;
        }

        if (!nameBase.endsWith("-")) {
            nameBase += '-';
        }
        String fileName = nameBase.concat(Long.toString(Calendar.getInstance().getTime().getTime()));
        fileName += ext;
        return new File(dir, fileName);
    }

    /**
     * Same naming as getNewCacheFile but with no extension: audio becomes audio-<millis>.
     */
    public static File getNewCacheFileNameBase(String nameBase) {
        String path = SOSChat.getConfig().getCacheDirectory();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!nameBase.endsWith("-")) {
            nameBase += '-';
        }
        String fileName = nameBase.concat(Long.toString(Calendar.getInstance().getTime().getTime()));
        return new File(dir, fileName);
    }

    public static String getFileNameFromUri(Uri uri, Long timestamp) {
        return StringUtil.timestampToString(timestamp) + getExtension(uri);
    }

    /**
     * Takes the last path segment and returns everything from its last dot, dot included:
     * photo.jpg gives .jpg. A name with no dot, or with its only dot at position 0 as in .nomedia,
     * gives an empty string.
     */
    public static String getExtension(Uri uri) {
        String extension = "";
        List<String> pathElements = uri.getPathSegments();
        if (!pathElements.isEmpty()) {
            String file = pathElements.get(pathElements.size() - 1);
            int index = file.lastIndexOf(".");
            if (index > 0) {
                extension = file.substring(index);
            }
        }
        return extension;
    }

    /**
     * With no path segments the whole URI string is used. The characters ':' and '/' become '|',
     * and the text after the last '|' or backslash is kept: primary:Pictures/a.jpg becomes
     * primary|Pictures|a.jpg and then a.jpg. If the separator is the last character, the string is
     * left as it is.
     */
    public static String getFileNameFromUri(Uri uri) {
        String fileName = uri.toString();

        List<String> pathElements = uri.getPathSegments();

        if (!pathElements.isEmpty()) {
            fileName = pathElements.get(pathElements.size() - 1);
        }

        fileName = fileName.replaceAll(":", "|");
        fileName = fileName.replaceAll("/", "|");

        int s = Math.max(fileName.lastIndexOf("|"), fileName.lastIndexOf("\\"));
        if (s >= 0 && ++s < fileName.length()) {
            fileName = fileName.substring(s);
        }

        return fileName;
    }

    /**
     * For content URIs the provider's display name from the first cursor row is used; otherwise,
     * or if that name is null, the result is the text after the last '/' of the URI path.
     */
    public static String getFileName(ContentResolver cr, Uri uri) {
        String result = null;

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = cr.query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        result = cursor.getString(displayNameIndex);
                    }
                } finally {
                    cursor.close();
                }
            }

        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * Get ext
     *
     * @param fileName String
     * @return String
     */
    public static String getExtension(String fileName) {
        // Whichever comes later, the last '/' or the last '.', decides: a.tar.gz gives gz without
        // the dot, while dir.v2/file gives an empty string because the slash comes later.
        int index = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("."));
        if (index >= 0 && fileName.charAt(index) == '.' && ++index < fileName.length()) {
            return fileName.substring(index);
        }
        return "";
    }

    public static String getExtensionFromUrl(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public static String getMimeType(String filePath) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (!StringUtil.empty(extension)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            // Lookups are case-sensitive, so an extension such as JPG is retried in lower case.
            if (StringUtil.empty(type)) {
                type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            }
        }

        return type;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        // Content URIs ask the provider for the type; other schemes map the lowercased URL
        // extension. The URI must have a scheme.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    public static File saveToFile(InputStream source, File destination) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            // An existing destination returns null without writing, and so does any IOException;
            // both streams, including source, are closed in finally.
            if (!destination.createNewFile()) {
                return null;
            }

            in = new BufferedInputStream(source);
            out = new BufferedOutputStream(new FileOutputStream(destination, false));

            byte[] buffer = new byte[4096];
            int len;

            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            destination = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return destination;
    }


}
