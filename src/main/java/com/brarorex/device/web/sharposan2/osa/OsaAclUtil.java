/*
 * Edits OSA ACL and scan-settings documents in place and keeps no state of its own. The ACL
 * methods walk each main feature, its setting constraints and its sub-features' details, setting
 * allow or value flags. The exclusion variant builds dot-joined lowercase paths such as
 * 'print.direct-print' and looks each one up in a normalized exclusion set. The scan helpers first
 * copy a description document into a settings document with convertDscToSetType, then set values
 * in that copy by a '/'-separated path with setPropertyValue.
 */
package com.brarorex.device.web.sharposan2.osa;

import com.brarorex.device.web.sharposan2.scan.settings.DeviceScanSettings;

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

/**
 * Utility class to help manipulate an Sharp OSA ACL document.
 */
public class OsaAclUtil
{
    /**
     * String used to indicate there is a reference to an admin setting.
     */
    public static final String ACL_SYS_TOKEN = "#SYS";

    /**
     * Case-insensitive regex for {@link #ACL_SYS_TOKEN}.
     */
    public static final String ACL_SYS_TOKEN_REGEX = "(?i)" + Pattern.quote(ACL_SYS_TOKEN);

    /** This setting is the beginning of the path for all device system settings */
    public static final String ACL_SYS_TOKEN_VALUE = "SETTINGS.SYSTEM-SETTINGS";

    private static final Logger logger = LoggerFactory.getLogger(OsaAclUtil.class);
    private static final String TO_STRING_SEPARATOR = " - ";

    /**
     * Each segment of a setPropertyValue path is matched against the sys-names at one level of the
     * settings tree.
     */
    private static final String PATH_SEPARATOR = "/";

    private OsaAclUtil()
    {
        // Static class
    }

