// Stand-in of the host platform's URL service, written for this project: the web address of this machine comes from
// the property "kd.url.domain".
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    /** The download address of an attachment stored under the path. */
    public static String getAttachmentFullUrl(String path) {
        return System.getProperty("kd.url.domain", "http://localhost:8080/ierp") + "/attachment/download.do?path=" + path;
    }
}
