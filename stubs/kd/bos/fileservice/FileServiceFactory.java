// Stand-in of the host platform's file service factory, written for this project: the attachment file server is a
// folder of this machine, set by the property "kd.fileserver.root" (unset: paths are taken as they are).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return path -> {
            try {
                return Files.newInputStream(Paths.get(System.getProperty("kd.fileserver.root", ""), path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
