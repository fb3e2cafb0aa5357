// Stand-in of the host platform's downloadable temporary-file cache, written for this project.
package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * Temporary files addressed by the cache's config key and the file's id.
 */
public interface TempFileCacheDownloadable {
    /** The file's content, or null when it has expired. */
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}
