/*
 * Holds an AccessPermission for each of copy, print, scan, fax and internet fax, and the getters
 * expose each one as its int permission value. fromLimits builds a set from ServiceLimits,
 * enabling a service when any of its limits is non-zero.
 */
package com.brarorex.device.web.fujifilm.model;

public class ServicePermissions
{
    private final AccessPermission copyPermission;
    private final AccessPermission printPermission;
    private final AccessPermission scanPermission;
    private final AccessPermission faxPermission;
    private final AccessPermission ifaxPermission;

    public ServicePermissions(final AccessPermission copyPermission, final AccessPermission printPermission,
        final AccessPermission scanPermission, final AccessPermission faxPermission,
        final AccessPermission ifaxPermission)
    {
        this.copyPermission = copyPermission;
        this.printPermission = printPermission;
        this.scanPermission = scanPermission;
        this.faxPermission = faxPermission;
        this.ifaxPermission = ifaxPermission;
    }

    /**
     * Print takes the copy permission and ifax takes the fax permission.
     */
    public ServicePermissions(final AccessPermission copy,
                              final AccessPermission scan,
                              final AccessPermission fax)
    {
        this(copy,copy,scan,fax,fax);
    }

    public static ServicePermissions fromLimits(final ServiceLimits limits, final boolean allowColorCopying)
    {
        // Print limits and the ifax limit are not consulted; through the three-argument
        // constructor, print follows copy and ifax follows fax. Example: monoCopies 10,
        // colorCopies 0, allowColorCopying false, scans 0 and faxes 1 give copy and print MONO,
        // scan NONE, and fax and ifax MONO.
        boolean enableCopy = limits.getColorCopies() != 0 || limits.getMonoCopies() != 0;
        boolean enableScan = limits.getColorScans() != 0 || limits.getMonoScans() != 0;
        boolean enableFax = limits.getFaxes() != 0;

        return new ServicePermissions(
            enableCopy ? (allowColorCopying ? AccessPermission.FULL : AccessPermission.MONO) : AccessPermission.NONE,
            enableScan ? AccessPermission.FULL : AccessPermission.NONE,
            enableFax ? AccessPermission.MONO : AccessPermission.NONE);
    }

    public int getCopy()
    {
        return copyPermission.permission;
    }

    public int getPrint()
    {
        return printPermission.permission;
    }

    public int getScan()
    {
        return scanPermission.permission;
    }

    public int getFax()
    {
        return faxPermission.permission;
    }

    public int getIfax()
    {
        return ifaxPermission.permission;
    }
}
