/*
 * Rewrites device ACL and scan-setting documents of the OSA 1.1 schema in place. The ACL methods
 * walk a tree of features, sub-features and details, plus per-feature setting constraints. They
 * switch the allow and value flags either wholesale or by comparing each node's dotted,
 * lower-cased path against an exclusion set. The scan methods read a description document to check
 * paper sizes and copy it into a settable document that holds only names and values. They then set
 * single values by a slash-separated path.
 */
package com.brarorex.device.web.sharposa.osa;

import com.brarorex.device.web.sharposa.scan.settings.DeviceScanSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.ACLDETAILTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLMAINFEATURETYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLPROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLSETTINGTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLSUBFEATURETYPE;
import jp.sc.schemas.mfp.osa_1_1.ArrayOfACLDETAILTYPE;
import jp.sc.schemas.mfp.osa_1_1.ArrayOfACLPROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.COMPLEXDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsaAclUtil {

    public static final String ACL_SYS_TOKEN = "#SYS";
    /**
     * Matches the token literally and in any letter case: the quoted form escapes regex characters
     * and the inline flag turns off case sensitivity.
     */
    public static final String ACL_SYS_TOKEN_REGEX = "(?i)" + Pattern.quote(ACL_SYS_TOKEN);
    public static final String ACL_SYS_TOKEN_VALUE = "SETTINGS.SYSTEM-SETTINGS";
    private static final Logger logger = LoggerFactory.getLogger(OsaAclUtil.class);
    
    private static final String TO_STRING_SEPARATOR = " - ";
    private static final String PATH_SEPARATOR = "/";


    /**
     * Private so the class is used only through its static methods.
     */
    private OsaAclUtil() {
    }
    
    /**
     * Produces one "Turning <value>: SUB-FEATURE: <sub>, DETAILS: <detail>" entry per detail
     * across all sub-features, joined by " - ". Sub-features without details add nothing, so a
     * feature with no details gives an empty string.
     */
    static String aclFeatureTypeToString(ACLMAINFEATURETYPE featureType) {
        StringBuilder builder = new StringBuilder();
        boolean appended = false;
        for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
            subFeatureType.setAllow(true);
            if (subFeatureType.getDetails() != null) {
                for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {
                    // The flag puts the separator only between entries, never before the first
                    // one.
                    if (appended) {
                        builder.append(TO_STRING_SEPARATOR);
                    }
                    builder.append(String.format("Turning %s: SUB-FEATURE: %s, DETAILS: %s",
                            aclDetailsType.isValue(),
                            subFeatureType.getSysName(), 
                            aclDetailsType.getSysName()));
                    appended = true;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Works on the document in place, and each node is allowed unless its normalized path is in
     * the exclusions. Paths are lower-cased and dotted: for example, the exclusion "
     * Image-Send.PC-Fax-Send " becomes "image-send.pc-fax-send" and blocks only that sub-feature.
     * Excluding a top-level feature does not by itself block its sub-features or constraint
     * settings; only details follow their sub-feature's allow flag. A null document throws
     * IllegalArgumentException.
     */
    public static void enableDeviceFeaturesWithExclusions(
            @Nullable ACLDOCTYPE aclDocType, 
            String ... exclusions) {
        if (aclDocType == null) {
            throw new IllegalArgumentException("ACL doc type is null");
        }

        Set<String> exclusionSet = createNormalizedExclusionMap(exclusions);

        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            // Every later path is built from this normalized name, so exclusions match regardless
            // of case or surrounding spaces.
            final String featureName = normalizeName(featureType.getSysName());

            // Allow this top level device feature to be enabled, unless specifically excluded
            featureType.setAllow(!exclusionSet.contains(featureName));
            logger.debug("featureType {} is: {}", featureName, featureType.isAllow());
            
            // Disable all top level constraints specified as exceptions
            enableDisableConstraintSettings(featureType.getSettingConstraints(), exclusionSet, featureName);

            for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
                
                final String subFeatureSysName = concatNames(featureName, subFeatureType.getSysName());
                
                // Only set the sub-feature to allowed if it's not specified in the exclusions map    
                subFeatureType.setAllow(!exclusionSet.contains(subFeatureSysName));
                logger.debug("subFeatureType {} is: {}", subFeatureSysName, 
                        subFeatureType.isAllow());

                enableDisableFeatureDetails(subFeatureType.getDetails(), exclusionSet, 
                        subFeatureSysName, subFeatureType.isAllow());
            
            }
        }
    }

    /**
     * Sets each constraint setting to true unless its path, feature.property.setting, is excluded.
     * A null constraint list leaves nothing to change.
     */
    private static void enableDisableConstraintSettings(
            @Nullable ArrayOfACLPROPERTYTYPE constraints,
            Set<String> exclusionSet,
            String featureName) {
        if (constraints != null) {
            for (ACLPROPERTYTYPE aclPropertyType : constraints.getProperty()) {
                
                final String propertyName = concatNames(featureName, aclPropertyType.getSysName());
                
                for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                    
                    final String settingSysName = concatNames(propertyName,
                            aclSettingType.getSysName());
                    
                    // If the setting is specified as an exclusion - set it to disabled / false.
                    aclSettingType.setValue(!exclusionSet.contains(settingSysName));
                    logger.debug("aclSettingType {} is: {}", 
                            settingSysName, aclSettingType.isValue());
                }
            }
        }
    }

    /**
     * Each detail is true only when its sub-feature is allowed and its path, sub-feature path plus
     * "." plus detail, is not excluded. A blocked sub-feature therefore forces all its details to
     * false.
     */
    private static void enableDisableFeatureDetails(
            @Nullable ArrayOfACLDETAILTYPE details,
            Set<String> exclusionSet,
            String subFeatureSysName,
            boolean isAllowSubFeature) {
        if (details != null) {
            for (ACLDETAILTYPE aclDetailsType : details.getDetail()) {
                final String detailsSysName = concatNames(subFeatureSysName,
                        aclDetailsType.getSysName());
                
                aclDetailsType.setValue(isAllowSubFeature && !exclusionSet.contains(detailsSysName));
                logger.debug("aclDetailsType {} is: {}", 
                        detailsSysName, aclDetailsType.isValue());
            }
        }
    }
    
    /**
     * Only the direct properties of the first complex are checked. The first one named with the
     * paper-size key decides, by whether its allowed list contains the size. No complex, no
     * property list or no paper-size property means any size is allowed. Example: an allowed list
     * of [A4, A3] with "B5" returns false.
     */
    public static boolean isPaperSizeAllowed(XMLDOCDSCTYPE xmlDocDsc, String paperSize) {
        if (xmlDocDsc.getComplex() != null && !xmlDocDsc.getComplex().isEmpty()) {
            List<PROPERTYDSCTYPE> properties = xmlDocDsc.getComplex().getFirst().getProperty();
            if (properties != null) {
                return properties.stream()
                        .filter(property -> DeviceScanSettings.PAPER_SIZE.getKey()
                                .equals(property.getSysName()))
                        .map(property -> property.getAllowedValueList().getAllowed()
                                .contains(paperSize))
                        .findFirst().orElse(true);
            }
        }
        return true;
    }

    /**
     * Copies only the first complex, keeping names and values at every depth and dropping
     * everything else the description holds. List.getFirst throws NoSuchElementException when the
     * description has no complex.
     */
    public static XMLDOCSETTYPE convertDscToSetType(XMLDOCDSCTYPE xmlDocDsc) {
        XMLDOCSETTYPE xmlDocSet = new XMLDOCSETTYPE();
        xmlDocSet.getComplex().add(convertDscToSetType(xmlDocDsc.getComplex().getFirst()));
        return xmlDocSet;
    }

    /**
     * At every level the child properties are copied before the nested complexes, each into a new
     * list that is then added with addAll.
     */
    private static COMPLEXSETTYPE convertDscToSetType(COMPLEXDSCTYPE complexDscType) {
        COMPLEXSETTYPE complexSetType = new COMPLEXSETTYPE();
        complexSetType.setSysName(complexDscType.getSysName());

        List<PROPERTYDSCTYPE> complexDscTypeSubProperties = complexDscType.getProperty();
        if (complexDscTypeSubProperties != null) {
            List<PROPERTYSETTYPE> tempProperties = new ArrayList<>(
                    complexDscTypeSubProperties.size());
            complexDscTypeSubProperties.forEach(
                    dscTypeSubProp -> tempProperties.add(convertDscToSetType(dscTypeSubProp)));
            complexSetType.getProperty().addAll(tempProperties);
        }

        List<COMPLEXDSCTYPE> subComplexProperties = complexDscType.getComplex();
        if (subComplexProperties != null) {
            List<COMPLEXSETTYPE> tempComplexProperties = new ArrayList<>(
                    subComplexProperties.size());
            subComplexProperties.forEach(
                    subCompDscType -> tempComplexProperties.add(convertDscToSetType(subCompDscType)));
            complexSetType.getComplex().addAll(tempComplexProperties);
        }

        return complexSetType;
    }

    private static PROPERTYSETTYPE convertDscToSetType(PROPERTYDSCTYPE propertyDscType) {
        PROPERTYSETTYPE propertySetType = new PROPERTYSETTYPE();
        propertySetType.setSysName(propertyDscType.getSysName());
        propertySetType.setValue(propertyDscType.getValue());
        return propertySetType;
    }

    /**
     * The path names a chain of complexes below the first complex and ends with a property; for
     * example, "Scan/Resolution" sets the property Resolution inside the complex Scan. The names
     * are copied into a LinkedList because the recursion removes one name per level. Names match
     * exactly, case included, unlike the ACL exclusions.
     */
    public static void setPropertyValue(XMLDOCSETTYPE xmlDocSetType, String path, String value) {
        final List<String> nameList = new LinkedList<>();
        Collections.addAll(nameList, path.split(PATH_SEPARATOR));
        setPropertyValue(xmlDocSetType.getComplex().getFirst(), nameList, value);
    }

    private static void setPropertyValue(
            COMPLEXSETTYPE complexProperties,
            List<String> propertyNameList,
            String value) {
        // At each level the head name sets every property here with that name, then recurses into
        // every child complex with that name using the remaining names. When the names run out,
        // nothing more is changed.
        if (!propertyNameList.isEmpty()) {
            final String propertyName = propertyNameList.removeFirst();
            List<PROPERTYSETTYPE> properties = complexProperties.getProperty();
            if (properties != null) {
                properties.stream().filter(prop -> propertyName.equals(prop.getSysName()))
                        .forEach(prop -> setPropertyValue(prop, value));
            }
            List<COMPLEXSETTYPE> subComplexProperties = complexProperties.getComplex();
            if (subComplexProperties != null) {
                subComplexProperties.stream()
                        .filter(subComplex -> propertyName.equals(subComplex.getSysName()))
                        .forEach(subComplex -> setPropertyValue(
                                subComplex,
                                propertyNameList,
                                value));
            }
        }
    }

    private static void setPropertyValue(PROPERTYSETTYPE property, String value) {
        property.setValue(value);
    }

    /**
     * Turns off every constraint setting and every sub-feature detail of all features; the
     * top-level allow flags are not changed here.
     */
    public static void disableAllDeviceFeatures(ACLDOCTYPE aclDocType) {
        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            if (featureType.getSettingConstraints() != null) {
                for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints()
                        .getProperty()) {
                    for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                        aclSettingType.setValue(false);
                    }
                }
            }
            disableAllSubFeatures(featureType);
        }
    }

    private static void disableAllSubFeatures(ACLMAINFEATURETYPE featureType) {
        for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
            subFeatureType.setAllow(true);
            if (subFeatureType.getDetails() != null) {
                for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {
                    logger.debug("Turning off: SUB-FEATURE: {}, DETAILS: {}",
                            subFeatureType.getSysName(), aclDetailsType.getSysName());
                    aclDetailsType.setValue(false);
                }
            }
        }
    }

    private static Set<String> createNormalizedExclusionMap(String... exclusions) {
        // Null or blank exclusions are skipped and duplicates after normalization collapse. The
        // set may be empty, and then every node is allowed.
        Set<String> exclusionSet = new HashSet<>(exclusions != null ? exclusions.length : 0);
        if (exclusions != null) {
            for (String featureName : exclusions) {
                if (StringUtils.isNotBlank(featureName)) {
                    /*
                     * Ensure all map entries are normalized to simplify later lookups.
                     */
                    exclusionSet.add(normalizeName(featureName));
                }
            }
        }
        return exclusionSet;
    }
    
    /**
     * Null becomes the empty string, so a missing sysName never throws here.
     */
    private static String normalizeName(String sysName) {
        return StringUtils.trimToEmpty(sysName).toLowerCase();
    }
    
    /**
     * Only the child is normalized; the parent must already be a normalized path.
     */
    private static String concatNames(String parent, String childName) {
        return parent + "." + normalizeName(childName);
    }

    /**
     * Allows every top-level feature, then turns on constraint settings only for features named
     * exactly "PRINT" or "COMMON". Sub-features and details are not touched.
     */
    static void enablePrintFeatures(ACLDOCTYPE aclDocType) {
        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            featureType.setAllow(true);
            // The allow flag is set before this check, so skipped features are still allowed.
            if (!"PRINT".equals(featureType.getSysName())
                    && !"COMMON".equals(featureType.getSysName())) {
                continue;
            }

            if (featureType.getSettingConstraints() != null) {
                logger.debug("Turning on settings of: FEATURE:{}",
                        featureType.getSysName());
                for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints()
                        .getProperty()) {
                    for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                        aclSettingType.setValue(true);
                    }
                }
            }
        }
    }

    /**
     * Allows only the "IMAGE-SEND" feature and its "PC-FAX-SEND" and "PC-IFAX-SEND" sub-features,
     * and turns on all details of those sub-features. Everything else keeps its current flags.
     */
    static void enablePCFaxFeatures(ACLDOCTYPE aclDocType) {
        for (ACLMAINFEATURETYPE feature : aclDocType.getMfpFeature()) {
            if ("IMAGE-SEND".equals(feature.getSysName())) {
                logger.debug("Turning on: FEATURE:{}", feature.getSysName());
                feature.setAllow(true);
                for (ACLSUBFEATURETYPE subFeature : feature.getSubFeature()) {
                    if ("PC-FAX-SEND".equals(subFeature.getSysName())
                            || "PC-IFAX-SEND".equals(subFeature.getSysName())) {
                        logger.debug("  Turning on: SUB-FEATURE:{}",
                                subFeature.getSysName());
                        subFeature.setAllow(true);
                        setSubFeatureDetailValues(subFeature, true);
                    }
                }
            }
        }
    }

    /**
     * Sets every detail of the sub-feature to the given flag; a null sub-feature or a null detail
     * list is a no-op.
     */
    static void setSubFeatureDetailValues(ACLSUBFEATURETYPE subFeature, boolean enable) {
        if (subFeature != null) {
            if (subFeature.getDetails() != null) {
                subFeature.getDetails().getDetail()
                        .forEach(detail -> detail.setValue(enable));
            }
        }
    }
    
    
}
