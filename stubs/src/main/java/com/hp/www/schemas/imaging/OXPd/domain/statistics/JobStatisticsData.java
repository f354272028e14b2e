// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import com.hp.www.schemas.imaging.OXPd.domain.security.ExtendedUserInfo;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobStatisticsData {

    protected JobInfo jobInfo;
    protected ExtendedUserInfo extendedUserInfo;
    protected PrintInfo printInfo;
    protected ScanInfo scanInfo;
    protected EmailInfo emailInfo;
    protected FolderInfos folderInfos;
    protected HTTPInfos httpInfos;

    public JobStatisticsData() {
    }

    public JobStatisticsData(final JobInfo jobInfo, final ExtendedUserInfo extendedUserInfo, final PrintInfo printInfo, final ScanInfo scanInfo, final EmailInfo emailInfo, final FolderInfos folderInfos, final HTTPInfos httpInfos) {
        this.jobInfo = jobInfo;
        this.extendedUserInfo = extendedUserInfo;
        this.printInfo = printInfo;
        this.scanInfo = scanInfo;
        this.emailInfo = emailInfo;
        this.folderInfos = folderInfos;
        this.httpInfos = httpInfos;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(final JobInfo value) {
        this.jobInfo = value;
    }

    public ExtendedUserInfo getExtendedUserInfo() {
        return extendedUserInfo;
    }

    public void setExtendedUserInfo(final ExtendedUserInfo value) {
        this.extendedUserInfo = value;
    }

    public PrintInfo getPrintInfo() {
        return printInfo;
    }

    public void setPrintInfo(final PrintInfo value) {
        this.printInfo = value;
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    public void setScanInfo(final ScanInfo value) {
        this.scanInfo = value;
    }

    public EmailInfo getEmailInfo() {
        return emailInfo;
    }

    public void setEmailInfo(final EmailInfo value) {
        this.emailInfo = value;
    }

    public FolderInfos getFolderInfos() {
        return folderInfos;
    }

    public void setFolderInfos(final FolderInfos value) {
        this.folderInfos = value;
    }

    public HTTPInfos getHttpInfos() {
        return httpInfos;
    }

    public void setHttpInfos(final HTTPInfos value) {
        this.httpInfos = value;
    }

    @Override
    public String toString() {
        return "JobStatisticsData{" + "jobInfo=" + jobInfo
                + ", extendedUserInfo=" + extendedUserInfo
                + ", printInfo=" + printInfo
                + ", scanInfo=" + scanInfo
                + ", emailInfo=" + emailInfo
                + ", folderInfos=" + folderInfos
                + ", httpInfos=" + httpInfos + "}";
    }
}
