package com.brarorex.device.web.sharposan2.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents the current session's job
 */
public class JobEntry {

  /**
   * Every accessor below synchronizes on this instance, so a result update, a charge commit and a
   * chargeable check never interleave.
   */
  private JobTransactionState jobTransactionState;
  private List<JobDetails> jobDetails;
  private DeviceJobState deviceJobState;

  /**
   * A null device state counts as not completed, so a new entry reports isInProgress() as true. A
   * null transaction state means no charge has been committed.
   */
  public JobEntry() {
    // All properties start unset
    this.deviceJobState = null;
    this.jobTransactionState = null;
    this.jobDetails = null;
  }

  /**
   * Constructs a new instance with the current transaction state set as
   * {@link JobTransactionState#AUTHORIZED} and the provided device's job state.
   *
   * @param deviceJobResult a snapshot of the current state of the job
   */
  public JobEntry(DeviceJobResult deviceJobResult) {

    this.deviceJobState = deviceJobResult.getDeviceJobState();
    this.jobTransactionState = JobTransactionState.AUTHORIZED;
    this.jobDetails = deviceJobResult.getJobDetails();
  }

  /**
   * @return {@code true} if the scan or printing is still in progress
   * @see DeviceJobState#isCompleted()
   * @see #isCompleted()
   */
  public synchronized boolean isInProgress() {
    return !isCompleted();
  }

  /**
   * @return {@code true} if the current job result {@link #deviceJobState} signifies that the job
   * is completed
   * @see DeviceJobState#isCompleted()
   */
  public synchronized boolean isCompleted() {

    // Null means no device result has arrived yet, which is treated as still in progress.
    return deviceJobState != null && deviceJobState.isCompleted();
  }

  /**
   * @return {@code true} if the job finished, or if it is a print or copy job whose state is
   * chargeable.
   */
  public synchronized boolean isChargeable() {

    // FINISHED is chargeable for any job; other states count only for jobs whose details include
    // copy job details.
    return (deviceJobState == DeviceJobState.FINISHED
        || ((isPrintOrCopyJob() && deviceJobState.isPrintCopyJobChargeable()))
    );
  }

  /**
   * Return the device job state (COMPLETED, ERROR, etc)
   *
   * @return {@link DeviceJobState}
   */
  @Nullable
  public synchronized DeviceJobState getDeviceJobState() {

    return deviceJobState;
  }

  /**
   * Updates the job with information on the current status and copy details.
   *
   * @param deviceJobResult a snapshot of the current state of the job
   * @throws IllegalStateException if the current transaction state is {@link
   *                               JobTransactionState#COMPLETED_AND_CHARGED}
   */
  public synchronized void updateDeviceResult(DeviceJobResult deviceJobResult) {

    // Once the transaction is COMPLETED_AND_CHARGED, the state and details are frozen, so the
    // charged job cannot be altered afterwards.
    if (hasCommittedEscrowTx()) {
      throw new IllegalStateException("Job state cannot be set for a committed job");
    }

    this.deviceJobState = deviceJobResult.getDeviceJobState();
    this.jobDetails = deviceJobResult.getJobDetails();
  }

  /**
   * Sets the current transaction state.
   *
   * @param jobTransactionState {@link JobTransactionState}
   * @throws IllegalArgumentException when jobTransactionState is null
   * @throws IllegalStateException    when attempting to set jobTransactionState to AUTHORIZED when
   *                                  the current status is already set to something other than
   *                                  AUTHORIZED
   */
  public synchronized void setTransactionState(JobTransactionState jobTransactionState) {

    Preconditions.checkArgument(jobTransactionState != null,
        "jobTransactionState could not be null.");

    // AUTHORIZED can only be re-set when it is already the current state. Moving from the unset
    // (null) state to AUTHORIZED also throws, so only the DeviceJobResult constructor can start a
    // job as AUTHORIZED. Other states can be set in any order.
    if (this.jobTransactionState != jobTransactionState
        && jobTransactionState.equals(JobTransactionState.AUTHORIZED)) {
      throw new IllegalStateException("JobTransactionState could not be reverted to AUTHORIZED.");
    }
    this.jobTransactionState = jobTransactionState;
  }

  /**
   * @return {@code true} if the session job has been charged based on the {@link #setTransactionState(JobTransactionState)
   * transaction state}
   * @see JobTransactionState#COMPLETED_AND_CHARGED
   */
  public synchronized boolean hasCommittedEscrowTx() {

    return jobTransactionState == JobTransactionState.COMPLETED_AND_CHARGED;
  }

  /**
   * Job details for the session
   *
   * @return an immutable copy of the associated {@link JobDetails}
   */
  public synchronized List<JobDetails> getJobDetails() {

    // Callers get a snapshot that later updates do not change. Null details give an empty list.
    // ImmutableList.copyOf rejects null elements.
    return jobDetails != null
        ? ImmutableList.copyOf(jobDetails) :
        ImmutableList.of();
  }

  /**
   * @return {@code true} if the job details contain copy job details
   * @see CopyJobDetails
   */
  public synchronized boolean isPrintOrCopyJob() {
    // Only CopyJobDetails entries count; a list of other JobDetails types returns false.
    return jobDetails != null && jobDetails.stream()
        .anyMatch(j -> j instanceof CopyJobDetails);
  }
}
