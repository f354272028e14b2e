/*
 * Tracks at most one scan job per user session on a device and drives it to an end through events
 * on the shared EventBus. start registers the session as a subscriber and creates the job. The
 * subscriber methods filter events for this device, job and user, accumulate progress, and end the
 * session on completion, abort or cancel. An idle timer and the logged-in and prompt flags decide
 * when a job is completed without further user action. end clears the job and unregisters, and a
 * later start can create a new job only after that.
 */
package com.brarorex.device.web.fujixerox.scan;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCanceledException;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobInitialisedEvent;
import com.brarorex.device.web.scan.ScanJobNextPageRequestedEvent;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.device.web.scan.ScanJobPromptEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.DeviceLogoutEvent;
import com.brarorex.device.web.session.UserLogoutEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import java.util.Collections;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiXeroxScanSession implements DeviceScanSession<FujiXeroxScanJob> {

  private static final Logger logger = LoggerFactory.getLogger(FujiXeroxScanSession.class);

  private final EventBus eventBus;
  private final ExecuteJobTemplateMessageFactory messageFactory;
  private final FujiXeroxUtils fujiXeroxUtils;

  private final long deviceId;
  private final String username;
  private final String serverJobId;

  /**
   * A negative value means no idle timer; the constructor replaces it with the configured value
   * when one exists.
   */
  private static final int DEFAULT_MAX_IDLE_TIME_SECONDS = -1;
  private final int maxIdleTimeSeconds;
  private Timer idleTimer;

  private static final int DEFAULT_SCAN_JOB_DELAY = 0;

  private ScanSettings settings;
  /**
   * The idle timer's thread reads this field without the session's lock, and volatile makes the
   * latest write visible there.
   */
  private volatile FujiXeroxScanJob scanJob;
  private boolean loggedIn;
  /**
   * Set while the device shows the completion prompt; a logout in that state completes the job at
   * once.
   */
  private boolean promptPageRequested;

  public FujiXeroxScanSession(
      String serverJobId,
      UserSession userSession,
      EventBus eventBus,
      ExecuteJobTemplateMessageFactory messageFactory,
      FujiXeroxUtils fujiXeroxUtils) {
    this.serverJobId = serverJobId;
    this.deviceId = userSession.getDeviceId();
    this.username = userSession.getUsername();
    this.eventBus = eventBus;
    this.messageFactory = messageFactory;
    this.fujiXeroxUtils = fujiXeroxUtils;
    this.maxIdleTimeSeconds =
        fujiXeroxUtils.getDeviceConfig(
            deviceId,
            FujiXeroxConfigOption.FX_SCAN_MAX_IDLE_TIME_SECONDS,
            DEFAULT_MAX_IDLE_TIME_SECONDS);
    this.loggedIn = true;
  }

  @Override
  public FujiXeroxScanJob start(ScanSettings scanSettings)
      throws ScanJobStartFailedException, ScanJobCanceledException {
    // Duplex scans need originals in the feeder. This check runs before registering, so a
    // rejection leaves nothing to undo.
    if (DuplexModeEnum.ENABLED.equals(scanSettings.getDuplexMode())
        && !fujiXeroxUtils.isOriginalLoadedToFeeder(deviceId)) {
      throw new ConstraintViolationException(
          fujiXeroxUtils.getMessage("validation.scan.empty-feeder"), Collections.emptySet());
    }
    eventBus.register(this);
    // The session keeps a copy rather than the caller's object.
    this.settings = scanSettings.copy();

    PaperSizeEnum maxPaperSize = fujiXeroxUtils.getMaxPaperSize(deviceId);
    // On any failure with no job in progress, end() unregisters and clears the job. Constraint
    // violations pass through unchanged so their message reaches the caller, and everything else
    // becomes a ScanJobStartFailedException with no cause.
    try {
      createScanJob(maxPaperSize);
    } catch (Exception ex) {
      // A non-null job here means an earlier start already created it, so that running job and its
      // subscription are kept.
      if (scanJob == null) {
        end();
      }
      logger.debug("Failed to start scan job, due to {}", ex.toString(), ex);
      if (ex instanceof ConstraintViolationException) {
        throw (ConstraintViolationException) ex;
      } else {
        throw new ScanJobStartFailedException((Exception) null);
      }
    }
    return scanJob;
  }

  /**
   * Synchronized so two concurrent starts cannot both see no job. The second caller gets
   * IllegalStateException, which start turns into ScanJobStartFailedException.
   */
  private synchronized void createScanJob(PaperSizeEnum maxPaperSize) throws Exception {
    if (scanJob == null) {
      this.scanJob =
          new FujiXeroxScanJob(
              deviceId, username, serverJobId, maxPaperSize, settings, messageFactory);
    } else {
      throw new IllegalStateException("Scan job already in progress for this session");
    }
  }

  /**
   * Called by start on failure and by the terminal handlers. After it runs, match rejects every
   * event and a new start may create a job.
   */
  public void end() {
    scanJob = null;
    eventBus.unregister(this);
  }

  @Subscribe
  public synchronized void initialiseScanJob(ScanJobInitialisedEvent<FujiXeroxScanJob> event) {
    if (match(event)) {
      logger.debug(
          "Initialising scan job '{}' with device provided job ID '{}'",
          scanJob.getServerJobId(),
          event.getJobId());
      scanJob.setJobId(event.getJobId());
    }
  }

  @Subscribe
  public synchronized void updateScanJob(ScanJobProgressEvent<FujiXeroxScanJobInfo> event) {
    if (scanJob != null
        && this.deviceId == event.getDeviceId()
        && Objects.equals(scanJob.getServerJobId(), event.getJob().getServerJobId())
        && Objects.equals(scanJob.getId(), event.getJob().getId())) {
      // Each event's count is added to the running total; for example, 3 done plus an event
      // reporting 2 gives 5.
      scanJob.setPagesCompleted(scanJob.getPagesCompleted() + event.getJob().getPagesCompleted());
      // Each progress event restarts the idle countdown.
      tryScheduleIdleTimer();

      int delayInSeconds =
          fujiXeroxUtils.getDeviceConfig(
              deviceId,
              FujiXeroxConfigOption.FX_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS,
              DEFAULT_SCAN_JOB_DELAY);
      if (delayInSeconds > 0) {
        try {
          // The handler sleeps while holding this session's lock, so other handlers for the
          // session wait. An interruption is logged and the handler carries on.
          Thread.sleep(delayInSeconds * 1000);
        } catch (InterruptedException e) {
          logger.error(e.toString(), e);
        }
      }

      // A logout seen earlier completes the job on the next progress update.
      if (!loggedIn) {
        logger.debug(
            "User '{}' logged during scanning. Completing scan job '{}'",
            username,
            scanJob.getServerJobId());
        eventBus.post(new ScanJobCompletedEvent<>(scanJob));
      }
    }
  }

  private void tryScheduleIdleTimer() {
    // Zero is allowed and fires almost at once; a negative value disables the timer.
    if (maxIdleTimeSeconds < 0) {
      return;
    }

    // Any earlier timer is cancelled first, so only the latest countdown can fire. For example, 60
    // seconds schedules completion 60000 ms after the last activity.
    clearTimer();
    idleTimer = new Timer("Idle Timer");
    TimerTask task =
        new TimerTask() {
          @Override
          public void run() {
            // Reads scanJob when the task fires, not when it is scheduled.
            eventBus.post(new ScanJobCompletedEvent<>(scanJob));
          }
        };
    idleTimer.schedule(task, maxIdleTimeSeconds * 1000L);
  }

  private void clearTimer() {
    if (idleTimer != null) {
      idleTimer.cancel();
    }
  }

  @Subscribe
  public synchronized void completed(ScanJobCompletedEvent<FujiXeroxScanJob> event) {
    if (match(event)) {
      // The timer is cancelled before end so no idle completion follows.
      clearTimer();
      end();
    }
  }

  @Subscribe
  public synchronized void aborted(ScanJobAbortedEvent<FujiXeroxScanJob> event) {
    if (match(event)) {
      // Shadows the field; the event's job is used only for logging.
      FujiXeroxScanJob scanJob = event.getJob();
      logger.debug(
          "Scan job aborted for job id '{}', server job id '{}': {}",
          scanJob.getId(),
          scanJob.getServerJobId(),
          event.getException().map(Throwable::getMessage).orElse(null));
      clearTimer();
      end();
    }
  }

  @Subscribe
  public synchronized void cancelled(ScanJobCanceledEvent<FujiXeroxScanJob> event) {
    if (match(event)) {
      clearTimer();
      end();
    }
  }

  @Subscribe
  public synchronized void prompted(ScanJobPromptEvent<FujiXeroxScanJob> event) {
    if (match(event)) {
      tryScheduleIdleTimer();
      logger.debug("Scan completion prompt for {}", event.getJob());
      // A logout now completes the job immediately; nextPage clears this flag again.
      promptPageRequested = true;
    }
  }

  @Subscribe
  public synchronized void nextPage(ScanJobNextPageRequestedEvent<FujiXeroxScanJob> event) {
    if (match(event)) {
      tryScheduleIdleTimer();
      logger.debug("Adding further pages for {}", event.getJob());
      promptPageRequested = false;
    }
  }

  @Subscribe
  public synchronized void userLoggedOut(UserLogoutEvent event) {
    // Only a logout by the same user on the same device counts.
    if (event.getDeviceId() == deviceId && event.getUsername().equals(username)) {
      handleLogoutEvent();
    }
  }

  @Subscribe
  public synchronized void deviceLoggedOut(DeviceLogoutEvent event) {
    if (event.getDeviceId() == deviceId && scanJob != null) {
      // A device logout that arrives before initialiseScanJob has set the ID aborts the job. Once
      // the ID is set, it is handled like a user logout.
      if (scanJob.getId() != null) {
        handleLogoutEvent();
      } else {
        // if the event is dispatched before we had a chance to set the scan job id
        // we will abort the scan job
        logger.debug("Received device logout event before scan job initialised. Aborting");
        eventBus.post(new ScanJobAbortedEvent<>(scanJob));
      }
    }
  }

  private void handleLogoutEvent() {
    logger.debug("Received logout event. Setting logged-in state to false");
    loggedIn = false;
    // Without the prompt flag the job stays open until the next progress event sees loggedIn
    // false.
    if (scanJob != null && promptPageRequested) {
      logger.debug(
          "User '{}' logged out after scan prompt page requested. Completing scan job '{}'",
          username,
          scanJob.getId());
      eventBus.post(new ScanJobCompletedEvent<>(scanJob));
    }
  }

  private boolean match(ScanJobEvent<FujiXeroxScanJob> event) {
    // All six checks must hold: same device, an active job, and equal server job ID, device job
    // ID, user and job device. The device job ID and user comparisons accept two nulls.
    return this.deviceId == event.getDeviceId()
        && this.scanJob != null
        && this.scanJob.getServerJobId().equals(event.getJob().getServerJobId())
        && Objects.equals(this.scanJob.getId(), event.getJob().getId())
        && Objects.equals(this.scanJob.getUsername(), event.getJob().getUsername())
        && this.scanJob.getDeviceId() == event.getJob().getDeviceId();
  }
}
