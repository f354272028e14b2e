/*
 * Holds the settings that describe one custom service to a device: its name, description, package
 * path, summed function codes, resource URLs, start timing and display mode. The full constructor
 * fills every field. It builds the icon and description URLs by putting the service name into a
 * fixed localhost template, adds the function codes into one integer, and creates a DisplayMode
 * whose toolbar flag comes from the caller. For FX devices it also turns the status bar off and
 * adds one view mode. The getters return the stored values, apart from the small icon, which is
 * wrapped in a new object on each call.
 */
package com.brarorex.device.web.fujifilm;

import com.fujifilm.fb._2021._01.ssm.management.csv.SmallIconUrl;
import com.fujifilm.fb._2021._02.ssm.management.csv.DisplayMode;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming;
import com.fujifilm.fb._2021._02.ssm.management.csv.SupportedViewModes;
import com.fujifilm.fb._2021._02.ssm.management.csv.ViewModeSizeEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class CustomServiceDetails {
    private final String serviceName;
    @Nullable
    private String serviceDescription;
    @Nullable
    private String servicePackagePath;
    @Nullable
    private Integer functionCodeSum;
    @Nullable
    private String customServiceUrl;
    @Nullable
    private String smallIconUrl;
    @Nullable
    private String largeIconUrl;
    @Nullable
    private String descriptionUrl;
    @Nullable
    private StartTiming startTiming;
    @Nullable
    private DisplayMode displayMode;

    public CustomServiceDetails(final String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * The first %s is the service name and the second is one of the resource paths below; the name
     * is inserted as given, with no escaping.
     */
    private static final String RESOURCE_URL_TEMPLATE = "http://localhost/cs/%s/%s";
    private static final String SMALL_ICON_PATH = "info/smallIcon_FB01_40.png";
    private static final String LARGE_ICON_PATH = "info/smallIcon_FB01_56.png";
    private static final String DESCRIPTION_PATH = "info/csinfo.xml";
    /**
     * Used as the generation of the single view mode that the full constructor adds for FX
     * devices.
     */
    private static final int NEW_UI_DESIGN_GENERATION = 9;

    public CustomServiceDetails(final String serviceName, final String serviceDescription,
            final String servicePackagePath, final String customServiceUrl, final boolean isFXDevice,
            final boolean toolBarEnabled, final Collection<FunctionCode> functionCodes,
            final StartTiming startTiming) {
        this(serviceName);
        this.serviceDescription = serviceDescription;
        this.servicePackagePath = servicePackagePath;
        // Each code is a separate bit, so the sum works as a flag set when each code appears once;
        // for example PROGRESS_BAR plus JAVASCRIPT_CONSOLE gives 0x10 + 0x100 = 0x110 (272). An
        // empty collection gives 0, and a repeated code is added twice, so two PROGRESS_BAR
        // entries give 0x20.
        functionCodeSum = functionCodes.stream().mapToInt(FunctionCode::getCode).sum();
        this.customServiceUrl = customServiceUrl;
        this.smallIconUrl = String.format(RESOURCE_URL_TEMPLATE, serviceName, SMALL_ICON_PATH);
        this.largeIconUrl = String.format(RESOURCE_URL_TEMPLATE, serviceName, LARGE_ICON_PATH);
        this.descriptionUrl = String.format(RESOURCE_URL_TEMPLATE, serviceName, DESCRIPTION_PATH);
        this.startTiming = startTiming;
        // A DisplayMode is always created here, so the display mode getters return an object for
        // instances built this way; non-FX devices get only the toolbar flag.
        this.displayMode = new DisplayMode();
        this.displayMode.setToolBar(toolBarEnabled);

        // new UI view mode settings for FX devices:
        // "status bar" disabled
        // generation 9
        // "size" WSVGA
        if (isFXDevice) {
            this.displayMode.setStatusBar(false);
            SupportedViewModes viewModes = new SupportedViewModes();
            SupportedViewModes.Mode mode = new SupportedViewModes.Mode();
            mode.setSize(ViewModeSizeEnum.WSVGA);
            mode.setGeneration(NEW_UI_DESIGN_GENERATION);
            // The mode is appended to the list that getModes returns, which is how it ends up in
            // viewModes before viewModes is attached to the display mode.
            viewModes.getModes().add(mode);
            this.displayMode.setSupportedViewModes(viewModes);
        }
    }

    /**
     * Codes are distinct powers of two, so getFunctionCodeSum can be read as a bit mask.
     */
    public enum FunctionCode {
        PROGRESS_BAR(0x10),
        JAVASCRIPT_CONSOLE(0x100);

        private final int code;

        FunctionCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public String getServiceName() {
        return serviceName;
    }

    @Nullable
    public String getServiceDescription() {
        return this.serviceDescription;
    }

    @Nullable
    public String getServicePackagePath() {
        return this.servicePackagePath;
    }

    @Nullable
    public boolean isToolBarEnabled() {
        return displayMode.isToolBar();
    }

    @Nullable
    public Integer getFunctionCodeSum() {
        return this.functionCodeSum;
    }

    @Nullable
    public StartTiming getStartTiming() {
        return startTiming;
    }

    public void setStartTiming(final StartTiming startTiming) {
        this.startTiming = startTiming;
    }

    @Nullable
    public String getCustomServiceUrl() {
        return this.customServiceUrl;
    }

    @Nullable
    public List<SmallIconUrl> getSmallIconUrl() {
        // A new SmallIconUrl and an immutable one-element list are built on every call; the
        // element's value is null when the field was never set.
        SmallIconUrl smallIconUrl = new SmallIconUrl();
        smallIconUrl.setValue(this.smallIconUrl);
        return Collections.singletonList(smallIconUrl);
    }

    @Nullable
    public String getLargeIconUrl() {
        return this.largeIconUrl;
    }

    @Nullable
    public String getDescriptionUrl() {
        return this.descriptionUrl;
    }

    @Nullable
    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }
}
