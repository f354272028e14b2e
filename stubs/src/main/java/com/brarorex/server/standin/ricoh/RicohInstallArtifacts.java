/*
 * Stands in for the build of the embedded application that is installed onto Ricoh printers (a
 * separate project): the SDK package pc-ricoh-ssdk-<version>.zip with the service program servlet
 * packages and the application package, in their plainest form (each an app.properties that the
 * stand-in printer reads), written where the ricoh module looks for them
 * (<install home>/providers/hardware/ricoh/).
 */
package com.brarorex.server.standin.ricoh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class RicohInstallArtifacts {

    private RicohInstallArtifacts() {
    }

    /** For tries: main <install home> <version>. */
    public static void main(String[] args) throws IOException {
        System.out.println("Wrote " + writeTo(Path.of(args[0]), args[1]));
    }

    /** Writes the SDK package of the given version under the install home unless it is there already. */
    public static Path writeTo(Path installHome, String version) throws IOException {
        Path dir = installHome.resolve("providers/hardware/ricoh");
        Files.createDirectories(dir);
        Path sdk = dir.resolve("pc-ricoh-ssdk-" + version + ".zip");
        if (!Files.exists(sdk)) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("rxspServletSop-3.8.7.zip", app(RicohStandInPrinter.RXSP_PRODUCT_ID, "rxspServletSop", "3.8.7"));
            entries.put("rxspServlet-3.8.7.zip", app("33817044", "rxspServlet", "3.8.7"));
            entries.put("ricoh-mf.zip", app(RicohStandInPrinter.MF_PRODUCT_ID, "Print management", version));
            Files.write(sdk, zip(entries));
        }
        return sdk;
    }

    private static byte[] app(String productId, String name, String version) throws IOException {
        String properties = "productId=" + productId + "\nname=" + name + "\nversion=" + version + "\n";
        return zip(Map.of("app.properties", properties.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
