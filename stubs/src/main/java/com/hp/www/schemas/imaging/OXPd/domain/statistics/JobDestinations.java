// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import com.hp.www.schemas.imaging.OXPd.domain.job.JobDestination;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobDestinations {

    protected List<JobDestination> destination;

    public JobDestinations() {
    }

    public JobDestinations(final List<JobDestination> destination) {
        this.destination = destination;
    }

    public List<JobDestination> getDestination() {
        if (destination == null) {
            destination = new ArrayList<>();
        }
        return destination;
    }

    @Override
    public String toString() {
        return "JobDestinations{" + "destination=" + destination + "}";
    }
}
