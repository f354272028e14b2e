/*
 * Drives one pull-print session on a device. The caller sets print limits, refreshes the job list
 * and pages through job ids. Jobs are then shown, printed or deleted by index or all at once, and
 * the session ends with disconnect.
 */
package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.ServiceException;

import java.util.List;

public interface PullPrintSession {

    String getSessionID();

    void setPrintLimitation(short maxJobSize, short maxJobCount);

    void getApplicationConfiguration();

    void updateJobList();

    int getJobCount();

    /**
     * Returns one page of job ids, with maximumJobCount as the page size.
     */
    List<Integer> getJobIDs(int maximumJobCount, int listPage);

    String getJobDisplaySummary(final int i) throws ServiceException;

    List<String> getJobDisplayDetails(final int i) throws ServiceException;

    String getJobListTitle();

    String getJobDetailsTitle();

    String getJobDetailsLink();

    List<String> printJobs(List<Integer> jobIndexes) throws ServiceException;

    List<String> printAllJobs() throws ServiceException;

    void deleteJobs(List<Integer> jobIndexes) throws ServiceException;

    void deleteAllJobs() throws ServiceException;

    void disconnect();

    String getDisplayName();
}
