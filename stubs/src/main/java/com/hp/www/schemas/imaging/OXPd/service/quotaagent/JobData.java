// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.quotaagent;

import com.hp.www.schemas.imaging.OXPd.domain.job.JobCategory;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobDataSource;
import com.hp.www.schemas.imaging.OXPd.domain.security.ExtendedUserInfo;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobData {

    protected String jobId;
    protected JobCategory jobCategory;
    protected JobDataSource dataSource;
    protected ExtendedUserInfo extendedUserInfo;

    public JobData() {
    }

    public JobData(final String jobId, final JobCategory jobCategory, final JobDataSource dataSource, final ExtendedUserInfo extendedUserInfo) {
        this.jobId = jobId;
        this.jobCategory = jobCategory;
        this.dataSource = dataSource;
        this.extendedUserInfo = extendedUserInfo;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(final String value) {
        this.jobId = value;
    }

    public JobCategory getJobCategory() {
        return jobCategory;
    }

    public void setJobCategory(final JobCategory value) {
        this.jobCategory = value;
    }

    public JobDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(final JobDataSource value) {
        this.dataSource = value;
    }

    public ExtendedUserInfo getExtendedUserInfo() {
        return extendedUserInfo;
    }

    public void setExtendedUserInfo(final ExtendedUserInfo value) {
        this.extendedUserInfo = value;
    }

    @Override
    public String toString() {
        return "JobData{" + "jobId=" + jobId
                + ", jobCategory=" + jobCategory
                + ", dataSource=" + dataSource
                + ", extendedUserInfo=" + extendedUserInfo + "}";
    }
}
