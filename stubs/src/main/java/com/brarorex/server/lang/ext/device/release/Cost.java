/* Stands in for the host application server: the cost of a held print job. */
package com.brarorex.server.lang.ext.device.release;

import java.io.Serializable;

public final class Cost implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Cost ZERO = new Cost(0);

    private final double jobCost;

    public Cost(double jobCost) {
        this.jobCost = jobCost;
    }

    public static Cost zero() {
        return ZERO;
    }

    public double getJobCost() {
        return jobCost;
    }
}
