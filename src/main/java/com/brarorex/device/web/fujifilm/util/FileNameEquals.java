/*
 * Guava predicate that matches a path whose final name segment equals the given file name,
 * ignoring case.
 */
package com.brarorex.device.web.fujifilm.util;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class FileNameEquals implements Predicate<String> {

    final String fileName;

    public FileNameEquals(final String fileName) {
        this.fileName = fileName;
    }

    /*
     * (non-Javadoc)
     * @see com.google.common.base.Predicate#apply(java.lang.Object)
     */
    @Override
    public boolean apply(@Nullable final String path) {
        // For example, "dir/Plugin.ZIP" matches "plugin.zip". A null path yields a null name,
        // which matches only a null fileName.
        return StringUtils.equalsIgnoreCase(FilenameUtils.getName(path), fileName);
    }
}
