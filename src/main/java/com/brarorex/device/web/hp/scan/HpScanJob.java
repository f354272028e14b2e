/*
 * Extends the shared scan job with a device-side status and a page offset, so that a multi-page
 * session built from a chain of single-page jobs reports a running page total. The status setter
 * keeps progress or completion statuses from replacing a cancel or failure status, so a late
 * progress update cannot revive a job that is being stopped.
 */
package com.brarorex.device.web.hp.scan;

import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.device.web.scan.ScanJob;
import com.brarorex.server.lang.scan.FileTypeEnum;

public class HpScanJob extends ScanJob<String>{
   private static final long serialVersionUID = -7617804112210721413L;

   /**
    * Volatile so a status written by one thread under the session's lock is visible to a thread
    * reading it through the public getter without that lock.
    */
   private volatile HpOxpScanJobStatus jobStatus = HpOxpScanJobStatus.NEW;

   /**
    * Zero for the first job of a session; for a chained page job it holds the previous job's
    * running total, e.g. 3 after three pages, so the fourth job reports 3 plus its own pages.
    */
   private int pagesCompletedInPreviousJobs;

   public HpScanJob(final long deviceId,
                    final String id,
                    final String username,
                    final String serverJobId,
                    final ScanInputSource inputSource,
                    final FileTypeEnum fileType) {
      super(deviceId, id, username, serverJobId, inputSource, fileType);
   }

   @Override
   public int getPagesCompleted() {
      // Includes the pages scanned by earlier jobs of the same session
      return this.pagesCompleted + this.pagesCompletedInPreviousJobs;
   }

   public void setJobStatus(final HpOxpScanJobStatus jobStatus) {
      // cancel and failure statuses are not overwritten by progress or completion statuses
      if (jobStatus == HpOxpScanJobStatus.NEW ||
          jobStatus == HpOxpScanJobStatus.IN_PROGRESS ||
          jobStatus == HpOxpScanJobStatus.JOB_COMPLETED ||
          jobStatus == HpOxpScanJobStatus.SCAN_COMPLETED) {

         if (this.jobStatus == HpOxpScanJobStatus.JOB_CANCELING ||
             this.jobStatus == HpOxpScanJobStatus.JOB_CANCELED ||
             this.jobStatus == HpOxpScanJobStatus.JOB_FAILED) {
            return;
         }
      }

      // Cancel and failure statuses are never blocked, so JOB_CANCELING can still move on to
      // JOB_CANCELED or JOB_FAILED.
      this.jobStatus = jobStatus;
   }

   public HpOxpScanJobStatus getJobStatus() {
      return this.jobStatus;
   }

   void setPagesCompletedInPreviousJobs(final int pagesCompletedInPreviousJobs) {
      this.pagesCompletedInPreviousJobs = pagesCompletedInPreviousJobs;
   }
}
