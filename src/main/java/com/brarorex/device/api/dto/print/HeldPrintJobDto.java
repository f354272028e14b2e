/*
 * Describes one held print job: its ids, document and client details, page count, user, printer, a
 * time value, and the current cost and settings. It also holds an optional original cost, original
 * settings and a nested object for editable settings. Every field is moved through a plain getter
 * and setter pair, with nothing derived or checked.
 */
package com.brarorex.device.api.dto.print;

public class HeldPrintJobDto {
  private String jobId;
  private String documentName;
  private String description;
  private String clientMachine;
  /**
   * This is a primitive, so a count that was never set reads as 0.
   */
  private int numPages;
  private String printedByUser;
  private String printerName;
  /**
   * Stored as a raw long; no unit conversion happens here.
   */
  private long time;
  /**
   * This is a primitive double, so it reads 0.0 until set, unlike originalCost, which can be null.
   */
  private double cost;
  private SettingsDto settings;
  /**
   * The nullable wrapper lets a missing original cost be told apart from a zero cost;
   * originalSettings likewise stays null until set.
   */
  private Double originalCost;
  private SettingsDto originalSettings;
  /**
   * A separate nested object that stays null until setSettingsEditable is called.
   */
  private SettingsEditableDto settingsEditable;
  
  
  
  public String getJobId() {
    return jobId;
  }
  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
  public String getDocumentName() {
    return documentName;
  }
  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  public String getClientMachine() {
    return clientMachine;
  }
  public void setClientMachine(String clientMachine) {
    this.clientMachine = clientMachine;
  }
  public int getNumPages() {
    return numPages;
  }
  public void setNumPages(int numPages) {
    this.numPages = numPages;
  }
  public String getPrintedByUser() {
    return printedByUser;
  }
  public void setPrintedByUser(String printedByUser) {
    this.printedByUser = printedByUser;
  }
  public String getPrinterName() {
    return printerName;
  }
  public void setPrinterName(String printerName) {
    this.printerName = printerName;
  }
  public long getTime() {
    return time;
  }
  public void setTime(long time) {
    this.time = time;
  }
  public double getCost() {
    return cost;
  }
  public void setCost(double cost) {
    this.cost = cost;
  }
  public SettingsDto getSettings() {
    return settings;
  }
  public void setSettings(SettingsDto settings) {
    this.settings = settings;
  }
  public Double getOriginalCost() {
    return originalCost;
  }
  public void setOriginalCost(Double originalCost) {
    this.originalCost = originalCost;
  }
  public SettingsDto getOriginalSettings() {
    return originalSettings;
  }
  public void setOriginalSettings(SettingsDto originalSettings) {
    this.originalSettings = originalSettings;
  }
  public SettingsEditableDto getSettingsEditable() {
    return settingsEditable;
  }
  public void setSettingsEditable(SettingsEditableDto settingsEditable) {
    this.settingsEditable = settingsEditable;
  }
  
  
  
  
}
