/*
 * Reads resource directory paths from a system property and finds the directory that holds a
 * classpath resource, turning both into plain paths. Also reports whether the development profile
 * is active.
 */
package com.brarorex.device.web.config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * An application component for simplified access to classpath resource configuration from sys props.
 */
@Component
public class ResourceConfig {
    
    private static final String RESOURCES_DIR_PROPERTY = "papercut.device-web.resources";

    protected final Environment environment;

    @Autowired
    public ResourceConfig(Environment environment) {
        this.environment = environment;
    }


    private static String withoutPrefixAndSuffix(String path) {
        // Strips a leading file: and one trailing separator, e.g. file:/opt/res/ becomes /opt/res
        // where the separator is /.
        return path.replaceAll("^file:", "").replaceAll(File.separator + "$", "");
    }

    String directoryOfResource(String resourceToFind) {
        // getResource yields null when the resource is not on the classpath, so a missing resource
        // ends in a NullPointerException.
        String foundResourceFilename = getClass().getClassLoader().getResource(resourceToFind).getFile();
        // Cutting the resource path off the end leaves its root, e.g.
        // /app/classes/templates/home.html minus templates/home.html gives /app/classes.
        return withoutPrefixAndSuffix(foundResourceFilename.replaceAll(resourceToFind + "$", ""));
    }

    public List<String> resourceDirsFromSystemProperty() {
        String sysPropResourceDirs = System.getProperty(RESOURCES_DIR_PROPERTY);
        if (sysPropResourceDirs == null || sysPropResourceDirs.isEmpty()) return Collections.emptyList();

        // With : as the path separator, /a:/b/ yields [/a, /b].
        return Arrays.stream(sysPropResourceDirs.split(File.pathSeparator))
                .map(ResourceConfig::withoutPrefixAndSuffix).collect(Collectors.toList());
    }

    public boolean isDevProfile() {
        return Arrays.asList(environment.getActiveProfiles()).contains("development");
    }

}
