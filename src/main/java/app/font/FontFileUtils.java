/*
 * Moves font data into files and memory: a resource or stream is copied into a fresh, uniquely
 * named file in the app cache directory, and a content URI is mapped read-only. Failures come back
 * as false or null instead of exceptions. The caller deletes the temp file when done, as
 * FontProvider does.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FontFileUtils {
    /**
     * Always closes the resource stream, even when the copy fails; a failing close is ignored and
     * leaves the result unchanged.
     */
    public static boolean writeResourceToFile(File file, Resources resources, int resId) {
        InputStream is = null;
        try {
            is = resources.openRawResource(resId);
            return writeStreamToFile(file, is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks over any old content, returning true at end of stream and false
     * on any IOException; the input stream is left open for its owner.
     */
    public static boolean writeStreamToFile(File file, InputStream is) {
        // Disk writes are allowed only for the copy; finally restores the previous thread policy
        // on every exit path.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int readLen = is.read(buffer);
                if (readLen != -1) {
                    fos.write(buffer, 0, readLen);
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                }
            }
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Returns the first of up to 100 names that createNewFile really created, so no existing file
     * is reused, or null. E.g. pid 1234 on thread 7 tries .font1234-7-0, then .font1234-7-1.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Candidate names are .font<pid>-<tid>-<n> in the cache directory.
        String prefix = new StringBuilder(".font").append(android.os.Process.myPid()).append("-")
                .append(android.os.Process.myTid()).append("-").toString();
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * The whole content is mapped before try-with-resources closes the stream and descriptor; a
     * mapping stays valid after its channel closes. Returns null when there is no descriptor or on
     * an IOException.
     */
    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor parcelFile = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (parcelFile == null) {
                return null;
            }
            try (FileInputStream is = new FileInputStream(parcelFile.getFileDescriptor())) {
                FileChannel channel = is.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
