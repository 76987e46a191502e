/*
 * Static helpers that turn a content or file Uri into a local file and that split file names.
 * fileFromUri gets a display name from getName, trims it to its last path segment and copies the
 * Uri's bytes into the external cache dir with fastChannelCopy, reusing an existing file of the
 * same name. getLastTimeModified, indexOfExtension and removeExtension work on paths and names and
 * accept both '/' and '\\' as separators. clearCachedFolder empties the internal cache dir, not
 * the external one used by fileFromUri.
 */
package velvovan.svgviewer.fileExplorer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

public class RxFile  {

  private static final char EXTENSION_SEPARATOR = '.';
  private static final char UNIX_SEPARATOR = '/';
  private static final char WINDOWS_SEPARATOR = '\\';

  static String FOLDER_SEPARATOR = "/";
  static String ID_COLUMN_VALUE = "_id";
  static String READ_MODE = "r";

  /**
   * Doubles a power-of-two factor while both halved dimensions divided by it stay above the
   * request, e.g. 4000x3000 with 1000x1000: halves are 2000x1500, which pass at 1, then 1000 >
   * 1000 fails at 2, so 2 is returned.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int height = options.outHeight;
    int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      int halfHeight = height / 2;
      int halfWidth = width / 2;

      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  private static boolean checkExistence(String path) {
    File f = new File(path);
    return f.exists();
  }


  public static void clearCachedFolder(Context context) {
    File[] files = context.getCacheDir()
            .listFiles();
    if (files != null) {
      for (File file : files) {
        // The boolean result is ignored; only top-level entries are removed, and a non-empty
        // subdirectory stays because File.delete removes only empty directories.
        file.delete();
      }
    }
  }

  /**
   * Returns true only when no file exists at that path yet.
   */
  private static boolean isMissing(String path) throws IOException {
    return !checkExistence(path);
  }

  private static void fastChannelCopy(ReadableByteChannel src, WritableByteChannel dest) throws IOException {
    // A 16 KiB direct buffer; compact keeps bytes that a partial write left behind, and the final
    // flip and drain loop flush what remains after end of stream.
    ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
    while (src.read(buffer) != -1) {
      buffer.flip();
      dest.write(buffer);
      buffer.compact();
    }
    buffer.flip();
    while (buffer.hasRemaining()) {
      dest.write(buffer);
    }
  }

  public static File fileFromUri(Context context, Uri uri) throws Exception {
    String fileName = getName(context, uri);
    // The display name comes from the content provider; keep only its last path segment
    if (fileName != null) {
      // Example: "docs/report.pdf" becomes "report.pdf".
      fileName = fileName.substring(indexOfLastSeparator(fileName) + 1);
    }
    String fullFilePath = context.getExternalCacheDir() + FOLDER_SEPARATOR + fileName;

    // An existing file of that name is returned as it is, with no copy and no comparison of
    // contents.
    if (!isMissing(fullFilePath)) {
      return new File(fullFilePath);
    }

    // try-with-resources closes the descriptor; a null descriptor makes the method return null.
    try (ParcelFileDescriptor inputPFD = context.getContentResolver()
              .openFileDescriptor(uri, READ_MODE)) {
      if (inputPFD != null) {
        FileInputStream fileInputStream = new FileInputStream(inputPFD.getFileDescriptor());

        try (ReadableByteChannel src = Channels.newChannel(fileInputStream);
             WritableByteChannel dest = Channels.newChannel(new FileOutputStream(fullFilePath))) {
          fastChannelCopy(src, dest);
        }

        return new File(fullFilePath);
      } else
        return null;
    } catch (Exception e) {
      // A copy that failed midway is not kept, so a later call does not take it as finished.
      new File(fullFilePath).delete();
      File filePath = new File(uri.getPath());
      File fileId = new File(uri.toString());
      FileInputStream fileInputStream = null;
      if (filePath.exists()) {
        fileInputStream = new FileInputStream(filePath);
      } else if (fileId.exists()) {
        fileInputStream = new FileInputStream(fileId);
      }

      if (fileInputStream != null) {
        try (ReadableByteChannel src = Channels.newChannel(fileInputStream);
             WritableByteChannel dest = Channels.newChannel(new FileOutputStream(fullFilePath))) {
          fastChannelCopy(src, dest);
        }

        return new File(fullFilePath);
      } else {

        // Neither path exists, so no copy is made and null is returned.
        return null;
      }
    }
  }

  public static long getLastTimeModified(Uri uri) {
    // A null Uri, a missing file or a failing check all yield the current time, so callers always
    // get a timestamp.
    if (uri == null) {
      return new Date().getTime();
    }

    File filePath = new File(uri.getPath());
    File fileId = new File(uri.toString());
    try {
      if (filePath.exists()) {
        return filePath.lastModified();
      } else if (fileId.exists()) {
        return fileId.lastModified();
      } else {
        return new Date().getTime();
      }
    } catch (Exception e) {
      return new Date().getTime();
    }
  }

  public static String getName(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    String result = null;
    // Returns the first non-null DISPLAY_NAME found while stepping through the rows; query errors
    // are ignored and fall through to the Uri text.
    try (Cursor cursor = context.getContentResolver()
              .query(uri, null, null, null, null)) {
      if (cursor != null && cursor.getCount() > 0) {
        cursor.move(0);
        while (cursor.moveToNext()) {
          int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          result = cursor.getString(columnIndex);
          if (result != null) {

            return result;
          }
          cursor.isAfterLast();
        }
      }
    } catch (Exception ignored) {
    }
    int cut = indexOfLastSeparator(uri.toString());
    return uri.toString()
            .substring(cut + 1);
  }

  public static int indexOfExtension(String filename) {
    if (filename == null) {
      return -1;
    }
    // A dot counts only if it comes after the last separator: "a/b.txt" gives 3, while
    // "dir.v2/file" gives -1 because its separator at 6 follows the dot at 3.
    int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
    int lastSeparator = indexOfLastSeparator(filename);
    return lastSeparator > extensionPos ? -1 : extensionPos;
  }

  private static int indexOfLastSeparator(String filename) {
    if (filename == null) {
      return -1;
    }
    int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
    int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
    // Either separator may appear in a name; the result is -1 when neither does.
    return Math.max(lastUnixPos, lastWindowsPos);
  }

  public static String removeExtension(String filename) {
    if (filename == null) {
      return null;
    }
    int index = indexOfExtension(filename);
    if (index == -1) {
      return filename;
    } else {
      // Example: "a/b.txt" becomes "a/b".
      return filename.substring(0, index);
    }
  }

}
