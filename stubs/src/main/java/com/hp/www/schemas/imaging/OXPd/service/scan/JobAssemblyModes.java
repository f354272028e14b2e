// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobAssemblyModes {

    protected List<JobAssemblyMode> jobAssemblyMode;

    public JobAssemblyModes() {
    }

    public JobAssemblyModes(final List<JobAssemblyMode> jobAssemblyMode) {
        this.jobAssemblyMode = jobAssemblyMode;
    }

    public List<JobAssemblyMode> getJobAssemblyMode() {
        if (jobAssemblyMode == null) {
            jobAssemblyMode = new ArrayList<>();
        }
        return jobAssemblyMode;
    }

    @Override
    public String toString() {
        return "JobAssemblyModes{" + "jobAssemblyMode=" + jobAssemblyMode + "}";
    }
}
