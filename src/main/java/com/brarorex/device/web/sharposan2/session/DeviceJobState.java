/*
 * Maps the status an OSA device reports for a job onto local job states. Each state carries the
 * device status it matches, a completion reason, a set of attribute flags and a matcher.
 * convertDeviceStatus tries the constants in declaration order and returns the first whose matcher
 * accepts the status. It falls back to OTHER for an unmatched status and UNKNOWN_JOB for a null
 * one. The boolean accessors then answer cancel, close, completion and charging questions from the
 * flags alone.
 */
package com.brarorex.device.web.sharposan2.session;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.sharposan2.osa.OsaJobResultErrorCode;
import com.brarorex.server.lang.scan.CompleteReason;

import java.util.EnumSet;
import java.util.List;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBSTATUSDETAILSERRORTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBSTATUSTYPE;

public enum DeviceJobState {
    // job status could not be obtained from the device
    UNKNOWN_JOB(null, null, EnumSet.noneOf(DeviceJobStateAttributes.class),
            DeviceJobState::isStatusMatch),

    /**
     * STARTED and SCANNED are the only cancellable states, and neither is completed.
     */
    STARTED(EJOBSTATUSTYPE.STARTED, null, EnumSet.of(DeviceJobStateAttributes.IS_CANCELLABLE),
            DeviceJobState::isStatusMatch),

    SCANNED(EJOBSTATUSTYPE.SCANNED, null, EnumSet.of(DeviceJobStateAttributes.IS_CANCELLABLE),
            DeviceJobState::isStatusMatch),

