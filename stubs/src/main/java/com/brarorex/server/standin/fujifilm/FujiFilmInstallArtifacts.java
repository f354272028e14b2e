/*
 * Stands in for the build of the embedded application that is installed onto Fujifilm printers (a
 * separate project): the XCP plugin package and the custom service package, in their plainest
 * form, written where the fujifilm module looks for them
 * (<install home>/providers/hardware/fb-apeos-vii/).
 */
package com.brarorex.server.standin.fujifilm;

import com.brarorex.device.web.fujifilm.FujiFilmInstallManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FujiFilmInstallArtifacts {

    private FujiFilmInstallArtifacts() {
    }

    /** Writes the two packages under the given install home unless they are there already. */
    public static void writeTo(Path installHome) throws IOException {
        Path dir = installHome.resolve("providers/hardware/fb-apeos-vii");
        Files.createDirectories(dir);
        Path plugin = dir.resolve("auth-xcp.zip");
        if (!Files.exists(plugin)) {
            Files.write(plugin, zip(Map.of("plugin.properties",
                    "Plugin-Id=52051-" + FujiFilmInstallManager.PREVIOUS_AUTH_XCP_ID + "\n"
                            + "Plugin-Name=Device login\nPlugin-Version=1.0\n")));
        }
        Path service = dir.resolve(FujiFilmInstallManager.PREVIOUS_AUTH_CS_NAME + ".zip");
        if (!Files.exists(service)) {
            Files.write(service, zip(Map.of(
                    "csProp.xml", "<Description xmlns=\"http://www.fujifilm.com/fb/2021/04/cmfp/prop\">"
                            + "<Id>AIP_52050</Id><Version>1.0</Version></Description>",
                    "info/csinfo.xml", "<ServiceDescription xmlns=\"http://www.fujifilm.com/fb/2021/04/ssm/cmfp/serviceDescription\">"
                            + "<Description lang=\"en\">Print management</Description>"
                            + "<IconLabel lang=\"en\">Print management</IconLabel></ServiceDescription>")));
        }
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
