/* Stands in for the host application server: what jobs cost with new settings, and how much that saves. */
package com.brarorex.server.lang.ext.device.release;

public final class CostChange {

    private final double cost;
    private final double savings;

    public CostChange(double cost, double savings) {
        this.cost = cost;
        this.savings = savings;
    }

    public double getCost() {
        return cost;
    }

    public double getSavings() {
        return savings;
    }
}
