/*
 * Stands in for the host application server: the folder of the administrator's custom web
 * content (system property "host.custom-web-dir", default "custom/web" under the working folder).
 */
package biz.papercut.pcng.web.util;

import java.io.File;

public final class CustomContent {

    private CustomContent() {
    }

    public static File getCustomWebDir() {
        return new File(System.getProperty("host.custom-web-dir", "custom/web"));
    }

    /** Whether the path (relative to the custom web folder) names a file there. */
    public static boolean fileExistsInWebDir(String path) {
        return new File(getCustomWebDir(), path).isFile();
    }
}
