/*
 * Links one user's scan request to events on the shared event bus. start() registers the session
 * and creates the single job. Subscribers then accept only events whose device and job identity
 * match that job: they record the device job ID, copy page progress, and on completion, abort or
 * cancel call end(). end() clears the job and unregisters the session. Job creation and every
 * subscriber are synchronized on the session.
 */
package com.brarorex.device.web.ricoh.scan;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobInitialisedEvent;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RicohScanSession implements DeviceScanSession<RicohScanJob> {
  private static final Logger logger = LoggerFactory.getLogger(RicohScanSession.class);

  private final EventBus eventBus;
  private final RicohUtils ricohUtils;

  private final long deviceId;
  private final String username;
  private final String serverJobId;

  /**
   * Volatile because start() and end() read and write the job outside the session lock, while the
   * subscriber methods hold it.
   */
  private volatile RicohScanJob scanJob;

  public RicohScanSession(
      final String serverJobId, final UserSession userSession, final EventBus eventBus, final RicohUtils ricohUtils) {
    this.serverJobId = serverJobId;
    this.deviceId = userSession.getDeviceId();
    this.username = userSession.getUsername();
    this.eventBus = eventBus;
    this.ricohUtils = ricohUtils;
  }

  @Override
  public RicohScanJob start(final ScanSettings scanSettings) throws ScanJobStartFailedException {
    // Events that arrive before the job exists are ignored, because match() requires a job. On
    // failure to create a job, end() unregisters, so the session is not left subscribed.
    eventBus.register(this);

    try {
      createScanJob(scanSettings);
    } catch (Exception ex) {
      // If creation failed because a job already existed, the field is not null. The session then
      // stays registered and the existing job is kept.
      if (scanJob == null) {
        end();
      }
      logger.debug("Failed to start scan job, due to {}", ex, ex);
      throw new ScanJobStartFailedException(ex);
    }

    return scanJob;
  }

  /**
   * Synchronized with the subscribers, so no event is handled while the job is being assigned. A
   * second call throws instead of replacing the job.
   */
  private synchronized void createScanJob(final ScanSettings scanSettings) {
    if (scanJob == null) {
      scanJob = new RicohScanJob(deviceId, username, serverJobId, scanSettings);
    } else {
      throw new IllegalStateException("Scan job already in progress for this session");
    }
  }

  public void end() {
    // Clearing the job first makes match() reject any event still being delivered, before the
    // session is unregistered.
    scanJob = null;
    eventBus.unregister(this);
  }

  @Subscribe
  public synchronized void initialiseScanJob(final ScanJobInitialisedEvent<RicohScanJob> event) {
    if (match(event)) {
      logger.debug(
          "Initialising scan job '{}' with device provided job ID '{}'",
          scanJob.getServerJobId(),
          event.getJobId());
      // The device's job ID arrives on the event itself. Later events must carry the same ID in
      // their job to match.
      scanJob.setJobId(event.getJobId());
    }
  }

  @Subscribe
  public synchronized void updateScanJob(final ScanJobProgressEvent<RicohScanJob> event) {
    if (match(event)) {
      logger.debug(
          "Scan job progress update: {} pages completed for server job id '{}'.",
          event.getJob().getPagesCompleted(),
          scanJob.getServerJobId());

      // Progress is copied from the event's job onto the session's own job instance.
      scanJob.setPagesCompleted(event.getJob().getPagesCompleted());
    }
  }

  @Subscribe
  public synchronized void completed(final ScanJobCompletedEvent<RicohScanJob> event) {
    if (match(event)) {
      logger.debug("Scan job successfully completed for server job id '{}'.", scanJob.getServerJobId());
      end();
    }
  }

  @Subscribe
  public synchronized void aborted(final ScanJobAbortedEvent<RicohScanJob> event) {
    if (match(event)) {
      // This local variable shadows the field, so the log shows the event's job identity.
      final RicohScanJob scanJob = event.getJob();
      logger.debug(
          "Scan job aborted for device job id '{}', server job id '{}': {}",
          scanJob.getId(),
          scanJob.getServerJobId(),
          event.getException().map(Throwable::getMessage).orElse("No reason provided"));
      end();
    }
  }

  @Subscribe
  public synchronized void cancelled(final ScanJobCanceledEvent<RicohScanJob> event) {
    if (match(event)) {
      logger.debug("Scan job canceled for server job id '{}'.", scanJob.getServerJobId());
      end();
    }
  }

  private boolean match(final ScanJobEvent<RicohScanJob> event) {
    // Every check must hold. Before initialisation both job IDs are null, and Objects.equals still
    // treats them as matching. Once an ID is set, an event whose job has a different or null ID is
    // ignored.
    return deviceId == event.getDeviceId()
        && scanJob != null
        && scanJob.getServerJobId().equals(event.getJob().getServerJobId())
        && Objects.equals(scanJob.getId(), event.getJob().getId())
        && Objects.equals(scanJob.getUsername(), event.getJob().getUsername())
        && scanJob.getDeviceId() == event.getJob().getDeviceId();
  }
}
