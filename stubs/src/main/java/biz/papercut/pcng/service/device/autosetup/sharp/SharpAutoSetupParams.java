/*
 * Stands in for the host application server: what the host needs to set a Sharp printer up
 * through its auto-setup (the three flags: the setup steps asked for, in the order callers pass
 * them).
 */
package biz.papercut.pcng.service.device.autosetup.sharp;

public record SharpAutoSetupParams(String deviceTypeDisplayName, String deviceName, String deviceHostName,
                                   String adminUsername, String adminPassword, String siteServerUuid,
                                   boolean step1, boolean step2, boolean step3) {
}
