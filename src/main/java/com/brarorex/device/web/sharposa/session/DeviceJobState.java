/*
 * Classifies an OSA job status into one of a fixed set of states, each carrying the device status
 * it matches, an optional complete reason, a set of attribute flags and a matcher function.
 * convertDeviceStatus tries the constants in declaration order and returns the first whose matcher
 * accepts the status. It falls back to OTHER for an unmatched status and to UNKNOWN_JOB for null.
 * The boolean queries only test the attribute set, so changing a constant's flags changes how
 * callers treat that state, for instance whether DeviceJobResult fetches job details.
 */
package com.brarorex.device.web.sharposa.session;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.sharposa.osa.OsaJobResultErrorCode;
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

    /**
     * UNKNOWN_JOB, OTHER and STATUS_CANNOT_BE_DETERMINED have no device status, so their matchers
     * never accept. The first two are reached only through the fallback in convertDeviceStatus,
     * and the last only by direct reference.
     */
    UNKNOWN_JOB(null, null, EnumSet.noneOf(DeviceJobStateAttributes.class), DeviceJobState::isStatusMatch),
    STARTED(EJOBSTATUSTYPE.STARTED, null, EnumSet.of(DeviceJobStateAttributes.IS_CANCELLABLE),
            DeviceJobState::isStatusMatch),
    SCANNED(EJOBSTATUSTYPE.SCANNED, null, EnumSet.of(DeviceJobStateAttributes.IS_CANCELLABLE),
            DeviceJobState::isStatusMatch),
    FINISHED(EJOBSTATUSTYPE.FINISHED, CompleteReason.SUCCESS,
            EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE, DeviceJobStateAttributes.IS_COMPLETED),
            DeviceJobState::isStatusMatch),
    /**
     * Both error states match the ERROR status, and the error-code matcher separates them so that
     * exactly one accepts any ERROR report. The recoverable state is not completed, so no job
     * details are read for it.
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
    OTHER(null, null, EnumSet.of(DeviceJobStateAttributes.IS_CLOSEABLE), DeviceJobState::isStatusMatch),
    STATUS_CANNOT_BE_DETERMINED(null, null, EnumSet.noneOf(DeviceJobStateAttributes.class),
            DeviceJobState::isStatusMatch);

    private final EJOBSTATUSTYPE deviceStatus;

    private final CompleteReason completeReason;

    private final EnumSet<DeviceJobStateAttributes> attributes;

    private final BiPredicate<DeviceJobState, JOBSTATUSTYPE> statusMatcher;

    DeviceJobState(@Nullable EJOBSTATUSTYPE deviceStatus, @Nullable CompleteReason completeReason,
            EnumSet<DeviceJobStateAttributes> attributes, BiPredicate<DeviceJobState, JOBSTATUSTYPE> statusMatcher) {
        // Any completed state needs a complete reason; a violation throws while the enum class
        // initialises, making every constant unusable.
        Preconditions.checkState(!attributes.contains(DeviceJobStateAttributes.IS_COMPLETED) || completeReason != null,
                "A finished state must specify a valid complete reason");
        this.deviceStatus = deviceStatus;
        this.completeReason = completeReason;
        this.attributes = attributes;
        this.statusMatcher = statusMatcher;
    }

    static Boolean isStatusMatch(@Nullable DeviceJobState deviceJobState,
            @Nullable JOBSTATUSTYPE jobStatusType) {
        if (deviceJobState == null) return false;

        // A null on either side never matches, which keeps the status-less constants out of the
        // scan in convertDeviceStatus.
        return deviceJobState.deviceStatus != null && jobStatusType != null
                && deviceJobState.deviceStatus == jobStatusType.getStatus();
    }

    static Boolean isStatusAndErrorCodeMatch(@Nullable DeviceJobState deviceJobState,
            @Nullable JOBSTATUSTYPE jobStatusType) {
        if (deviceJobState == null || !isStatusMatch(deviceJobState, jobStatusType)) return false;

        // Getting recoverable error from osa result if job status is Error
        boolean isRecoverableError = false;
        // Missing details, details of another type or an absent error list leave
        // isRecoverableError false, so such an ERROR report classifies as UNRECOVERABLE_ERROR.
        if (jobStatusType != null && jobStatusType.getDetails() != null
                && jobStatusType.getDetails() instanceof JOBSTATUSDETAILSERRORTYPE errorDetails
                && errorDetails.getErrorList() != null) {
            List<EOSAERRORSEVERITYTYPE> errorList = errorDetails.getErrorList().getError().stream()
                    .map(OsaJobResultErrorCode::getErrorSeverity).toList();
            // An empty list is not recoverable; otherwise a report is recoverable only if no error
            // has FATAL severity, so one FATAL among several errors makes the whole report
            // unrecoverable.
            isRecoverableError = !errorList.isEmpty()
                    && errorList.stream().noneMatch(e -> e == EOSAERRORSEVERITYTYPE.FATAL);
        }
        // The state matches when its IS_RECOVERABLE_ERROR flag agrees with the computed result:
        // RECOVERABLE_ERROR needs true and UNRECOVERABLE_ERROR needs false.
        return (deviceJobState.attributes.contains(DeviceJobStateAttributes.IS_RECOVERABLE_ERROR)
                == isRecoverableError);
    }

    public static DeviceJobState convertDeviceStatus(@Nullable JOBSTATUSTYPE jobStatusType) {
        if (jobStatusType != null) {
            for (var deviceJobState : values()) {
                if (deviceJobState.statusMatcher.test(deviceJobState, jobStatusType)) {
                    return deviceJobState;
                }
            }
        }
        // A non-null status reaching this point matched no constant, because its status type is
        // not one that any constant lists.
        return jobStatusType != null ? OTHER : UNKNOWN_JOB;
    }

    public boolean isCompleted() {
        return this.attributes.contains(DeviceJobStateAttributes.IS_COMPLETED);
    }

    public @Nullable CompleteReason getCompleteReason() {
        return completeReason;
    }

    public boolean isCancellable() {
        return this.attributes.contains(DeviceJobStateAttributes.IS_CANCELLABLE);
    }

    public boolean isCloseable() {
        return this.attributes.contains(DeviceJobStateAttributes.IS_CLOSEABLE);
    }

    public boolean isPrintCopyJobChargeable() {
        return this.attributes.contains(DeviceJobStateAttributes.CHARGEABLE_PRINT_COPY_JOB);
    }

    public @Nullable EJOBSTATUSTYPE getDeviceStatus() {
        return deviceStatus;
    }

}
