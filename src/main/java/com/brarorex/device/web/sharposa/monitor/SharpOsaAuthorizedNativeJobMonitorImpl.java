/*
 * Accepts native jobs that have no integrated scan, wraps each in a MonitoredJob and adds it to a
 * concurrent queue, then makes sure the inherited monitor thread is running. That thread's loop
 * walks the queue through getJobIterator and removes jobs as it goes. For device results that have
 * gone stale it calls commitJob, which records the result on the job entry and then completes or
 * cancels that entry's escrow transaction. The queue is concurrent because callers add jobs while
 * the monitor thread iterates over it.
 */
package com.brarorex.device.web.sharposa.monitor;

import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.escrow.SharpOsaEscrowTransactionHandler;
import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.Job;
import com.brarorex.device.web.sharposa.session.JobEntry;
import com.brarorex.server.lang.service.ConfigManager;

import java.time.Duration;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queues submitted native jobs for the authorized device and processes them
 * until they complete and their transactions/escrows are committed.
 *
 */
@Service
public class SharpOsaAuthorizedNativeJobMonitorImpl extends SharpOsaAuthorizedJobMonitorBase
    implements SharpOsaAuthorizedNativeJobMonitor, Runnable {

  /**
   * Taken from the option's default seconds, not from live config. It serves as both the first
   * sleep between passes and the fallback device timeout.
   */
  static final Duration DEFAULT_SLEEP_DURATION = Duration
      .ofSeconds(SharpOsaConfigOption.TIMEOUT_NATIVE_JOB_SECS.getIntegerDefault());

  static final String JOB_TYPE_NAME = "Native";

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaAuthorizedNativeJobMonitorImpl.class);

  private final SharpOsaEscrowTransactionHandler escrowTransactionHandler;

  /**
   * Shared between callers of monitorJob and the monitor thread. Its weakly consistent iterator
   * lets the base loop remove jobs while new ones are being added.
   */
  private final ConcurrentLinkedQueue<MonitoredJob> authorizedJobs = new ConcurrentLinkedQueue<>();

  @Autowired
  public SharpOsaAuthorizedNativeJobMonitorImpl(
      final SharpOsaManager sharpOsaManager,
      final ConfigManager configManager,
      final SharpOsaMonitorThreadFactory threadFactory,
      final SharpOsaEscrowTransactionHandler escrowTransactionHandler
  ) {
    super(sharpOsaManager, configManager, threadFactory);
    this.escrowTransactionHandler = escrowTransactionHandler;
  }

  @Override
  public void monitorJob(final String sharpDeviceId, final Job job) {
    // Rejected before queuing, so an integrated scan job is never added and never starts the
    // thread.
    if (job.getIntegratedScanServerId().isPresent()) {
      throw new IllegalArgumentException("The native job monitor does not accept integrated scan jobs");
    }

    logger.debug("Starting to monitor native device job: {} on device: {}", job.getSharpJobId(), job.getSharpDeviceId());
    // The job is queued before the thread is started, so a newly created thread finds it on its
    // first pass.
    authorizedJobs.add(new MonitoredJob(job));
    startMonitorThread();
  }

  @Override
  public int getJobCount() {
    return authorizedJobs.size();
  }

  @Override
  protected Duration getInitialJobTimeout() {
    return DEFAULT_SLEEP_DURATION;
  }

  @Override
  protected Duration getDeviceJobTimeout(@Nullable DeviceSession deviceSession) {
    // A null session falls back to the default duration. The base class treats a result as stale
    // once it is older than twice this value, so a 30-second timeout waits 60 seconds.
    return Optional.ofNullable(deviceSession)
      .map(sharpOsaManager::getNativeJobTimeout)
      .orElseGet(this::getInitialJobTimeout);
  }

  @Override
  protected String getJobTypeName() {
    return JOB_TYPE_NAME;
  }

  /**
   * Completes (commits/rollsback) a job on the escrow system.
   *
   * @param monitoredJob
   *            The job to commit.
   * @param deviceJobResult
   *            The device result used to update the job entry.
   */
  @Override
  protected void commitJob(MonitoredJob monitoredJob, DeviceJobResult deviceJobResult) {
    Job job = monitoredJob.getJob();
    // The entry is updated first so that the completion checks below see this result.
    job.updateJobEntry(deviceJobResult);

    final JobEntry jobEntry = job.getJobEntryByEntryOrder(deviceJobResult.getEntryOrder());
    // Entries that are not yet complete are left for a later pass. The committed check stops a
    // second completion or cancel of the same entry.
    if (jobEntry.isCompleted() && !jobEntry.hasCommittedEscrowTx()) {
      /*
      Only commit when jobEntry is in a completed state. Chargeable entries
      are committed, all others are rolled back.
       */
      if (jobEntry.isChargeable()) {
        escrowTransactionHandler.completeEscrowTransaction(job, jobEntry);
      } else {
        escrowTransactionHandler.cancelEscrowTransaction(job, jobEntry);
      }
    }
  }

  @Override
  protected Iterator<MonitoredJob> getJobIterator() {
    return authorizedJobs.iterator();
  }

}
