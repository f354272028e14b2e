/*
 * Runs one user's scan session on a device by listening on the event bus for events about its
 * current job and turning them into status changes on that job or calls to the scan client. start
 * creates the first job and only then registers the session. The completion, cancel and abort
 * handlers unregister it through end. A multi-page scan swaps in a fresh job for each page,
 * carries the page total forward and announces the swap with a change event. A logout on the
 * device either completes a job that has finished scanning, or marks the session so that the next
 * prompt completes it.
 */
package com.brarorex.device.web.hp.scan;

import com.google.common.eventbus.Subscribe;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.auth.HpAuthInfo;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobChangeEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobNextPageRequestedEvent;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.device.web.scan.ScanJobPromptEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.server.lang.EventBus;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpScanSession implements DeviceScanSession<HpScanJob> {
   private final static Logger logger = LoggerFactory.getLogger(HpScanSession.class);

   private final EventBus eventBus;
   private final String username;
   private final long deviceId;
   private final String serverJobId;
   private final UUID uuid;
   private final HpScanClient scanClient;
   private final String destinationUri;
   private final String callbackUri;
   private final String uiContextId;
   private final ScanSettings scanSettings;
   private final HpAuthenticationState authState;
   /**
    * Current job: null until start and replaced on each next-page request, so events for an
    * earlier job stop matching once it is swapped out.
    */
   private HpScanJob scanJob;
   /**
    * Set when the session's user logs out. readyToPrompt then posts completion instead of leaving
    * the job at the prompt.
    */
   private boolean userLoggedOut;

   public HpScanSession(final HpScanClient scanClient,
                        final EventBus eventBus,
                        final String username,
                        final long deviceId,
                        final String serverJobId,
                        final String destinationUri,
                        final String callbackUri,
                        final String uiContextId,
                        final ScanSettings scanSettings,
                        final HpAuthenticationState authState) {

      this.scanClient = scanClient;
      this.eventBus = eventBus;
      this.username = username;
      this.deviceId = deviceId;
      this.serverJobId = serverJobId;
      this.destinationUri = destinationUri;
      this.callbackUri = callbackUri;
      // Random id used only in log lines to tell sessions apart.
      this.uuid = UUID.randomUUID();
      this.uiContextId = uiContextId;
      this.scanSettings = scanSettings;
      this.authState = authState;
      this.userLoggedOut = false;

      logger.debug("HpScanSession created on device {} for user {}, UUID is {}", deviceId, username, this.uuid);
   }

   @Override
   public HpScanJob start(final ScanSettings scanSettings) throws ScanJobStartFailedException {
      // The first job uses the settings passed here, while later page jobs in nextPage reuse the
      // settings given to the constructor.
      this.scanJob = this.scanClient.createScanJob(scanSettings,
                                                   this.deviceId,
                                                   this.username,
                                                   this.serverJobId,
                                                   this.destinationUri,
                                                   this.callbackUri,
                                                   this.uiContextId);

      // Registration happens only after createScanJob returns, so a start that throws leaves no
      // subscriber on the bus.
      this.eventBus.register(this);

      return this.scanJob;
   }

   public void end() {
      logger.info("Ending device scan session on device {}", this.deviceId);

      this.eventBus.unregister(this);
   }

   @Subscribe
   public void completed(final ScanJobCompletedEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }

      synchronized (this) {
         this.scanJob.setJobStatus(HpOxpScanJobStatus.JOB_COMPLETED);
      }
      // After this the session gets no further events, so nothing can change the completed status.
      end();
   }

   @Subscribe
   public void updateProgress(final ScanJobProgressEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }

      synchronized (this) {
         this.scanJob.setJobStatus(HpOxpScanJobStatus.IN_PROGRESS);
      }
   }

   @SuppressWarnings("unchecked")
   @Subscribe
   public void readyToPrompt(final ScanJobPromptEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }

      synchronized (this) {
         if (this.userLoggedOut) {
            logger.debug("User {} has already logged out, completing the job {}", event.getJob().getUsername(), event.getJob());
            // Once the user has logged out, reaching the prompt completes the job instead of
            // waiting for a next-page request.
            this.eventBus.post(new ScanJobCompletedEvent(this.scanJob));
         }

         // SCAN_COMPLETED marks the job as waiting at the prompt. userLoggedOut checks for it to
         // decide whether a logout completes the job.
         this.scanJob.setJobStatus(HpOxpScanJobStatus.SCAN_COMPLETED);
      }
   }

   /**
    * Scanning multiple pages is equivalent to starting and completing multiple single page jobs
    */
   @SuppressWarnings("unchecked")
   @Subscribe
   public void nextPage(final ScanJobNextPageRequestedEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }

      synchronized (this) {
         try {
            // before we reassign this.scanJob, keep a reference to it
            final HpScanJob oldScanJob = this.scanJob;

            this.scanJob = this.scanClient.createScanJob(this.scanSettings,
                                                         this.deviceId,
                                                         this.username,
                                                         this.serverJobId,
                                                         this.destinationUri,
                                                         this.callbackUri,
                                                         this.uiContextId);

            // Example: if the old job reports 2 pages (its own plus earlier ones), the new job
            // starts from 2 and reports 3 after scanning one page.
            this.scanJob.setPagesCompletedInPreviousJobs(oldScanJob.getPagesCompleted());

            // Posted after this.scanJob points to the new job, so later events about the new job
            // pass match while events for the old job are dropped.
            this.eventBus.post(new ScanJobChangeEvent(oldScanJob, this.scanJob));
            this.scanJob.setJobStatus(HpOxpScanJobStatus.IN_PROGRESS);
         } catch (final Exception ex) {
            // If createScanJob itself failed, this.scanJob is still the old job, so the abort
            // targets it and the aborted handler ends the session. Otherwise the exception is
            // handed back through the event.
            if (event.isAbortOnExceptions()) {
               this.eventBus.post(new ScanJobAbortedEvent(this.scanJob, ex));
            } else {
               event.setException(ex);
            }
         }
      }
   }

   @Subscribe
   public void cancelScanJob(final HpScanJobRequestToCancelEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }
      synchronized (this) {
         logger.debug("Requesting the device to cancel the scan job {} on session {}", event.getJob(), this.uuid);

         // Set before asking the device, so even if the cancel call fails the job stays in
         // JOB_CANCELING, which progress and completion updates cannot overwrite.
         this.scanJob.setJobStatus(HpOxpScanJobStatus.JOB_CANCELING);

         try {
            this.scanClient.cancelScanJob(this.uiContextId, this.scanJob.getId());
         } catch (OXPdFaultException e) {
            // A failed cancel is only logged. The session stays registered, so a later canceled or
            // aborted event can still end it.
            logger.debug("Failed to cancel the scan job  {} on session {}:{}", event.getJob(), this.uuid, e.getMessage());
         }
      }
   }

   @Subscribe
   public void canceled(final ScanJobCanceledEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }
      // end this session
      synchronized (this) {
         logger.debug("Scan cancelled for {} on session {}", event.getJob(), this.uuid);
         this.scanJob.setJobStatus(HpOxpScanJobStatus.JOB_CANCELED);
         end();
      }
   }

   @Subscribe
   public void aborted(final ScanJobAbortedEvent<HpScanJob> event) {
      if (match(event) == false) {
         return;
      }
      // end this session
      synchronized (this) {
         logger.debug("Scan aborted for {} on session {}", event.getJob(), this.uuid);
         // JOB_FAILED cannot later be overwritten by progress or completion statuses.
         this.scanJob.setJobStatus(HpOxpScanJobStatus.JOB_FAILED);
         end();
      }
   }

   @Subscribe
   public void userLoggedOut(final LogoutCompletedEvent event) {
      // Logout events are filtered by device id only; match is not used because this is not a job
      // event.
      if (event.getDeviceId() != this.deviceId) {
         return;
      }
      synchronized (this) {
         // If the device's auth state still names this session's user, the logout is not treated
         // as theirs and is ignored.
         if (isUserLoggedIn()) {
            return;
         }

         this.userLoggedOut = true;

         // Only a job waiting at the prompt is completed here. A job still scanning keeps running,
         // and readyToPrompt completes it once it reaches the prompt, because the flag is now set.
         if (this.scanJob.getJobStatus() == HpOxpScanJobStatus.SCAN_COMPLETED) {
            logger.debug("User '{}' logged out after scan prompt page requested. Completing scan job '{}'",
                         this.username,
                         this.scanJob.getId());

            this.eventBus.post(new ScanJobCompletedEvent<>(this.scanJob));
         } else {
            logger.debug("User '{}' logged out while scan job {} is in progress", this.username, this.scanJob.getId());
         }
      }
   }

   private boolean match(final ScanJobEvent<HpScanJob> event) {
      // The cheap checks run first, outside the lock. A session that has not started has no job
      // and matches nothing.
      if ((this.deviceId != event.getDeviceId()) || (this.scanJob == null)) {
         return false;
      }

      synchronized (this) {
         // All three of server job id, device job id and device id must agree, so events for a
         // replaced page job are ignored.
         return (this.scanJob.getServerJobId().equals(event.getJob().getServerJobId())) &&
                (this.scanJob.getId().equals(event.getJob().getId())) &&
                (this.scanJob.getDeviceId() == event.getJob().getDeviceId());
      }
   }

   private boolean isUserLoggedIn() {
      final Optional<HpAuthInfo> authInfo = this.authState.getAuthInfoPerDevice(this.deviceId);

      // Requires an auth entry for this device whose username equals the session's user; no entry
      // counts as logged out.
      return authInfo.isPresent() && authInfo.get().username.equals(this.username);
   }
}
