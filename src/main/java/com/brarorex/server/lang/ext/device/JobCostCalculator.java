/*
 * Contract for pricing a held print job from its lockNameCRC, user name, printer name and print
 * settings, returning a Cost.
 */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.lang.ext.device.release.Cost;
import com.brarorex.server.lang.ext.device.release.PrintSettings;

public interface JobCostCalculator
{
    Cost calculateHeldJobCost(long lockNameCRC, String userName, String printerName, PrintSettings printSettings);
}
