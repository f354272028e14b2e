// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import com.hp.www.schemas.imaging.OXPd.common.Timestamp;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobCategory;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDataSource;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDoneStatus;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobInfo {

    protected JobCategory jobCategory;
    protected JobDataSource jobDataSource;
    protected JobDoneStatus jobDoneStatus;
    protected Timestamp jobDoneTimestamp;
    protected JobDestinations jobDestinations;
    protected String deviceJobName;

    public JobInfo() {
    }

    public JobInfo(final JobCategory jobCategory, final JobDataSource jobDataSource, final JobDoneStatus jobDoneStatus, final Timestamp jobDoneTimestamp, final JobDestinations jobDestinations, final String deviceJobName) {
        this.jobCategory = jobCategory;
        this.jobDataSource = jobDataSource;
        this.jobDoneStatus = jobDoneStatus;
        this.jobDoneTimestamp = jobDoneTimestamp;
        this.jobDestinations = jobDestinations;
        this.deviceJobName = deviceJobName;
    }

    public JobCategory getJobCategory() {
        return jobCategory;
    }

    public void setJobCategory(final JobCategory value) {
        this.jobCategory = value;
    }

    public JobDataSource getJobDataSource() {
        return jobDataSource;
    }

    public void setJobDataSource(final JobDataSource value) {
        this.jobDataSource = value;
    }

    public JobDoneStatus getJobDoneStatus() {
        return jobDoneStatus;
    }

    public void setJobDoneStatus(final JobDoneStatus value) {
        this.jobDoneStatus = value;
    }

    public Timestamp getJobDoneTimestamp() {
        return jobDoneTimestamp;
    }

    public void setJobDoneTimestamp(final Timestamp value) {
        this.jobDoneTimestamp = value;
    }

    public JobDestinations getJobDestinations() {
        return jobDestinations;
    }

    public void setJobDestinations(final JobDestinations value) {
        this.jobDestinations = value;
    }

    public String getDeviceJobName() {
        return deviceJobName;
    }

    public void setDeviceJobName(final String value) {
        this.deviceJobName = value;
    }

    @Override
    public String toString() {
        return "JobInfo{" + "jobCategory=" + jobCategory
                + ", jobDataSource=" + jobDataSource
                + ", jobDoneStatus=" + jobDoneStatus
                + ", jobDoneTimestamp=" + jobDoneTimestamp
                + ", jobDestinations=" + jobDestinations
                + ", deviceJobName=" + deviceJobName + "}";
    }
}
