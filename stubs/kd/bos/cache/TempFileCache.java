// Stand-in of the host platform's temporary-file cache, written for this project: files under java.io.tmpdir, addressed by file URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class TempFileCache implements TempFileCacheDownloadable {

    /**
     * Writes the stream to a new file named fileName (in its own folder, so equal names do not
     * clash) and returns the file's URL. The timeout (seconds) is not enforced: the file stays
     * until the JVM exits.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile", UUID.randomUUID().toString());
            Files.createDirectories(dir);
            Path file = dir.resolve(Paths.get(fileName).getFileName().toString());
            Files.copy(in, file);
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads back a file saved by saveAsUrl. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(URI.create(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file saveAsUrl stored under the id (its folder name), or null when there is none. */
    @Override
    public Content get(String configKey, String id) {
        java.io.File[] files = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile", id).toFile().listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        return () -> getInputStream(files[0].toURI().toString());
    }
}
