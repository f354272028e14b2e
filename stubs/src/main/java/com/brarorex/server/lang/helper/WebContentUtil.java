/*
 * Stands in for the host application server: the administrator's custom web content (logos,
 * icons) in the custom web folder, which the host serves under /custom/.
 */
package com.brarorex.server.lang.helper;

import biz.papercut.pcng.web.util.CustomContent;

import java.io.File;

public class WebContentUtil {

    private static final String CUSTOM_WEB_PATH = "/custom/";

    public boolean fileExistsInWebDir(String path) {
        return CustomContent.fileExistsInWebDir(path);
    }

    /** The URL path of a custom file. */
    public String getRelativeWebPath(String path) {
        return CUSTOM_WEB_PATH + path.replace(File.separatorChar, '/').replaceFirst("^/+", "");
    }

    /** The file path of a custom file. */
    public String getCustomResourcePath(String path) {
        return new File(CustomContent.getCustomWebDir(), path).getPath();
    }
}
