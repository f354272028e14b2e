/*
 * Holds one job under monitoring together with the latest per-entry results reported by the
 * device, so a monitor can tell when every entry has finished. Results sit in a list indexed by
 * entry order minus one. Replacing the job through setJob empties that list, so results from an
 * earlier device job are not mixed with the new one.
 */
package com.brarorex.device.web.sharposa.monitor;

import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceJobState;
import com.brarorex.device.web.sharposa.session.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MonitoredJob {

    private Job job;
    private List<DeviceJobResult> deviceJobResultList;

    public MonitoredJob(Job job) {
        setJob(job);
    }

    public boolean isCompleted() {
        // Returns false while no results have arrived, because allMatch on an empty stream would
        // return true.
        return !deviceJobResultList.isEmpty()
                && deviceJobResultList.stream().allMatch(DeviceJobResult::isCompleted);
    }

    public List<DeviceJobResult> getDeviceJobResultList() {
        return deviceJobResultList != null && !deviceJobResultList.isEmpty()
                ? Collections.unmodifiableList(deviceJobResultList)
                : Collections.emptyList();
    }

    public void updateDeviceJobResultList(List<DeviceJobResult> jobResultList) {
        if (jobResultList.isEmpty()) {
            return;
        }

        for (DeviceJobResult deviceJobResult : jobResultList) {
            // The first incoming result sizes the list. For example, with entry number 3, entries
            // 1 to 3 are filled with undetermined placeholders before any real result is stored.
            if (deviceJobResultList.isEmpty()) {
                // Create dummy entries based on the incoming entry total.
                deviceJobResultList = new ArrayList<>(deviceJobResult.getEntryNumber());
                for (int entryOrder = 1; entryOrder <= deviceJobResult.getEntryNumber(); entryOrder++) {
                    deviceJobResultList.add(new DeviceJobResult(
                            DeviceJobState.STATUS_CANNOT_BE_DETERMINED,
                            entryOrder,
                            deviceJobResult.getEntryNumber(),
                            Collections.emptyList()
                    ));
                }
            }

            // Rejects orders outside 1 to size, and any result whose entry total differs from the
            // total that sized the list.
            if (deviceJobResult.getEntryOrder() <= 0
                    || deviceJobResult.getEntryOrder() > deviceJobResultList.size()
                    || deviceJobResult.getEntryNumber() != deviceJobResultList.size()) {
                throw new IllegalArgumentException(String.format(
                        "Received entry with order %d and number %d when max of %d expected",
                        deviceJobResult.getEntryOrder(),
                        deviceJobResult.getEntryNumber(),
                        jobResultList.size()
                ));
            }

            int index = deviceJobResult.getEntryOrder() - 1;
            // A result is stored only when its state differs from the stored one, so a repeat of
            // the same state keeps the earlier object.
            if (deviceJobResultList.get(index).getDeviceJobState() != deviceJobResult.getDeviceJobState()) {
                deviceJobResultList.set(index, deviceJobResult);
            }
        }
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
        this.deviceJobResultList = new ArrayList<>();
    }
}
