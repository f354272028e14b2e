/*
 * Holds HTTPS URL format strings for device endpoints, each with a %s placeholder for the host,
 * which is left unfilled here. Two EnumMaps, one per device layout, are filled in the static
 * initializer and exposed only through PathGetter method references. Native routes use port 443
 * under rws/sop/dsdk, and NonNative routes use port 51443 under dsdk. A key missing from a map
 * would give a null path.
 */
package com.brarorex.device.web.ricoh.installer;

import java.util.EnumMap;
import java.util.Map;

public class PathPatterns {

    private static final Map<PathKey, String> nativePaths =  new EnumMap<>(PathKey.class);
    private static final Map<PathKey, String> nonNativePaths;
    public static final PathGetter nativePathsGetter;
    public static final PathGetter nonNativePathGetter;

    private static final String NativeRoutePrefix = "https://%s:443/rws/sop/dsdk/";
    private static final String NonNativeRoutePrefix = "https://%s:51443/dsdk/";

    static {
        nativePaths.put(PathKey.LIST_APPS_PATH, NativeRoutePrefix + "type2/SasManager/ListAppsServlet");
        nativePaths.put(PathKey.INFOSERVLET_PATH, NativeRoutePrefix + "GetInfoServlet");
        nativePaths.put(PathKey.INSTALL_PATH, NativeRoutePrefix + "InstallServlet");
        nativePaths.put(PathKey.UNINSTALL_PATH, NativeRoutePrefix + "UninstallServlet");
        nativePaths.put(PathKey.REBOOT_PATH, NativeRoutePrefix + "EndServlet");
        // Does not use the prefix and names no port, so it goes to the default HTTPS port.
        nativePaths.put(PathKey.SP_PATH, "https://%s/rws/sop/1711276222/rxspservlet");
        // The getter is bound to the private map, so lookups can only happen through it.
        nativePathsGetter = nativePaths::get;


        nonNativePaths = new EnumMap<>(PathKey.class);
        nonNativePaths.put(PathKey.LIST_APPS_PATH, NonNativeRoutePrefix + "type2/SasManager/ListAppsServlet");
        nonNativePaths.put(PathKey.INFOSERVLET_PATH, NonNativeRoutePrefix + "GetInfoServlet");
        nonNativePaths.put(PathKey.INSTALL_PATH, NonNativeRoutePrefix + "InstallServlet");
        nonNativePaths.put(PathKey.UNINSTALL_PATH, NonNativeRoutePrefix + "UninstallServlet");
        nonNativePaths.put(PathKey.REBOOT_PATH, NonNativeRoutePrefix + "EndServlet");
        // Also built without the prefix, but it keeps port 51443.
        nonNativePaths.put(PathKey.SP_PATH, "https://%s:51443/rxsp");
        nonNativePathGetter = nonNativePaths::get;
    }


    /**
     * Unlike the keyed paths, these constants are the same for both layouts and are used directly
     * by callers such as ServerParams.
     */
    public static final String DEVICE_SERVER_ENDPOINT = "https://%s/rws/sop/1711276062/remoteConfig";
    public static final String DEVICE_ATOM_RWS_SOP_PATH = "https://%s/rws/sop/atom/component/system";
    public static final String DEVICE_ATOM_PATH = "https://%s:51443/atom/component/system";
    public static final String ADD_ICON_PATH = "https://%s/rws/sop/serverservice/homescreenicon";
    public static final String REACHABILITY_CHECK_PATH = "https://%s/";

    public enum PathKey {
        LIST_APPS_PATH,
        INFOSERVLET_PATH,
        INSTALL_PATH,
        UNINSTALL_PATH,
        REBOOT_PATH,
        SP_PATH
    }

    public interface PathGetter {
        String getPath(PathKey key);
    }

}
