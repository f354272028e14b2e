/*
 * Holds, for each device product family, the lowest API firmware version that works with OSA 5.1,
 * and decides whether a device's OSA and firmware versions are compatible. Each constant's dotted
 * version is parsed once, when the enum loads, into a two-character family code and a four-digit
 * number. The compatibility check parses the device's firmware the same way, finds the constant
 * with the matching family and compares the numbers. OSA versions above 5.1 skip the firmware
 * check entirely.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.tuple.Pair;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Osa51MinProductVersion {

    SPHINX_AND_GRIFFIN("07.70.K1.a0"),
    PHOENIX("07.70.Z1.a0"),
    HERCULES_3("03.00.h3.00"),
    POLARIS_2("03.01.S2.00"),
    POLARIS_PRO_2("02.01.X2.00"),
    NANO_IT("03.00.m1.a0"),
    B_SPHINX_AND_B_GRIFFIN_AND_B_PHOENIX("03.00.z1.a0"),
    TAURUS_2("01.20.t2.00");
    
    private static final Logger logger = LoggerFactory.getLogger(Osa51MinProductVersion.class);
    
    // Toshiba eConnect is the only generation where the api firmware version starts with 'T'
    private static final String PRODUCT_VERSION_TOSHIBA = "T";
    
    private static final int PRODUCT_VERSION_MAX = 9999;
    
    
    private final String productFamilyCode;
    private final int minVersionNumber;
    private final String minVersionStr;
    
    /**
     * Example: "07.70.K1.a0" loses its dots to become "0770K1a0", which gives family code "K1" and
     * number 770. A malformed constant makes this constructor throw, and loading the whole enum
     * then fails.
     */
    Osa51MinProductVersion(String minVersion) {
        this.minVersionStr = minVersion;
        String productVersion = minVersion.replace(".", "");
        this.productFamilyCode = getProductFamilyCode(productVersion);
        this.minVersionNumber = getProductVersionNumber(productVersion);
        
        if (this.productFamilyCode == null || this.minVersionNumber < 0) {
            String errorMessage = String.format("Invalid API version string %s", minVersion);
            throw new IllegalArgumentException(errorMessage);
        }
    }
    
    /**
     * Returns the compatibility flag together with the matched minimum. The minimum is null when
     * OSA is above 5.1 or the family is unknown. productVersion is used as given, so only an
     * eight-character form without dots yields a family and a number. At OSA 5.1 an unknown family
     * counts as compatible, and below 5.1 the result is never compatible. Example: OSA 5.1 with
     * "0765K1a0" finds SPHINX_AND_GRIFFIN and fails because 765 < 770.
     */
    public static Pair<Boolean, Osa51MinProductVersion> getProductVersionCompatibility(
            String osaVersion, String productVersion) {
        
        // When the OSA version cannot be split into major and minor, any non-blank value counts as
        // compatible and the minimum is null.
        return OsaUtil.getOsaMajorAndMinorVersion(osaVersion).map((osaMajorMinor) -> {
            if (isOsaVersionLaterThan51(osaMajorMinor)) {
                return Pair.from(true, (Osa51MinProductVersion) null);
            }
            
            Osa51MinProductVersion minModel51Version = getMinProductVersion(productVersion);
            int versionNumber = getProductVersionNumber(productVersion);
            
            boolean isCompatible = isOsaVersion51(osaMajorMinor)
                    && (minModel51Version == null 
                            || versionNumber >= minModel51Version.minVersionNumber);
            return Pair.from(isCompatible, minModel51Version);
        }).orElse(
                Pair.from(StringUtils.isNotBlank(osaVersion), null));
    }
    
    private static boolean isOsaVersion51(Pair<Integer, Integer> osaMajorMinor) {
        return osaMajorMinor.get0() == 5 && osaMajorMinor.get1() == 1;
    }
    
    private static boolean isOsaVersionLaterThan51(Pair<Integer, Integer> osaMajorMinor) {
        return osaMajorMinor.get0() > 5
                || (osaMajorMinor.get0() == 5 && osaMajorMinor.get1() > 1);
    }
    
    private static Osa51MinProductVersion getMinProductVersion(String productVersion) {
        
        String productFamilyCode = getProductFamilyCode(productVersion);
        
        // Matching is exact and case-sensitive, and the first constant with the same family code
        // wins. No match logs a warning and yields null.
        return Arrays.stream(Osa51MinProductVersion.values())
                .filter((fpc) -> fpc.productFamilyCode.equals(productFamilyCode)).findFirst()
                .orElseGet(() -> {
                    logger.warn("Unexpected API firmware product version '{}'", productVersion);
                    return null;
                });
    }
    
    private static String getProductFamilyCode(String productVersion) {
        return productVersion.length() == 8
                ? productVersion.substring(4, 6)
                : null;
    }
    
    /**
     * Returns -1 for a string that is not exactly eight characters long, or whose first four
     * characters are not an integer. A leading "T" maps to 9999, so it passes every minimum.
     */
    private static int getProductVersionNumber(String productVersion) {
        int versionNumber = -1;
        if (productVersion.length() == 8) {
            try {
                if (PRODUCT_VERSION_TOSHIBA.equals(productVersion.substring(0, 1))) {
                    logger.debug("getProductVersionNumber: Toshiba eConnect firmware. Assuming compatible"
                            + " firmware.");
                    versionNumber = PRODUCT_VERSION_MAX;
                } else {
                    versionNumber = Integer.parseInt(productVersion.substring(0, 4));
                }
            } catch (NumberFormatException ex) {
                logger.warn("Invalid API firmware version '{}'", productVersion);
            }
        }
        return versionNumber;
    }
    
    @Override
    public String toString() {
        return this.minVersionStr;
    }
    
}
