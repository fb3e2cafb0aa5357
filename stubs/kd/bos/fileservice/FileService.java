// Stand-in of the host platform's file service, written for this project.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Reads stored files by their path on the file server.
 */
public interface FileService {
    InputStream getInputStream(String path);
}
