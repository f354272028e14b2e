/*
 * Holds a cost and a savings amount as primitive doubles, both reading 0.0 until set.
 */
package com.brarorex.device.api.dto.print;

public class PrintCostDto {

  private double cost;
  private double savings;

  public double getCost() {
    return cost;
  }

  public void setCost(double cost) {
    this.cost = cost;
  }

  public double getSavings() {
    return savings;
  }

  public void setSavings(double savings) {
    this.savings = savings;
  }
}
