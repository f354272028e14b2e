/*
 * Pairs one device job with the per-entry results the device reports for it, so a monitor loop can
 * tell when every entry has finished. Results start empty; the first non-empty report sizes the
 * list to the reported entry count and pre-fills placeholders, and later reports overwrite the
 * slot matching each entry's 1-based order. Replacing the job through setJob discards all
 * collected results, so the next report rebuilds the list from scratch.
 */
package com.brarorex.device.web.sharposan2.monitor;

import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.device.web.sharposan2.session.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class MonitoredJob {

    @NotNull
    private Job job;
    @NotNull
    private List<DeviceJobResult> deviceJobResultList;

    public MonitoredJob(final Job job) {
        setJob(job);
    }

    public boolean isCompleted() {
        // An empty list counts as not completed, since no report has arrived yet; otherwise every
        // slot, placeholders included, must be completed.
        return !deviceJobResultList.isEmpty() && deviceJobResultList.stream().allMatch(DeviceJobResult::isCompleted);
    }

    @NotNull
    public List<DeviceJobResult> getDeviceJobResultList() {
        // Callers get a read-only view or an empty list, so only updateDeviceJobResultList changes
        // the slots.
        return !(deviceJobResultList == null || deviceJobResultList.isEmpty()) ? Collections.unmodifiableList(deviceJobResultList) : Collections.emptyList();
    }

    public void updateDeviceJobResultList(@NotNull final List<DeviceJobResult> jobResultList) {
        if (jobResultList.isEmpty()) {
            return;
        }

        for (DeviceJobResult deviceJobResult : jobResultList) {
            if (deviceJobResultList.isEmpty()) {
                // Pre-fill one undetermined result per entry until the device reports it
                deviceJobResultList = new ArrayList<>(deviceJobResult.getEntryNumber());
                for (int entryOrder = 1; entryOrder <= deviceJobResult.getEntryNumber(); entryOrder++) {
                    deviceJobResultList.add(new DeviceJobResult(DeviceJobState.STATUS_CANNOT_BE_DETERMINED, entryOrder, deviceJobResult.getEntryNumber(), Collections.emptyList()));
                }
            }

            // Rejects an order outside 1..size or a total that differs from the pre-filled size;
            // with 3 slots, order 4 or number 2 throws, and entries earlier in the same batch keep
            // their updates.
            if (deviceJobResult.getEntryOrder() <= 0 || deviceJobResult.getEntryOrder() > deviceJobResultList.size() || deviceJobResult.getEntryNumber() != deviceJobResultList.size()) {
                throw new IllegalArgumentException(String.format(
                        "Received entry with order %d and number %d when max of %d expected",
                        deviceJobResult.getEntryOrder(), deviceJobResult.getEntryNumber(), jobResultList.size()));
            }

            final int index = deviceJobResult.getEntryOrder() - 1;
            // Replaces a slot only when the state changes, so an entry reported again with the
            // same state keeps the result object stored first.
            if (deviceJobResultList.get(index).getDeviceJobState() != deviceJobResult.getDeviceJobState()) {
                deviceJobResultList.set(index, deviceJobResult);
            }
        }
    }

    public Job getJob() {
        return job;
    }

    public void setJob(final Job job) {
        this.job = job;
        // A new job always starts with no results, even if the previous job had collected some.
        this.deviceJobResultList = new ArrayList<>();
    }
}
