/*
 * Wraps a held print job for display, formatting its time once and filling a summary template from
 * the job's fields.
 */
package com.brarorex.device.web.konica.model;

import com.brarorex.server.lang.ext.device.HeldPrintJob;

import java.text.DateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class HeldPrintJobViewModel {
  public HeldPrintJobViewModel(final HeldPrintJob job,
                               final String guiPrintSummaryFormat, final Locale locale) {
    this.job = job;
    time = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(job.getTime());
    // Replacement values line up by index with SUMMARY_FIELDS, so both arrays must keep the same
    // order; e.g. "%document% (%pages%)" becomes "report.pdf (3)". The time placeholder gets the
    // short locale time computed above.
    summary = StringUtils.replaceEach(guiPrintSummaryFormat, SUMMARY_FIELDS,
              new String[]{job.getDocumentName(), job.getPrintedByUser(),
                           String.valueOf(job.getTotalPages()), time, job.getFormattedJobCost(),
                           job.getClientMachine()});
  }

  public String getSummary() {
    return summary;
  }

  public String getTime() {
    return time;
  }

  /**
   * Unlike summary and time, which are fixed at construction, these getters read the job on every
   * call.
   */
  public String getClientMachine() {
    return job.getClientMachine();
  }

  public String getDocumentName() {
    return job.getDocumentName();
  }

  public String getFormattedCost() {
    return job.getFormattedJobCost();
  }

  public String getPrintedByUser() {
    return job.getPrintedByUser();
  }

  public String getJobEventId() {
    return job.getJobEventId();
  }

  public int getTotalPages() {
    return job.getTotalPages();
  }

  private static final String[] SUMMARY_FIELDS = new String[]{
    "%document%", "%user%", "%pages%", "%time%", "%cost%", "%client%"};
  private final HeldPrintJob job;
  private final String summary, time;
}
