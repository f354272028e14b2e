/*
 * Predicate that accepts plugin entries whose status is in a given set, for filtering plugin
 * lists.
 */
package com.brarorex.device.web.fujifilm.util;

import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginStatusEnum;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Simple helper, filter {@link PluginInformation} on a set of {@link PluginStatusEnum}.
 */
public final class PluginStatusFilter implements Predicate<PluginInformation> {

    final Set<PluginStatusEnum> pluginStatus;

    public PluginStatusFilter(final Set<PluginStatusEnum> pluginStatus) {
        this.pluginStatus = pluginStatus;
    }

    @Override
    public boolean test(PluginInformation pi) {
        // The set is kept as passed, so later changes to it alter what this filter accepts.
        return pluginStatus.contains(pi.getStatus());
    }
}