    /**
     * FINISHED is the only completed state not flagged as a chargeable print or copy job.
     */
    FINISHED(EJOBSTATUSTYPE.FINISHED, CompleteReason.SUCCESS,
            EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE, DeviceJobStateAttributes.IS_COMPLETED),
            DeviceJobState::isStatusMatch),
    /**
     * Both error states share the device status ERROR, so the error-code matcher tells them apart.
     * RECOVERABLE_ERROR is closeable but not completed and has no complete reason.
     */
    RECOVERABLE_ERROR(EJOBSTATUSTYPE.ERROR, null,
            EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE, DeviceJobStateAttributes.IS_RECOVERABLE_ERROR),
            DeviceJobState::isStatusAndErrorCodeMatch),
    UNRECOVERABLE_ERROR(EJOBSTATUSTYPE.ERROR, CompleteReason.ERROR,
            EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE, DeviceJobStateAttributes.IS_COMPLETED,
                    DeviceJobStateAttributes.CHARGEABLE_PRINT_COPY_JOB),
            DeviceJobState::isStatusAndErrorCodeMatch),
    CANCELLED(EJOBSTATUSTYPE.CANCELED, CompleteReason.CANCELLED,
            EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE, DeviceJobStateAttributes.IS_COMPLETED,
                    DeviceJobStateAttributes.CHARGEABLE_PRINT_COPY_JOB),
            DeviceJobState::isStatusMatch),

    // Any other status from the device; closeable but not charged
    OTHER(null, null, EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE),
            DeviceJobState::isStatusMatch),

    /**
     * Its device status is null, so no matcher accepts it and convertDeviceStatus never returns
     * it. It has no attribute flags.
     */
    STATUS_CANNOT_BE_DETERMINED(null, null, EnumSet.noneOf(DeviceJobStateAttributes.class),
            DeviceJobState::isStatusMatch);

    private final EJOBSTATUSTYPE deviceStatus;
    private final CompleteReason completeReason;
    private final EnumSet<DeviceJobStateAttributes> attributes;
    /**
     * Called with the constant itself as the first argument, so a shared static method can read
     * that constant's fields.
     */
    private final BiPredicate<DeviceJobState, JOBSTATUSTYPE> statusMatcher;

    /**
     * Every constant flagged IS_COMPLETED must have a complete reason. Otherwise checkState throws
     * while the enum is being initialised, and class initialisation fails.
     */
    private DeviceJobState(@Nullable final EJOBSTATUSTYPE deviceStatus, @Nullable final CompleteReason completeReason,
            final EnumSet<DeviceJobStateAttributes> attributes,
            final BiPredicate<DeviceJobState, JOBSTATUSTYPE> statusMatcher) {
        Preconditions.checkState(
                !attributes.contains(DeviceJobStateAttributes.IS_COMPLETED) || completeReason != null,
                "A finished state must specify a valid complete reason");

        this.deviceStatus = deviceStatus;
        this.completeReason = completeReason;
        this.attributes = attributes;
        this.statusMatcher = statusMatcher;
    }

    @SuppressWarnings({"java:S1874"}) // Suppress Sonar rule "Deprecated methods, classes, interfaces and fields should
    // not be used"
    static Boolean isStatusMatch( // NOSONAR
            @Nullable final DeviceJobState deviceJobState,
            @Nullable final JOBSTATUSTYPE jobStatusType) {
        // True only when both arguments are non-null, the constant has a device status and that
        // status equals the reported one, so constants with a null device status never match.
        return deviceJobState != null && deviceJobState.deviceStatus != null && jobStatusType != null
                && deviceJobState.deviceStatus == jobStatusType.getStatus();
    }

    /**
     * Accepts a matching ERROR status only when the constant's IS_RECOVERABLE_ERROR flag agrees
     * with the reported errors. Two errors with no FATAL severity select RECOVERABLE_ERROR. One
     * FATAL error, an empty list, missing details or details of another type select
     * UNRECOVERABLE_ERROR.
     */
    @SuppressWarnings({"java:S1874"}) // Suppress Sonar rule "Deprecated methods, classes, interfaces and fields should
    // not be used"
    static Boolean isStatusAndErrorCodeMatch( // NOSONAR
            @Nullable final DeviceJobState deviceJobState,
            @Nullable final JOBSTATUSTYPE jobStatusType) {

        if (deviceJobState != null && isStatusMatch(deviceJobState, jobStatusType)) {
            boolean isRecoverableError = false;

            // Pattern matching binds errorDetails only for error details; any other details type
            // leaves isRecoverableError false.
            if (jobStatusType != null && jobStatusType.getDetails() != null && jobStatusType
                    .getDetails() instanceof JOBSTATUSDETAILSERRORTYPE errorDetails
                    && errorDetails.getErrorList() != null) {
                List<EOSAERRORSEVERITYTYPE> errorList = errorDetails.getErrorList().getError().stream()
                        .map(OsaJobResultErrorCode::getErrorSeverity).toList();

                // Recoverable states is where there are errors and none of them are fatal
                isRecoverableError = !errorList.isEmpty()
                        && errorList.stream().noneMatch(e -> e == EOSAERRORSEVERITYTYPE.FATAL);
            }

            // Comparing the flag with the computed result lets one matcher serve both error
            // constants.
            return deviceJobState.attributes.contains(DeviceJobStateAttributes.IS_RECOVERABLE_ERROR)
                    == isRecoverableError;
        }

        return false;
    }

    public static DeviceJobState convertDeviceStatus(@Nullable final JOBSTATUSTYPE jobStatusType) {
        if (jobStatusType != null) {
            // The first accepting constant wins. The two error constants accept disjoint cases, so
            // at most one of them can match a given status.
            for (final DeviceJobState state : values()) {
                if (state.statusMatcher.test(state, jobStatusType)) {
                    return state;
                }
            }
        }

        return jobStatusType != null
                // Unknown job status from device
                ? OTHER
                // Unable to get job status from device
                : UNKNOWN_JOB;
    }

    public boolean isCompleted() {
        return attributes.contains(DeviceJobStateAttributes.IS_COMPLETED);
    }

    /**
     * Null for states that are not completed, such as STARTED, RECOVERABLE_ERROR or OTHER.
     */
    @Nullable
    public CompleteReason getCompleteReason() {
        return completeReason;
    }

    public boolean isCancellable() {
        return attributes.contains(DeviceJobStateAttributes.IS_CANCELLABLE);
    }

    public boolean isCloseable() {
        return attributes.contains(DeviceJobStateAttributes.IS_CLOSEABLE);
    }

    public boolean isPrintCopyJobChargeable() {
        return attributes.contains(DeviceJobStateAttributes.CHARGEABLE_PRINT_COPY_JOB);
    }

    /**
     * Null for UNKNOWN_JOB, OTHER and STATUS_CANNOT_BE_DETERMINED.
     */
    @Nullable
    public EJOBSTATUSTYPE getDeviceStatus() {
        return deviceStatus;
    }
}
