/*
 * Immutable per-service usage limits for copying, scanning, faxing, internet faxing and printing,
 * with separate colour and mono values where a service has both. Values are stored exactly as
 * given. equals and hashCode both use all eight fields, so two instances holding the same limits
 * compare equal and hash alike.
 */
package com.brarorex.device.web.fujifilm.model;

public class ServiceLimits
{
    /**
     * Marker values that callers can pass as limits; this class stores them like any other number.
     * ServicePermissions.fromLimits only tests for non-zero, so both markers enable a service
     * there.
     */
    public static final int UNLIMITED = -1;
    public static final int NONUSABLE = Integer.MIN_VALUE;

    private final int colorCopies;
    private final int monoCopies;

    private final int colorScans;
    private final int monoScans;

    private final int faxes;
    private final int ifaxes;

    private final int colorPrints;
    private final int monoPrints;

    public ServiceLimits(final int colorCopies, final int monoCopies,
                         final int colorScans, final int monoScans,
                         final int faxes, final int ifaxes,
                         final int colorPrints, final int monoPrints)
    {
        this.colorCopies = colorCopies;
        this.monoCopies = monoCopies;
        this.colorScans = colorScans;
        this.monoScans = monoScans;
        this.faxes = faxes;
        this.ifaxes = ifaxes;
        this.colorPrints = colorPrints;
        this.monoPrints = monoPrints;
    }

    /**
     * One scan value fills both colour and mono scans, and one fax value fills both fax and ifax.
     * For example, (5, 10, 3, 2, 0, 20) gives colorScans = monoScans = 3 and faxes = ifaxes = 2.
     */
    public ServiceLimits(final int colorCopies, final int monoCopies,
                         final int scans,
                         final int faxes,
                         final int colorPrints, final int monoPrints)
    {
        this(colorCopies,monoCopies,
                scans,scans,
                faxes,faxes,
                colorPrints,monoPrints);
    }

    public int getColorCopies()
    {
        return colorCopies;
    }

    public int getMonoCopies()
    {
        return monoCopies;
    }

    public int getColorScans()
    {
        return colorScans;
    }

    public int getMonoScans()
    {
        return monoScans;
    }

    public int getFaxes()
    {
        return faxes;
    }

    public int getIfaxes()
    {
        return ifaxes;
    }

    public int getColorPrints()
    {
        return colorPrints;
    }

    public int getMonoPrints()
    {
        return monoPrints;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        { return true; }
        if (o == null || getClass() != o.getClass())
        { return false; }

        ServiceLimits that = (ServiceLimits) o;

        return colorCopies == that.colorCopies && monoCopies == that.monoCopies
            && colorScans == that.colorScans && monoScans == that.monoScans
            && faxes == that.faxes && ifaxes == that.ifaxes
            && colorPrints == that.colorPrints && monoPrints == that.monoPrints;
    }

    @Override
    public int hashCode()
    {
        // A 31-multiplier hash over the same fields that equals compares, taken in declaration
        // order; int overflow simply wraps.
        int result = colorCopies;
        result = 31 * result + monoCopies;
        result = 31 * result + colorScans;
        result = 31 * result + monoScans;
        result = 31 * result + faxes;
        result = 31 * result + ifaxes;
        result = 31 * result + colorPrints;
        result = 31 * result + monoPrints;

        return result;
    }
}
