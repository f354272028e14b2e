/* Stands in for the host application server: what one page of a job costs. */
package com.brarorex.server.lang;

public final class PerPageCostModel {

    private final double costPerPage;
    private final double volumeCostPerPage;

    public PerPageCostModel(double costPerPage, double volumeCostPerPage) {
        this.costPerPage = costPerPage;
        this.volumeCostPerPage = volumeCostPerPage;
    }

    public double getCostPerPage() {
        return costPerPage;
    }

    public double getVolumeCostPerPage() {
        return volumeCostPerPage;
    }

    // --- sharp ---
    /** The pages charged at the standard cost before the volume cost applies: the host's model has one rate for any number. */
    public int getVolumePageLimit() {
        return Integer.MAX_VALUE;
    }
}
