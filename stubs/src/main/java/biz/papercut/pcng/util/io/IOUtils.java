/*
 * Stands in for the host application server: its stream and file helpers, with the members the
 * program calls.
 */
package biz.papercut.pcng.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // quietly
            }
        }
    }

    /** Copies all of in to out; closes both afterwards when close is true. */
    public static long copy(InputStream in, OutputStream out, boolean close) throws IOException {
        try {
            return in.transferTo(out);
        } finally {
            if (close) {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /** Writes the object to the file with Java serialization (replacing the file). */
    public static void serializeObjectToFile(File file, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(object);
        }
    }

    /** Reads back an object written by serializeObjectToFile. */
    public static Object deserializeObjectFromFile(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return in.readObject();
        }
    }
}
