/* Stands in for the host application server: name and version of the running host, read from the host data file. */
package biz.papercut.pcng.util;

import com.brarorex.server.host.HostData;
import com.github.zafarkhaja.semver.Version;

public final class ApplicationInfo {

    private final HostData.AppInfo info;

    private ApplicationInfo(HostData.AppInfo info) {
        this.info = info;
    }

    public static ApplicationInfo getInstance() {
        return new ApplicationInfo(HostData.current().application);
    }

    public String getApplicationName() {
        return info.name;
    }

    public String getVersion() {
        return info.version + " (Build " + info.build + ")";
    }

    /** The version as a semantic version, with the build number as build metadata when asked for. */
    public Version getVersionObject(boolean withBuild) {
        Version version = Version.valueOf(info.version);
        return withBuild ? version.setBuildMetadata(info.build) : version;
    }

    // --- fujifilm ---
    public String getMajorVersion() {
        return String.valueOf(getVersionObject(false).getMajorVersion());
    }

    public String getMinorVersion() {
        return String.valueOf(getVersionObject(false).getMinorVersion());
    }

    public String getBuildID() {
        return info.build;
    }

    // --- konica ---
    /** Changes with each version and build, so browsers fetch static files again after an update. */
    public String getCacheSerial() {
        return info.version + "." + info.build;
    }
}