    /**
     * Describe the detail values of each sub-feature of the given feature. Also sets each sub-feature to allowed.
     */
    static String aclFeatureTypeToString(final ACLMAINFEATURETYPE featureType)
    {
        final StringBuilder builder = new StringBuilder();

        // Tracks whether anything has been written, so the separator goes only between entries and
        // never before the first one.
        boolean appended = false;
        for (final ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature())
        {
            // Sub-features are marked allowed even when they have no details, so building this
            // text also changes the document.
            subFeatureType.setAllow(true);

            if (subFeatureType.getDetails() != null)
            {
                for (final ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail())
                {
                    if (appended)
                    {
                        builder.append(TO_STRING_SEPARATOR);
                    }

                    // Reports each detail's current value; this method never changes detail
                    // values.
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
     * Switch on all the features in the Sharp OSA authorization document (ACL) - except those in the specified exclusion list.
     */
    public static void enableDeviceFeaturesWithExclusions(@Nullable final ACLDOCTYPE aclDocType, final String... exclusions)
    {
        // A null document fails fast here with an explicit message.
        if (aclDocType == null)
        {
            throw new IllegalArgumentException("ACL doc type is null");
        }

        // Built once, so each feature, setting and detail check becomes a hash lookup on its
        // normalized path.
        final Set<String> exclusionSet = createNormalizedExclusionMap(exclusions);

        for (final ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature())
        {
            // Normalized so that exclusions match regardless of case or surrounding spaces; for
            // example, ' Print ' and 'PRINT' both become 'print'.
            final String featureName = normalizeName(featureType.getSysName());

            // Only an exact path match excludes anything: excluding 'print' turns off this flag,
            // but the feature's sub-features and settings are judged separately on their own
            // longer paths.
            featureType.setAllow(!exclusionSet.contains(featureName));
            logger.debug("featureType {} is: {}", featureName, featureType.isAllow());

            // Constraint settings are checked against paths of the form
            // 'feature.property.setting'.
            enableDisableConstraintSettings(featureType.getSettingConstraints(), exclusionSet, featureName);

            for (final ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature())
            {
                final String subFeatureSysName = concatNames(featureName, subFeatureType.getSysName());
                subFeatureType.setAllow(!exclusionSet.contains(subFeatureSysName));
                logger.debug("subFeatureType {} is: {}", subFeatureSysName, subFeatureType.isAllow());

                // The sub-feature's flag is passed down, so excluding a sub-feature also turns off
                // all of its details, which is not the case at the feature level.
                enableDisableFeatureDetails(subFeatureType.getDetails(), exclusionSet, subFeatureSysName, subFeatureType.isAllow());
            }
        }
    }

    private static void enableDisableConstraintSettings(@Nullable final ArrayOfACLPROPERTYTYPE constraints,
            final Set<String> exclusionSet,
            final String featureName)
    {
        if (constraints != null)
        {
            for (final ACLPROPERTYTYPE aclPropertyType : constraints.getProperty())
            {
                final String propertyName = concatNames(featureName, aclPropertyType.getSysName());
                for (final ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting())
                {
                    final String settingSysName = concatNames(propertyName, aclSettingType.getSysName());
                    // A setting's value ignores whether its feature was allowed.
                    aclSettingType.setValue(!exclusionSet.contains(settingSysName));
                    logger.debug("aclSettingType {} is: {}", settingSysName, aclSettingType.isValue());
                }
            }
        }
    }

    private static void enableDisableFeatureDetails(@Nullable final ArrayOfACLDETAILTYPE details,
            final Set<String> exclusionSet,
            final String subFeatureSysName,
            final boolean isAllowSubFeature)
    {
        if (details != null)
        {
            for (final ACLDETAILTYPE aclDetailsType : details.getDetail())
            {
                final String detailsSysName = concatNames(subFeatureSysName, aclDetailsType.getSysName());
                // Example: with 'a.b' excluded, every detail under it is false; with only 'a.b.c'
                // excluded, just detail c is false.
                aclDetailsType.setValue(isAllowSubFeature && !exclusionSet.contains(detailsSysName));
                logger.debug("aclDetailsType {} is: {}", detailsSysName, aclDetailsType.isValue());
            }
        }
    }

    /**
     * Extract the configuration from the specified scan-settings document to determine if the specified paper size i supported for scanning.
     *
     * @param xmlDocDsc The service configuration document from for scanning.
     * @param paperSize The paper size
     * @return Whether the device SW supports the specified paper size for scanning.
     */
    public static boolean isPaperSizeAllowed(final XMLDOCDSCTYPE xmlDocDsc, final String paperSize)
    {
        // Only the first complex element is examined; a missing or empty list means nothing
        // restricts the paper size.
        if (xmlDocDsc.getComplex() != null && !xmlDocDsc.getComplex().isEmpty())
        {
            final List<PROPERTYDSCTYPE> properties = xmlDocDsc.getComplex().getFirst().getProperty();
            // The first property whose sys-name equals the paper-size key decides the result,
            // using an exact, case-sensitive contains on its allowed values.
            if (properties != null)
            {
                /*
                 * Note that if the paper size property doesn't exist we assume that the paper size is supported.
                 */
                return properties.stream()
                        .filter(property -> DeviceScanSettings.PAPER_SIZE.getKey().equals(property.getSysName()))
                        .map(property -> property.getAllowedValueList().getAllowed().contains(paperSize))
                        .findFirst()
                        .orElse(true);
            }
        }

        // With no complex element or no property list, the size is treated as supported.
        return true;
    }

    /**
     * Converts a settings description document into a settings document, used to programatically create scan settings.
     */
    public static XMLDOCSETTYPE convertDscToSetType(final XMLDOCDSCTYPE xmlDocDsc)
    {
        final XMLDOCSETTYPE xmlDocSet = new XMLDOCSETTYPE();
        // Only the first top-level complex element is converted and any others are dropped; an
        // empty list makes getFirst throw.
        xmlDocSet.getComplex().add(convertDscToSetType(xmlDocDsc.getComplex().getFirst()));

        return xmlDocSet;
    }

    /*
     * Helper method for converting a complex description type to a complex setting type, recursively.
     */
    private static COMPLEXSETTYPE convertDscToSetType(final COMPLEXDSCTYPE complexDscType)
    {
        // This mirrors the description tree, converting nested complex elements recursively and
        // keeping their order.
        final COMPLEXSETTYPE complexSetType = new COMPLEXSETTYPE();
        complexSetType.setSysName(complexDscType.getSysName());

        final List<PROPERTYDSCTYPE> complexDscTypeSubProperties = complexDscType.getProperty();
        if (complexDscTypeSubProperties != null)
        {
            final List<PROPERTYSETTYPE> tempProperties = new ArrayList<>(complexDscTypeSubProperties.size());

            complexDscTypeSubProperties.forEach(dscTypeSubProp -> tempProperties.add(convertDscToSetType(dscTypeSubProp)));
            complexSetType.getProperty().addAll(tempProperties);
        }

        final List<COMPLEXDSCTYPE> subComplexProperties = complexDscType.getComplex();
        if (subComplexProperties != null)
        {
            final List<COMPLEXSETTYPE> tempComplexProperties = new ArrayList<>(subComplexProperties.size());

            subComplexProperties.forEach(subCompDscType -> tempComplexProperties.add(convertDscToSetType(subCompDscType)));
            complexSetType.getComplex().addAll(tempComplexProperties);
        }

        return complexSetType;
    }

    /*
     * Helper method for converting a property description type to a property setting type.
     */
    private static PROPERTYSETTYPE convertDscToSetType(final PROPERTYDSCTYPE propertyDscType)
    {
        final PROPERTYSETTYPE propertySetType = new PROPERTYSETTYPE();
        propertySetType.setSysName(propertyDscType.getSysName());
        // Only the sys-name and current value are copied, so the settings document starts with the
        // description's values and has no allowed-value lists.
        propertySetType.setValue(propertyDscType.getValue());

        return propertySetType;
    }

    /**
     * Set the value of the property at the given '/'-separated path, used to programatically create scan settings.
     */
    public static void setPropertyValue(final XMLDOCSETTYPE xmlDocSetType, final String path, final String value)
    {
        // A LinkedList lets each level remove its head segment; 'a/b/c' matches 'a' under the top
        // complex element, then 'b' among its children, then 'c'.
        final List<String> nameList = new LinkedList<>();
        Collections.addAll(nameList, path.split(PATH_SEPARATOR));

        // The walk starts inside the first top-level complex element, so the first path segment
        // names one of its children, not the element itself.
        setPropertyValue(xmlDocSetType.getComplex().getFirst(), nameList, value);
    }

    /*
     * Set the value for the properties matching the given list of property sys-names, descending into matching
     * complex properties.
     */
    private static void setPropertyValue(final COMPLEXSETTYPE complexProperties,
            final List<String> propertyNameList,
            final String value)
    {
        // An exhausted path ends the walk without changing anything.
        if (!propertyNameList.isEmpty())
        {
            final String propertyName = propertyNameList.removeFirst();

            final List<PROPERTYSETTYPE> properties = complexProperties.getProperty();
            if (properties != null)
            {
                // Every property whose sys-name equals the current segment receives the value.
                properties.stream()
                        .filter(prop -> propertyName.equals(prop.getSysName()))
                        .forEach(prop -> setPropertyValue(prop, value));
            }

            final List<COMPLEXSETTYPE> subComplexProperties = complexProperties.getComplex();
            if (subComplexProperties != null)
            {
                // Matching complex elements are descended into with the remaining segments.
                subComplexProperties.stream()
                        .filter(subComplex -> propertyName.equals(subComplex.getSysName()))
                        .forEach(subComplex -> setPropertyValue(subComplex, propertyNameList, value));
            }
        }
    }

    /*
     * Set the value for the given PROPERTYSETTYPE
     */
    private static void setPropertyValue(final PROPERTYSETTYPE property, final String value)
    {
        property.setValue(value);
    }

    /**
     * Disable all of the features in the Sharp OSA authorization document (ACL).
     */
    public static void disableAllDeviceFeatures(final ACLDOCTYPE aclDocType)
    {
        // Feature allow flags are left as they are; only constraint settings and details are
        // cleared, and every sub-feature is set to allowed.
        for (final ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature())
        {
            if (featureType.getSettingConstraints() != null)
            {
                for (final ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty())
                {
                    for (final ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting())
                    {
                        aclSettingType.setValue(false);
                    }
                }
            }

            disableAllSubFeatures(featureType);
        }
    }

    /**
     * Turn off all of the details of the sub-features associated with a device feature in the Sharp OSA
     * authorization document (ACL). The sub-features themselves are set to allowed.
     */
    private static void disableAllSubFeatures(final ACLMAINFEATURETYPE featureType)
    {
        for (final ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature())
        {
            subFeatureType.setAllow(true);

            if (subFeatureType.getDetails() != null)
            {
                for (final ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail())
                {
                    logger.debug("Turning off: SUB-FEATURE: {}, DETAILS: {}",
                            subFeatureType.getSysName(), aclDetailsType.getSysName());

                    aclDetailsType.setValue(false);
                }
            }
        }
    }

    /*
     * Converts the given exclusions array to a sysname exclusion map.
     */
    private static Set<String> createNormalizedExclusionMap(final String... exclusions)
    {
        // Sized to the input; null input gives an empty set.
        final Set<String> exclusionSet = new HashSet<>(exclusions != null ? exclusions.length : 0);

        if (exclusions != null)
        {
            for (final String featureName : exclusions)
            {
                // Blank entries are skipped so they never become empty paths.
                if (StringUtils.isNotBlank(featureName))
                {
                    // Entries must be full dot paths such as 'feature.sub-feature.detail';
                    // normalization trims and lowercases the whole string but leaves any spaces
                    // around the dots.
                    exclusionSet.add(normalizeName(featureName));
                }
            }
        }

        return exclusionSet;
    }

    /*
     * Return the normalized sysname. All sysnames are converted to lower case trimmed strings.
     */
    private static String normalizeName(final String sysName)
    {
        // Null becomes empty, and toLowerCase uses the default locale.
        return StringUtils.trimToEmpty(sysName).toLowerCase();
    }

    /*
     * Helper method to build full path name to sysname for features/sub-features/details.
     * All paths are converted to use lower case.
     * @param parent Parent name. The parent should already be normalized
     * @param childName sysname for the subtype. I.e FEATURE:PRINT, SUB-FEATURE=DIRECT-PRINT
     */
    private static String concatNames(final String parent, final String childName)
    {
        // Example: concatNames("print", " Direct-Print ") gives "print.direct-print".
        return parent.concat(".").concat(normalizeName(childName));
    }

    /**
     * Allow all features in the Sharp OSA authorization document (ACL) and enable all setting constraints of the
     * PRINT and COMMON features.
     */
    static void enablePrintFeatures(final ACLDOCTYPE aclDocType)
    {
        for (final ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature())
        {
            // Every feature is allowed, including those skipped below.
            featureType.setAllow(true);

            // This is an exact, case-sensitive comparison, unlike the normalized matching of the
            // exclusion method; sub-features and details are not changed here.
            if ((!"PRINT".equals(featureType.getSysName())) && (!"COMMON".equals(featureType.getSysName())))
            {
                continue;
            }

            if (featureType.getSettingConstraints() != null)
            {
                logger.debug("Turning on settings of: FEATURE:{}", featureType.getSysName());

                for (final ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty())
                {
                    for (final ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting())
                    {
                        aclSettingType.setValue(true);
                    }
                }
            }
        }
    }

    /**
     * Enable PC FAX and PC IFAX send features in Sharp device.
     */
    static void enablePCFaxFeatures(final ACLDOCTYPE aclDocType)
    {
        for (final ACLMAINFEATURETYPE feature : aclDocType.getMfpFeature())
        {
            // Other features, and other sub-features of IMAGE-SEND, keep their current flags.
            if ("IMAGE-SEND".equals(feature.getSysName()))
            {
                logger.debug("Turning on: FEATURE:{}", feature.getSysName());
                feature.setAllow(true);
                // Enable sub features PC-FAX-SEND and PC-IFAX-SEND
                for (final ACLSUBFEATURETYPE subFeature : feature.getSubFeature())
                {
                    if ("PC-FAX-SEND".equals(subFeature.getSysName()) || "PC-IFAX-SEND".equals(subFeature.getSysName()))
                    {
                        logger.debug("  Turning on: SUB-FEATURE:{}", subFeature.getSysName());
                        subFeature.setAllow(true);
                        setSubFeatureDetailValues(subFeature, true);
                    }
                }
            }
        }
    }

    static void setSubFeatureDetailValues(final ACLSUBFEATURETYPE subFeature, final boolean enable)
    {
        // A null sub-feature or missing details makes this a no-op.
        if ((subFeature != null) && (subFeature.getDetails() != null))
        {
            subFeature.getDetails().getDetail().forEach(detail -> detail.setValue(enable));
        }
    }
}
