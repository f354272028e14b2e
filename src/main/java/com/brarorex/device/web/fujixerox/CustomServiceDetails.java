/*
 * Holds the settings of one custom service for a Fuji Xerox device: a mandatory name, plus
 * optional text, URLs, a summed function code, a start timing and a display mode built from the
 * csv management types. The full constructor fills every field. It derives the three resource URLs
 * from the service name, adds up the chosen function codes and builds a display mode whose single
 * view mode follows the virtual keypad flag. The minimal constructor sets only the name and leaves
 * the rest null. After construction, only the start timing can be changed.
 */
package com.brarorex.device.web.fujixerox;

import java.util.Collection;

import javax.annotation.Nullable;

import jp.co.fujixerox._2009._01.ssm.management.csv.DisplayMode;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTiming;
import jp.co.fujixerox._2009._01.ssm.management.csv.SupportedViewModes;
import jp.co.fujixerox._2009._01.ssm.management.csv.ViewModeSizeEnum;

/**
 * Object encapsulation of a Fuji Xerox custom service detail to provide a convenient interface.
 * Default values are not considered while populating, therefore all action is specified upfront.
 */
public class CustomServiceDetails {

	/**
	 * The service name fills the first placeholder and one of the three resource paths below fills
	 * the second.
	 */
	private static final String RESOURCE_URL_TEMPLATE = "http://localhost/cs/%s/%s";
	private static final String SMALL_ICON_PATH = "info/smallicon.png";
	private static final String LARGE_ICON_PATH = "info/largeicon.png";
	private static final String DESCRIPTION_PATH = "info/csinfo.xml";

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

	/**
	 * The codes are added together into functionCodeSum, so choosing both gives 16 + 256 = 272.
	 */
	public enum FunctionCode {
		PROGRESS_BAR(16),
		JAVASCRIPT_CONSOLE(256);

		private final int code;

		FunctionCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Each constant pairs a view mode size with a generation number; the full constructor copies
	 * both onto one supported mode.
	 */
	public enum ViewMode {
		NUMBER_PAD_ENABLED(ViewModeSizeEnum.SVGA, 8),
		NUMBER_PAD_DISABLED(ViewModeSizeEnum.WSVGA, 9);

		public final ViewModeSizeEnum size;
		public final int generation;

		ViewMode(ViewModeSizeEnum size, int generation) {
			this.size = size;
			this.generation = generation;
		}

		/**
		 * Keypad enabled gives SVGA with generation 8; disabled gives WSVGA with generation 9.
		 */
		public static ViewMode getViewMode(boolean numberPadEnabled) {
			return numberPadEnabled ? NUMBER_PAD_ENABLED : NUMBER_PAD_DISABLED;
		}
	}

	/**
	 * Full Constructor
	 * Accepts the fields at once and derives the resource URLs and display mode from them.
	 */
	public CustomServiceDetails(String serviceName,
								String serviceDescription,
								String servicePackagePath,
								String customServiceUrl,
								boolean statusBarEnabled,
								boolean toolBarEnabled,
								boolean virtualKeypadEnabled,
								Collection<FunctionCode> functionCodes,
								StartTiming startTiming) {

		this(serviceName);
		this.serviceDescription = serviceDescription;
		this.servicePackagePath = servicePackagePath;
		// Every element is added, so an empty collection gives 0 and a repeated code counts twice
		// (16 + 16 = 32); a null collection throws NullPointerException.
		this.functionCodeSum = functionCodes.stream().mapToInt(FunctionCode::getCode).sum();
		this.customServiceUrl = customServiceUrl;
		// Only the service name varies, so two services with the same name get the same icon and
		// description URLs.
		this.smallIconUrl = String.format(RESOURCE_URL_TEMPLATE, serviceName, SMALL_ICON_PATH);
		this.largeIconUrl = String.format(RESOURCE_URL_TEMPLATE, serviceName, LARGE_ICON_PATH);
		this.descriptionUrl = String.format(RESOURCE_URL_TEMPLATE, serviceName, DESCRIPTION_PATH);
		this.startTiming = startTiming;

		// The same virtualKeypadEnabled flag drives both the soft core keypad setting and the view
		// mode chosen below.
		this.displayMode = new DisplayMode();
		this.displayMode.setToolBar(toolBarEnabled);
		this.displayMode.setStatusBar(statusBarEnabled);
		this.displayMode.setSoftCoreKeypad(virtualKeypadEnabled);

		ViewMode viewMode = ViewMode.getViewMode(virtualKeypadEnabled);
		SupportedViewModes viewModes = new SupportedViewModes();
		SupportedViewModes.Mode mode = new SupportedViewModes.Mode();
		mode.setSize(viewMode.size);
		mode.setGeneration(viewMode.generation);
		// Exactly one mode is added, so the supported view modes always hold a single entry.
		viewModes.getModes().add(mode);
		this.displayMode.setSupportedViewModes(viewModes);
	}

	/**
	 * Minimal Constructor
	 * Only service name is mandatory.
	 */
	public CustomServiceDetails(String serviceName) {
		// Every other field stays null, including displayMode, which the status and tool bar
		// getters read.
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	@Nullable
	public String getServiceDescription() {
		return serviceDescription;
	}

	@Nullable
	public String getServicePackagePath() {
		return servicePackagePath;
	}

	/**
	 * This only works on an object built with the full constructor; with the minimal one,
	 * displayMode is null and this throws NullPointerException.
	 */
	@Nullable
	public boolean isStatusBarEnabled() {
		return this.displayMode.isStatusBar();
	}

	@Nullable
	public boolean isToolBarEnabled() {
		return this.displayMode.isToolBar();
	}

	@Nullable
	public Integer getFunctionCodeSum() {
		return functionCodeSum;
	}

	@Nullable
	public StartTiming getStartTiming() {
		return startTiming;
	}

	/**
	 * This is the only setter, so it is the one way to fill a field after the minimal constructor.
	 */
	public void setStartTiming(StartTiming startTiming) {
		this.startTiming = startTiming;
	}

	@Nullable
	public String getCustomServiceUrl() {
		return customServiceUrl;
	}

	@Nullable
	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	@Nullable
	public String getLargeIconUrl() {
		return largeIconUrl;
	}

	@Nullable
	public String getDescriptionUrl() {
		return descriptionUrl;
	}

	/**
	 * This returns the held instance itself, so changes made through it show up in
	 * isStatusBarEnabled and isToolBarEnabled.
	 */
	@Nullable
	public DisplayMode getDisplayMode() {
		return displayMode;
	}
}
