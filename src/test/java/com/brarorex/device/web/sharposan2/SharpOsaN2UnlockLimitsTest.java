/*
 * Logs a user in by card, unlocks the device and checks the copy and scan limits the printer
 * received. Each limit must equal the user's balance divided by that function's cost per page,
 * rounded toward zero.
 */
package com.brarorex.device.web.sharposan2;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Unlocking the printer pushes copy and scan limits that follow the user's balance. */
class SharpOsaN2UnlockLimitsTest extends SharpOsaN2TestBase {

    @Test
    void unlockPushesLimits() throws Exception {
        // The balance below is read for "fiona", so this card number must belong to that user.
        var client = login("cardnumber=66666666");
        assertEquals(200, unlock(client).statusCode());

        double balance = hostData().findUser("fiona").balance;
        var costs = hostData().costModel;
        // The cast to long drops the fraction. For example, a balance of 10.0 at 0.15 per colour
        // page gives 66.67, so the limit is 66.
        assertEquals(BigInteger.valueOf((long) (balance / costs.colorPerPage)), printer().getEnabledLimit("COPY", "FULL-COLOR").orElseThrow());
        assertEquals(BigInteger.valueOf((long) (balance / costs.grayscalePerPage)), printer().getEnabledLimit("COPY", "MONOCHROME").orElseThrow());
        assertEquals(BigInteger.valueOf((long) (balance / costs.scanPerPage)), printer().getEnabledLimit("SCANNER", "MONOCHROME").orElseThrow());
        logout(client);
    }
}
