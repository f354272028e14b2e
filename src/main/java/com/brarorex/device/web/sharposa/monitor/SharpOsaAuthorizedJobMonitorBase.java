package com.brarorex.device.web.sharposa.monitor;

import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.Job;
import com.brarorex.server.lang.service.ConfigManager;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for monitoring authorized Sharp jobs. Provides common
 * functionality for managing and monitoring authorized jobs.
 * 
 */
public abstract class SharpOsaAuthorizedJobMonitorBase implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaAuthorizedJobMonitorBase.class);

  protected final SharpOsaManager sharpOsaManager;

  private final ConfigManager configManager;

  private final SharpOsaMonitorThreadFactory threadFactory;

  private SharpOsaMonitorThread monitorThread;

  /**
   * Null means no fresh device result was seen this pass, so the next sleep falls back to
   * getInitialJobTimeout().
   */
  private Duration sleepDuration;

  SharpOsaAuthorizedJobMonitorBase(
      SharpOsaManager sharpOsaManager,
      ConfigManager configManager,
      SharpOsaMonitorThreadFactory threadFactory
  ) {
    this.sharpOsaManager = sharpOsaManager;
    this.configManager = configManager;
    this.threadFactory = threadFactory;

    resetSleepDuration();
  }

  synchronized boolean isMonitorAlive() {
    return monitorThread != null && monitorThread.isAlive();
  }

  protected abstract String getJobTypeName();

  protected abstract void commitJob(MonitoredJob monitoredJob, DeviceJobResult deviceJobResult);

  protected abstract Iterator<MonitoredJob> getJobIterator();

  abstract int getJobCount();

  /**
   * Duration to sleep between passes before job completion state can or should be
   * known.
   *
   * @return The initial timeout.
   */
  protected abstract Duration getInitialJobTimeout();

  /**
   * Duration to sleep between passes until the job is complete.
   *
   * @param deviceSession
   *            The session containing the job device's dynamic state. (Can be
   *            {@code null}).
   *
   * @return The process timeout.
   */
  protected abstract Duration getDeviceJobTimeout(@Nullable DeviceSession deviceSession);

  /**
   * Synchronized with isMonitorAlive(), so concurrent callers start at most one thread. A dead
   * thread is replaced; a live one is left running.
   */
  protected synchronized void startMonitorThread() {
    if (monitorThread != null && !monitorThread.isAlive()) {
      logger.warn("Attempting to restart dead {} job monitor thread", getJobTypeName());
      monitorThread = null;
    }

    // Spawn new monitor thread if one doesn't already exist.
    if (monitorThread == null) {
      String threadName = getThreadName();
      logger.info("Starting {}", threadName);

      monitorThread = threadFactory.create(this, threadName);
      monitorThread.start();
    }
  }

  synchronized Duration getSleepDuration() {
    return Optional.ofNullable(sleepDuration).orElseGet(this::getInitialJobTimeout);
  }

  /**
   * Keeps the shortest non-negative timeout offered since the last reset, compared in whole
   * seconds. With 30s current, 10s replaces it and 45s does not. Negative timeouts are ignored.
   */
  void updateSleepDuration(Duration timeout) {
    // Is this timeout less than the current timeout?
    if ((timeout.getSeconds() >= 0) && (sleepDuration == null || timeout.getSeconds() < sleepDuration.getSeconds())) {
      sleepDuration = timeout;
    }
  }

  private String getThreadName() {
    return String.format("%s Job Monitor Thread", getJobTypeName());
  }

  /**
   * If the device is configured by the system (i.e. the device session is
   * available), update the state of the authorized job.
   *
   * @param deviceSession
   *            The session containing the job device's dynamic state. (Can be
   *            {@code null}).
   * @param monitoredJob
   *            The MonitoredJob
   */
  private void updateJobState(@Nullable DeviceSession deviceSession, MonitoredJob monitoredJob) {
    // DEVNOTE: If the device is not configured, therefore session is empty, we have
    // no
    // mechanism to talk to the device, so just keep cached device state.
    if (deviceSession != null) {
      Job job = monitoredJob.getJob();
      // Update job only if not yet completed
      if (!monitoredJob.isCompleted()) {
        List<DeviceJobResult> deviceJobResultList = sharpOsaManager.getJobResult(
            deviceSession,
            job.getSharpJobId(),
            job.getSharpJobType());
        monitoredJob.updateDeviceJobResultList(deviceJobResultList);
      }
    }
  }


  // DEVNOTE: Monitor for device session process state changes or other events.
  // Use a boolean for continueProcessing instead of interrupting self so thread
  // can terminate itself normally through run().
  @Override
  public void run() {
    boolean isContinueProcessing;

    do {
      // The loop ends when the monitor thread is null, its interrupt flag is set, or its sleep is
      // interrupted.
      isContinueProcessing = getMonitorThread()
          .map(this::executeMonitorThread)
          .orElseGet(() -> {
            logger.error("Internal monitor thread for {} is unexpectedly null", getThreadName());
            return false;
          });
    } while (isContinueProcessing);

    logger.info("Exiting {} with {} active jobs being monitored", getThreadName(), getJobCount());
  }

  private boolean executeMonitorThread(SharpOsaMonitorThread thread) {
    try {
      // Sleeps before processing, so a newly queued job is first examined only after one full
      // sleep.
      thread.sleep(getSleepDuration());

      processJobAndCatchExceptions();

      return thread.isContinueProcessing();

    } catch (InterruptedException ex) {
      logger.warn("Interrupted {}", getThreadName());
      // Thread.sleep clears the interrupt flag when it throws. Setting it again keeps the thread's
      // interrupted state visible to isContinueProcessing().
      thread.interrupt();
      return false;
    }
  }

  private synchronized Optional<SharpOsaMonitorThread> getMonitorThread() {
    return Optional.ofNullable(monitorThread);
  }

  private void processJobAndCatchExceptions() {
    try {
      processJobs();
    }
    // DEVNOTE: Catch all to make sure a single failure doesn't stop the monitor
    // thread.
    catch (Exception ex) {
      logger.error("{} encountered a processing error: {}", getThreadName(), ex);
    }

    int jobCount = getJobCount();
    if (jobCount > 0) {
      logger.debug("{} watching {} active device jobs", getThreadName(), jobCount);
    }
  }

  private void processJobs() {
    // Recalculate the sleep duration for the next timeout
    resetSleepDuration();

    // Read once per pass and applied to every job in it.
    Duration escrowTimeout = getEscrowTransactionTimeout();

    Iterator<MonitoredJob> it = getJobIterator();
    while (it.hasNext()) {
      MonitoredJob monitoredJob = it.next();
      Job job = monitoredJob.getJob();

      // An unknown device ID yields a null session. updateJobState then does nothing and the job
      // is dropped below.
      final DeviceSession deviceSession = sharpOsaManager
          .getDeviceSession(job.getSharpDeviceId())
          .orElseGet(() -> {
            logger.error("{} removing job: {} with invalid device ID: {}", getThreadName(), job.getSharpJobId(), job
                .getSharpDeviceId());
            return null;
          });

      updateJobState(deviceSession, monitoredJob);

      // Stop monitoring jobs on devices that are no longer known.
      if (deviceSession == null) {
        logger.debug("{} removing monitored job: {} on unknown device: {}", getThreadName(), job.getSharpJobId(), job
            .getSharpDeviceId());
        it.remove();
        continue;
      }

      // Remove from monitoring once committed to the external system.
      if (job.hasCommittedEscrowTx()) {
        logger.debug("{} removing committed job: {} on device: {}", getThreadName(), job.getSharpJobId(), job
            .getSharpDeviceId());

        it.remove();
        continue;
      }

      // Give up on jobs whose escrow transaction is too old.
      if (job.isTransactionTimeout(escrowTimeout)) {
        logger.warn("{} removing uncommitted job with transaction that is too old, job: {} on device: {}", getThreadName(), job
            .getSharpJobId(), job.getSharpDeviceId());
        it.remove();
        continue;
      }

      // Only jobs on known devices that are uncommitted and within the escrow timeout reach this
      // point.
      commitStaleJobs(deviceSession, monitoredJob);

      // commitStaleJobs may have just committed the job, so it is dropped now rather than on the
      // next pass.
      if (job.hasCommittedEscrowTx()) {
        it.remove();
      }
    }
  }

  /**
   * A result is committed once it is older than twice the device timeout. With a 60s timeout, a
   * result left unchanged for 120s is committed. Fresher results shorten the next sleep to that
   * timeout instead. A failing commit is logged and the remaining results are still processed.
   */
  private void commitStaleJobs(DeviceSession deviceSession, MonitoredJob monitoredJob) {
    // Increase timeout for one run to let the device complete the job before we remove it from listing of active jobs
    Duration deviceJobTimeout = getDeviceJobTimeout(deviceSession);
    for (DeviceJobResult jobResult : monitoredJob.getDeviceJobResultList()) {
      if (jobResult.isStale(deviceJobTimeout.multipliedBy(2))) {
        logger.info("{} completing transaction of job: {} on device: {} with status: {}",
            getThreadName(),
            monitoredJob.getJob().getSharpJobId(),
            monitoredJob.getJob().getSharpDeviceId(),
            jobResult.getDeviceJobState());

        try {
          commitJob(monitoredJob, jobResult);
        } catch (Exception ex) {
          logger.error("{} caught exception completing transaction for job: {} on device: {}, ex: {}",
              getThreadName(),
              monitoredJob.getJob().getSharpJobId(),
              monitoredJob.getJob().getSharpDeviceId(),
              ex);
        }
      } else {
        // We have some fresh results.  Shorten the sleep duration so we'll process sooner.
        updateSleepDuration(deviceJobTimeout);
      }
    }
  }

  private synchronized void resetSleepDuration() {
    sleepDuration = null;
  }

  private Duration getEscrowTransactionTimeout() {
    // Defaults to 20 minutes when the key is not configured.
    int escrowTimeoutMinutes = configManager.getIntegerWithDefault("ext-device.escrow-timeout-mins", 20);

    return Duration.ofMinutes(escrowTimeoutMinutes);
  }

}
