// Stand-in for the platform's TempFileCache: uploaded and downloadable files kept in memory by url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    /** Keeps the stream's bytes and gives their url (files are kept until the JVM ends; the timeout is not used). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + sequence.incrementAndGet() + "/" + name;
        try {
            put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** Places a file under a url, as an upload does. */
    public void put(String url, byte[] content) {
        files.put(url, content);
    }

    /** The file's content, or null for an unknown url. */
    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
