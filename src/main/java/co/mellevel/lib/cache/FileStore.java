/*
 * Reads and writes whole files as text, raw bytes, or Java-serialized lists, each with a plain
 * form and a form that passes the bytes through VpnUtils.aesEncrypt or VpnUtils.aesDecrypt. The
 * text and list methods first turn their input into a byte array, then hand it to one of the
 * private byte helpers, which do all the file I/O. Reads map the whole file with a FileChannel and
 * copy it into an array. The plain text methods let checked exceptions escape unchecked through
 * @SneakyThrows, while the list methods and the encrypted byte helpers catch failures and return
 * null, an empty list, or nothing.
 */
package co.mellevel.lib.cache;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class FileStore {
    /**
     * Empty text encodes to zero bytes, and writeBytes then returns before opening the file, so an
     * existing file keeps its old content.
     */
    @SneakyThrows
    public static void writeText(String filePath, String text, String charset) {
        // A null or empty charset falls back to the platform default; an unknown charset name
        // throws UnsupportedEncodingException, which @SneakyThrows lets escape unchecked.
        if (charset != null && charset.length() > 0) {
            writeBytes(filePath, text.getBytes(charset));
        } else {
            writeBytes(filePath, text.getBytes(Charset.defaultCharset().toString()));
        }
    }

    @SneakyThrows
    public static void writeTextEncrypted(String filePath, String text, String charset, String password) {
        // Same charset rule as writeText, but the bytes go to writeEncryptedBytes, which swallows
        // its own failures.
        if (!TextUtils.isEmpty(charset)) {
            writeEncryptedBytes(filePath, text.getBytes(charset), password);
        } else {
            writeEncryptedBytes(filePath, text.getBytes(Charset.defaultCharset().toString()), password);
        }
    }

    /**
     * No existence check is made first: a missing file makes FileInputStream throw
     * FileNotFoundException, which escapes unchecked.
     */
    @SneakyThrows
    public static String readText(String filePath, String charset) {
        if (charset != null && charset.length() > 0) {
            return new String(readBytes(filePath), charset);
        } else {
            return new String(readBytes(filePath), Charset.defaultCharset().toString());
        }
    }

    @SneakyThrows
    public static String readTextEncrypted(Context context, String filePath, String charset, String key, String pwd) {
        // Null here covers both a missing file and any read or aesDecrypt failure, so a caller
        // can't tell them apart.
        final byte[] byteText = readEncryptedBytes(context, filePath, key, pwd);
        if (byteText == null) {
            return null;
        }
        if (!TextUtils.isEmpty(charset)) {
            return new String(byteText, charset);
        } else {
            return new String(byteText, Charset.defaultCharset().toString());
        }
    }

    @SneakyThrows
    private static byte[] readBytes(String filePath) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(filePath));
            FileChannel fileChannel = stream.getChannel();
            // Mapping from 0 to size() covers the whole file, and the array is sized to match, so
            // buffer.get fills it exactly.
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());

            byte[] bytes = new byte[(int) fileChannel.size()];
            buffer.get(bytes);
            return bytes;
        } finally {
            // Runs on success and on exceptions; the bytes were already copied out of the mapping,
            // so closing loses nothing.
            if (stream != null) {
                stream.close();
            }
        }
    }

    @SneakyThrows
    private static void writeBytes(String filePath, byte[] bytes) {
        // Null or empty input returns before the file is opened, so an existing file is neither
        // created nor truncated.
        if (bytes == null || bytes.length == 0) {
            return;
        }

        FileOutputStream stream = null;
        try {
            // Creates any missing parent directories so FileOutputStream can open the path;
            // opening then truncates an existing file.
            new File(filePath).getParentFile().mkdirs();
            stream = new FileOutputStream(filePath);
            stream.write(bytes);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns null for a missing file and, through the catch, for any read failure or exception
     * from VpnUtils.aesDecrypt; otherwise returns whatever aesDecrypt gives for the raw file bytes
     * with context, key and pwd.
     */
    private static byte[] readEncryptedBytes(Context context, String filePath, String key, String pwd) {
        if (!new File(filePath).exists()) {
            return null;
        }

        try {
            FileInputStream stream = new FileInputStream(new File(filePath));
            FileChannel fileChannel = stream.getChannel();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());

            byte[] bytes = new byte[(int) fileChannel.size()];
            buffer.get(bytes);
            stream.close();
            return VpnUtils.aesDecrypt(context, bytes, key, pwd);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only pwd is passed to aesEncrypt, while the read side passes context, key and pwd to
     * aesDecrypt.
     */
    private static void writeEncryptedBytes(String filePath, byte[] bytes, String pwd) {
        if (bytes == null || bytes.length == 0) {
            return;
        }

        // Encryption runs before the output file is opened, and so truncated. If aesEncrypt
        // returns null, the file is left as it was.
        new File(filePath).getParentFile().mkdirs();
        try {
            byte[] encry = VpnUtils.aesEncrypt(bytes, pwd);

            if (encry != null) {
                FileOutputStream stream = new FileOutputStream(filePath);
                stream.write(encry);
                stream.close();
            }
        } catch (Exception ignore) {
            // do nothing;
        }

    }


    /**
     * The list is serialized fully in memory first, so the file is not touched unless
     * serialization succeeds; the readers cast what they read to ArrayList, so a list of another
     * type is written but reads back empty.
     */
    public static <T> void writeObjectEncrypted(String filePath, List<T> data, String pwd) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutput outStream = new ObjectOutputStream(bo);
            outStream.writeObject(data);
            // ObjectOutputStream buffers internally, so flush must come before toByteArray or the
            // tail of the stream would be missing.
            outStream.flush();
            byte[] bytes = bo.toByteArray();

            outStream.close();
            bo.close();

            writeEncryptedBytes(filePath, bytes, pwd);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same as writeObjectEncrypted but stores the serialized bytes as they are; an I/O error that
     * writeBytes lets escape is swallowed by this catch.
     */
    public static <T> void writeObject(String filePath, List<T> data) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutput outStream = new ObjectOutputStream(bo);
            outStream.writeObject(data);
            outStream.flush();
            byte[] bytes = bo.toByteArray();

            outStream.close();
            bo.close();

            writeBytes(filePath, bytes);
        } catch (Exception ignore) {
            // do nothing;
        }
    }

    /**
     * Never returns null: the list is empty for a missing file, a failed read or aesDecrypt, or
     * bytes that don't deserialize to an ArrayList.
     */
    public static <T> ArrayList<T> readObjectEncrypted(Context context, String filePath, String key, String pwd) {
        ArrayList<T> data = new ArrayList<>();
        if (!new File(filePath).exists()) {
            return data;
        }

        try {
            byte[] bytes = readEncryptedBytes(context, filePath, key, pwd);
            if (bytes == null) return data;

            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream ii = new ObjectInputStream(bi);

            // The cast is unchecked for T, so elements of another type surface only later, where
            // the caller uses them.
            data.addAll((ArrayList<T>) ii.readObject());

            ii.close();
            bi.close();
        } catch (Exception e) {
            // do nothing
        }
        return data;
    }

    public static <T> ArrayList<T> readObject(String filePath) {
        ArrayList<T> data = new ArrayList<>();
        if (!new File(filePath).exists()) {
            return data;
        }

        try {
            byte[] bytes = readBytes(filePath);
            if (bytes == null) return data;

            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream ii = new ObjectInputStream(bi);

            data.addAll((ArrayList<T>) ii.readObject());

            ii.close();
            bi.close();
        } catch (Exception e) {
            // do nothing
        }
        return data;
    }
}
