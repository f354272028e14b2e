/*
 * Wraps a Fuji Xerox device's SOAP services (XCP plugin, CSV, status config, job log and job)
 * behind one object bound to a single host and admin account. Each public call hands a lambda to a
 * service's callService, and the lambda works on the port; the protected overloads take the port
 * directly and hold the request and response handling. The constructor reads device and product
 * information from the device right away, so building an instance needs a reachable device. Job
 * lookups combine the device's in-memory job list with its numbered job logs. Power-state changes
 * run inside an exclusive session that is always closed afterwards.
 */
package com.brarorex.device.web.fujixerox.soap;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.brarorex.device.web.fujixerox.FujiXeroxExtDeviceAdminDetails;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJob;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobList;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobLogInfo;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobLogList;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobLogStatus;
import com.brarorex.device.web.fujixerox.job.JobInfoParser;
import com.brarorex.device.web.fujixerox.scan.FujiXeroxScanCapabilities;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapCsvService;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapJobLogService;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapJobService;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapService;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapStatusConfigService;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapXCPPluginService;
import com.brarorex.device.web.fujixerox.util.APIUtils;
import com.brarorex.device.web.fujixerox.util.FujiXeroxConstants;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;

import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import jp.co.fujixerox._2003._12.ssm.management.job.JobInfo;
import jp.co.fujixerox._2003._12.ssm.management.job.wsdl.JobPortType;
import jp.co.fujixerox._2003._12.ssm.management.joblog.JobLogInfo;
import jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl.JobLogPortType;
import jp.co.fujixerox._2003._12.ssm.management.state.StateTypeEnum;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.Attribute;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.ConfigObject;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.SetAttributeResult;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.SetAttributeResultTypeEnum;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl.StatusConfigPortType;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.wsdl.CsvPortType;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;
import jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;
import jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginPortType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods for invoking Fuji Xerox SOAP services.
 */
public class SoapOutbound {

    private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);
    private final JobInfoParser jobInfoParser;
    private final FujiXeroxSoapService<XCPPluginPortType> xcpPluginService;
    private final FujiXeroxExtDeviceAdminDetails adminDetails;
    private final FujiXeroxSoapService<CsvPortType> csvService;
    private final FujiXeroxSoapService<StatusConfigPortType> statusConfigService;
    private final FujiXeroxSoapService<JobLogPortType> jobLogService;
    private final FujiXeroxSoapService<JobPortType> jobService;
    /**
     * Filled once during construction and returned unchanged by getDeviceInfo and getProductInfo,
     * so these are snapshots from when the object was built.
     */
    private final FujiXeroxDeviceInfo deviceInfo;
    private final FujiXeroxProductInfo productInfo;

    /**
     * Creates every service from the same hostname, admin user and password. The debug logging
     * runs after the delegated constructor, so both info objects have already been fetched by
     * then.
     */
    public SoapOutbound(FujiXeroxExtDeviceAdminDetails adminDetails, JobInfoParser jobInfoParser) throws SetupException {
        this(adminDetails,
                jobInfoParser,
                new FujiXeroxSoapXCPPluginService(adminDetails.getHostname(), adminDetails.getAdminUser(), adminDetails.getAdminPassword()),
                new FujiXeroxSoapCsvService(adminDetails.getHostname(), adminDetails.getAdminUser(), adminDetails.getAdminPassword()),
                new FujiXeroxSoapStatusConfigService(adminDetails.getHostname(), adminDetails.getAdminUser(), adminDetails.getAdminPassword()),
                new FujiXeroxSoapJobLogService(adminDetails.getHostname(), adminDetails.getAdminUser(), adminDetails.getAdminPassword()),
                new FujiXeroxSoapJobService(adminDetails.getHostname(), adminDetails.getAdminUser(), adminDetails.getAdminPassword())
        );
        logger.debug("Device info: {}", deviceInfo);
        logger.debug("Product info: {}", productInfo);
    }

    protected SoapOutbound(FujiXeroxExtDeviceAdminDetails adminDetails, JobInfoParser jobInfoParser,
                           FujiXeroxSoapService<XCPPluginPortType> xcpPluginService,
                           FujiXeroxSoapService<CsvPortType> csvService,
                           FujiXeroxSoapService<StatusConfigPortType> statusConfigService,
                           FujiXeroxSoapService<JobLogPortType> jobLogService,
                           FujiXeroxSoapService<JobPortType> jobService) throws SetupException {
        this.adminDetails = adminDetails;
        this.jobInfoParser = jobInfoParser;
        this.xcpPluginService = xcpPluginService;
        this.csvService = csvService;
        this.statusConfigService = statusConfigService;
        this.jobLogService = jobLogService;
        this.jobService = jobService;
        // The service fields must be assigned before these two calls, because both go through
        // statusConfigService. If either call fails, construction fails with SetupException and no
        // instance is returned.
        this.deviceInfo = getDeviceInformation();
        this.productInfo = getProductInformation();
    }

    /**
     * Callers must check for null, which marks a transport-level failure and is distinct from an
     * empty plugin list; any other SetupException is rethrown unchanged.
     */
    @Nullable
    public List<PluginInformation> listPlugins() throws SetupException {
        try {
            return getXcpPlugin(null);
        } catch (SetupException ex) {
            // A transport failure yields null instead of an error
            if (Throwables.getRootCause(ex) instanceof ClientTransportException) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * The identifiers list is passed to the port unchanged, null included; listPlugins and
     * getInstalledPlugins both pass null.
     */
    public List<PluginInformation> getXcpPlugin(@Nullable List<String> identifiers) throws SetupException {
        return xcpPluginService.callService(port -> getXcpPlugin(port, identifiers));
    }

    protected List<PluginInformation> getXcpPlugin(XCPPluginPortType port, List<String> identifiers) {
        try {
            // The port's checked Fault is wrapped in an unchecked WebServiceException so that it
            // can leave the lambda given to callService.
            return port.getXCPPlugin(null, identifiers, null);
        } catch (Fault e) {
            throw new WebServiceException(e);
        }
    }

    public List<ListCsvFolderResponse.Folder> listCsvFolder(@Nullable String folderName) throws SetupException {
        return csvService.callService((port) -> listCsvFolder(folderName, port));
    }

    protected List<ListCsvFolderResponse.Folder> listCsvFolder(@Nullable String folderName, CsvPortType port) {
        // These holders are JAX-WS out parameters that the port fills in; the context value is
        // never read afterwards.
        final Holder<String> context = new Holder<>();
        final Holder<List<ListCsvFolderResponse.Folder>> folderHolder = new Holder<>();
        final Holder<jp.co.fujixerox._2003._12.ssm.management.Fault> faultHolder = new Holder<>();

        port.listCsvFolder(null, folderName, context, faultHolder, folderHolder);
        // A fault is checked before the folder list is read, and whatever APIUtils.handleFault
        // returns becomes the result.
        if (faultHolder.value != null) {
            return APIUtils.handleFault(faultHolder.value);
        }

        return folderHolder.value;
    }

    public List<ListCsvResponse.Service> listCsv(@Nullable String name) throws SetupException {
        return csvService.callService(port -> listCsv(name, port));
    }

    protected List<ListCsvResponse.Service> listCsv(@Nullable String name, CsvPortType port) {
        final Holder<String> context = new Holder<>();
        final Holder<List<ListCsvResponse.Service>> services = new Holder<>();
        final Holder<jp.co.fujixerox._2003._12.ssm.management.Fault> fault = new Holder<>();

        port.listCsv(null, name, context, fault, services);
        // Same fault-first order as listCsvFolder: the service list is only returned when the port
        // reported no fault.
        if (fault.value != null) {
            return APIUtils.handleFault(fault.value);
        }

        return services.value;
    }

    public FujiXeroxProductInfo getProductInformation() throws SetupException {
        return statusConfigService.callService(this::getProductInformation);
    }

    protected FujiXeroxProductInfo getProductInformation(StatusConfigPortType port) throws SetupException {
        ConfigObject obj = new ConfigObject();
        // The request asks for one named config object. The holder is in/out, so after
        // getAttribute, holder.value holds the device's reply rather than the request list.
        obj.setName("urn:fujixerox:names:ssm:1.0:management:productInformation");

        Holder<List<ConfigObject>> holder = new Holder<>(Collections.singletonList(obj));
        port.getAttribute(holder);

        // An empty reply becomes a SetupException naming the host, so getFirst below always has an
        // element to read.
        if (holder.value.isEmpty()) {
            throw new SetupException("No product info returned for device: " + adminDetails.getHostname());
        }

        FujiXeroxProductInfo info = new FujiXeroxProductInfo();
        // The attributes of the first returned object are copied by FujiXeroxUtils.setProperties
        // onto a fresh info object.
        FujiXeroxUtils.setProperties(info, holder.value.getFirst().getAttributes());
        return info;
    }

    public FujiXeroxDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public FujiXeroxProductInfo getProductInfo() {
        return productInfo;
    }

    public String getDeviceName() {
        return adminDetails.getDevicename();
    }

    public String getDeviceHostName() {
        return adminDetails.getHostname();
    }

    public long getDeviceId() {
        return adminDetails.getDeviceId();
    }

    /**
     * Filtering happens locally after the full retrieval. Stream.toList returns an unmodifiable
     * list.
     */
    public List<PluginInformation> getInstalledPluginsWithFilter(List<String> pluginIds, Predicate<PluginInformation> filter) throws SetupException {
        return getXcpPlugin(pluginIds)
                .stream()
                .filter(filter)
                .toList();
    }

    public FujiXeroxDeviceInfo getDeviceInformation() throws SetupException {

        // getDeviceConfig throws on an empty reply, so getFirst reads the object returned for the
        // root name.
        List<ConfigObject> configObjects = getDeviceConfig("urn:fujixerox:names:ssm:1.0:management:root");

        FujiXeroxDeviceInfo info = new FujiXeroxDeviceInfo();
        FujiXeroxUtils.setProperties(info, configObjects.getFirst().getAttributes());

        return info;
    }

    public List<ConfigObject> getDeviceConfig(String... names) throws SetupException {
        return statusConfigService.callService((port) -> getDeviceConfig(port, names));
    }

    /**
     * Builds one request object per name, in argument order. With no names, the request is an
     * empty list, and an empty reply is turned into a SetupException.
     */
    protected List<ConfigObject> getDeviceConfig(StatusConfigPortType port, String... names) throws SetupException {
        List<ConfigObject> objs = Lists.newArrayList();
        for (String name : names) {
            ConfigObject obj = new ConfigObject();
            obj.setName(name);
            objs.add(obj);
        }

        Holder<List<ConfigObject>> holder = new Holder<>(objs);
        port.getAttribute(holder);

        if (holder.value.isEmpty()) {
            throw new SetupException("No device info returned for device: " + adminDetails.getHostname());
        }

        return holder.value;
    }

    /**
     * Same as the four-argument form with sessionReleaseRequired set to true.
     */
    public <T> T withExclusiveSession(ExclusiveSessionCallable<T> callable, int expireSeconds, boolean jobRestriction) throws SetupException {
        return this.withExclusiveSession(callable, expireSeconds, jobRestriction, true);
    }

    /**
     * The session is built before the try block, so if build throws there is nothing to close.
     * Once it is built, finally closes it whether the callable returns or throws.
     */
    public <T> T withExclusiveSession(ExclusiveSessionCallable<T> callable, int expireSeconds, boolean jobRestriction, boolean sessionReleaseRequired) throws SetupException {
        ExclusiveSession session = ExclusiveSessionBuilder.builder(this)
                .expireSeconds(expireSeconds)
                .jobRestriction(jobRestriction)
                .setSessionReleaseRequired(sessionReleaseRequired)
                .build();

        try {
            return callable.call(session);
        } finally {
            session.close();
        }
    }

    public void operateService(StateTypeEnum state, int waitSeconds) throws SetupException {
        // For POWER_OFF, REBOOT and SHUTDOWN, the session is opened with sessionReleaseRequired
        // false; for every other state it is true. The session always uses a 120-second expiry and
        // job restriction enabled.
        boolean shuttingDown = EnumSet.of(StateTypeEnum.POWER_OFF, StateTypeEnum.REBOOT, StateTypeEnum.SHUTDOWN).contains(state);
        withExclusiveSession(session -> {
            session.operateService(state, waitSeconds);
            return null;
        }, 120, true, !shuttingDown);
    }

    public List<String> getInstalledPluginIds() throws SetupException {
        // Keeps the order of getInstalledPlugins and maps each entry to its identifier.
        return getInstalledPlugins().stream().map(PluginInformation::getIdentifier).toList();
    }

    public List<PluginInformation> getInstalledPlugins() throws SetupException {
        // Passes null identifiers to the device. commons-lang startsWith returns false for a null
        // identifier, so such entries are dropped.
        return getInstalledPluginsWithFilter(null, pi -> StringUtils.startsWith(pi.getIdentifier(), "biz.papercut.pcng.ext.device.fx"));
    }

    protected FujiXeroxExtDeviceAdminDetails getAdminDetails() {
        return adminDetails;
    }

    protected FujiXeroxSoapService<CsvPortType> getCsvService() {
        return csvService;
    }

    protected FujiXeroxSoapService<XCPPluginPortType> getXcpPluginService() {
        return xcpPluginService;
    }

    public FujiXeroxAuthConfig getDeviceAuthenticationConfig() throws SetupException {
        List<ConfigObject> configObjects = getDeviceConfig("urn:fujixerox:names:ssm:1.0:management:AccountConfiguration");

        FujiXeroxAuthConfig config = new FujiXeroxAuthConfig();
        FujiXeroxUtils.setProperties(config, configObjects.getFirst().getAttributes());
        return config;
    }

    /**
     * Polls listCsvFolder repeatedly, with no pause between calls, until the first folder's state
     * is something other than UPDATING. A missing folder or an EMPTY state throws
     * IllegalStateException from Preconditions, and any other state ends the loop.
     */
    public void waitForServiceFolder(String serviceName) throws SetupException {
        FujiXeroxConstants.FolderState authFolderState;
        do {
            // Get state
            List<ListCsvFolderResponse.Folder> authFolder = listCsvFolder(serviceName);
            Preconditions.checkState(!authFolder.isEmpty(), "The folder for service: " + serviceName + " doesn't exist");

            authFolderState = APIUtils.getState(authFolder.getFirst());
            Preconditions.checkState(authFolderState != FujiXeroxConstants.FolderState.EMPTY, "Custom service folder empty after creation");
        } while (authFolderState == FujiXeroxConstants.FolderState.UPDATING);
    }

    public boolean setAuthenticationMode(boolean enableCustomLogin) throws SetupException {
        FujiXeroxAuthConfig config = new FujiXeroxAuthConfig();
        // Custom login turns on copy, scan and FAX auditron together. Auditron mode and print
        // auditron are always Off or false, whichever way the flag is set.
        config.setAuthenticationMode(enableCustomLogin ? "Custom" : "Off");
        config.setAuditronMode("Off");
        config.setCopyAuditron(enableCustomLogin);
        config.setPrintAuditron(false);
        config.setScanAuditron(enableCustomLogin);
        config.setFAXAuditron(enableCustomLogin);

        SetAttributeResult result = setDeviceAuthenticationConfig(config);
        logger.debug("set authentication mode, config={}, status={}", config, result.getStatus());
        // Returns true only when the device reports NEED_REBOOT; every other status, success
        // included, gives false.
        return result.getStatus() == SetAttributeResultTypeEnum.NEED_REBOOT;
    }

    private SetAttributeResult setDeviceAuthenticationConfig(FujiXeroxAuthConfig config) throws SetupException {
        ConfigObject obj = new ConfigObject();
        obj.setName("urn:fujixerox:names:ssm:1.0:management:AccountConfiguration");

        // The config is turned into attributes by FujiXeroxUtils.getProperties and sent as a
        // single AccountConfiguration object.
        List<Attribute> attrs = FujiXeroxUtils.getProperties(config);
        obj.getAttributes().addAll(attrs);

        return setDeviceConfig(Collections.singletonList(obj));
    }

    private SetAttributeResult setDeviceConfig(List<ConfigObject> configs) throws SetupException {
        return statusConfigService.callService(port -> port.setAttribute(configs));
    }

    /**
     * Reports the newest job position by reading the in-memory job list first (with -1 as the last
     * job number) and falling back to the newest log only when memory holds no jobs.
     */
    public FujiXeroxJobLogStatus getJobLogStatus() throws SetupException {
        FujiXeroxJobLogInfo jobLogInfo = getJobLogInfo();

        FujiXeroxJobList jobList = getJobListInMemory(-1);
        // The log is read only when a newest log number of 0 or more is reported. For example,
        // with memory empty and newest log 3, jobList becomes the parsed contents of log 3.
        if (jobList.getJobList().isEmpty() && jobLogInfo.getNewestLogNumber() >= 0) {
            jobList = getJobLog(jobLogInfo.getNewestLogNumber());
        }

        FujiXeroxJobLogStatus status; // status for the last job in the last log

        // If both sources are empty, a default status is returned; otherwise the status holds the
        // list's last key together with the newest log number.
        if (jobList.getJobList().isEmpty()) {
            status = new FujiXeroxJobLogStatus();
        } else {
            status = new FujiXeroxJobLogStatus(jobList.getLastKey(), jobLogInfo.getNewestLogNumber());
        }

        return status;
    }

    public FujiXeroxJobLogInfo getJobLogInfo() throws SetupException {
        return jobLogService.callService(this::getJobLogInfo);
    }

    protected FujiXeroxJobLogInfo getJobLogInfo(JobLogPortType port) {
        JobLogInfo jobLogInfo = port.getJobLogInfo();
        // BigInteger.intValue keeps only the low 32 bits, so the numbers are assumed to fit in an
        // int.
        return new FujiXeroxJobLogInfo(jobLogInfo.getNewestLogNumber().intValue(), jobLogInfo.getOldestLogNumber().intValue());
    }

    public FujiXeroxJobList getJobLog(int jobLogNumber) throws SetupException {
        logger.debug("Get job log {}", jobLogNumber);
        // Uses the one-argument getJobList, so log entries are parsed without any last-job-number
        // cutoff.
        return jobLogService.callService(port -> getJobList(port.getJobLog(BigInteger.valueOf(jobLogNumber))));
    }

    /**
     * Each JobInfo goes through the parser in device order with lastJobNo passed along. Entries
     * for which the parser returns empty are left out of the list.
     */
    protected FujiXeroxJobList getJobList(List<JobInfo> jobInfoList, long lastJobNo) {
        FujiXeroxJobList jobList = new FujiXeroxJobList();
        jobInfoList.forEach(i -> jobInfoParser.parseJobInfo(i, lastJobNo).ifPresent(jobList::addJobToList));
        return jobList;
    }

    protected FujiXeroxJobList getJobList(List<JobInfo> jobInfoList) {
        FujiXeroxJobList jobList = new FujiXeroxJobList();
        jobInfoList.forEach(i -> jobInfoParser.parseJobInfo(i).ifPresent(jobList::addJobToList));
        return jobList;
    }

    public Optional<FujiXeroxJob> getJob(String jobId) throws SetupException {
        // Device memory first, then the logs
        Optional<FujiXeroxJob> jobInMemory = getJobInMemory(jobId);
        // A job found in memory skips the log scan entirely, which can take one SOAP call per log.
        return jobInMemory.isPresent() ? jobInMemory : getJobFromLogs(jobId);
    }

    protected Optional<FujiXeroxJob> getJobFromLogs(String jobId) throws SetupException {
        logger.debug("Job {} not in device memory, find in device logs.", jobId);
        FujiXeroxJobLogInfo jobLogInfo = getJobLogInfo();
        FujiXeroxJob fujiXeroxJob = null;
        // Scans from the newest log down to log 0 and stops after the log that holds the job. For
        // example, with newest 5 and the job in log 3, logs 5, 4 and 3 are fetched. The lower
        // bound is 0, not the oldest log number.
        for (int i = jobLogInfo.getNewestLogNumber(); i >= 0 && fujiXeroxJob == null; --i) {
            FujiXeroxJobList jobList = getJobLog(i);
            for (FujiXeroxJob job : jobList.getJobList().values()) {
                if (jobId.equals(job.getJobId())) {
                    logger.debug("Found job {} in log no {}", jobId, i);
                    fujiXeroxJob = job;
                    break;
                }
            }
        }
        // Returns empty when no log from the newest down to 0 has an entry whose job id equals
        // jobId.
        return fujiXeroxJob != null ? Optional.of(fujiXeroxJob) : Optional.empty();
    }

    protected Optional<FujiXeroxJob> getJobInMemory(String jobId) throws SetupException {
        logger.debug("Find job {} in device memory", jobId);
        return jobService.callService((port) -> getJobInMemory(jobId, port));
    }

    protected Optional<FujiXeroxJob> getJobInMemory(final String jobId, JobPortType port) {
        // The job id goes in the fourth filter position and the other filters are null. Only the
        // first returned entry is parsed, and the parser may still return empty.
        List<JobInfo> jobInfoList = port.getJobList(null, null, null, jobId, null, null, null, null);
        if (jobInfoList.isEmpty()) {
            return Optional.empty();
        }
        return jobInfoParser.parseJobInfo(jobInfoList.getFirst());
    }

    /**
     * Gathers jobs newer than a saved position, or all jobs when no position is given. lastLogNo
     * and lastJobNo must be both null or both set.
     */
    public FujiXeroxJobLogList getJobLogList(@Nullable Integer lastLogNo, @Nullable String lastJobNo) throws SetupException {
        logger.debug("getJobLogList: lastLogNo={}, lastJobNo={}", lastLogNo, lastJobNo);

        FujiXeroxJobLogInfo jobLogInfo = getJobLogInfo();
        // The result carries the newest log number and the given lastJobNo.
        FujiXeroxJobLogList jobLogList = new FujiXeroxJobLogList(jobLogInfo.getNewestLogNumber(), lastJobNo);

        int startLogNo;
        if (lastLogNo != null && lastJobNo != null) {
            // Resumes at the log after the saved one. For example, with lastLogNo 4 and newest 6,
            // logs 5 and 6 are read.
            startLogNo = lastLogNo + 1;
        } else if (lastLogNo == null && lastJobNo == null) {
            // Starting from scratch, begin at the oldest log
            startLogNo = jobLogInfo.getOldestLogNumber();
        } else {
            // Exactly one of the two position values is null, which leaves no usable start point.
            throw new SetupException("Missing last log number. Can not retrieve jobs.");
        }

        // The upper bound is inclusive. When the start is past the newest log, no logs are read
        // and only the in-memory list is added.
        for (int i = startLogNo; i <= jobLogInfo.getNewestLogNumber(); i++) {
            jobLogList.addJobLog(getJobLog(i));
        }

        // A null lastJobNo becomes -1. A non-numeric string makes Long.parseLong throw
        // NumberFormatException.
        long lastJobNum = lastJobNo != null ? Long.parseLong(lastJobNo) : -1;
        jobLogList.addJobLog(getJobListInMemory(lastJobNum));

        return jobLogList;
    }

    public FujiXeroxJobList getJobListInMemory(long lastJobNo) throws SetupException {
        logger.debug("Get job list from memory.");
        // With all filter arguments null, the port call returns the whole in-memory list, which is
        // parsed against lastJobNo.
        return jobService.callService(port -> getJobList(port.getJobList(null, null, null, null, null, null, null, null), lastJobNo));
    }

    public String getDeviceUid() {
        // Joins serial number and device name with a hyphen, trimming each and turning null into
        // an empty string. For example, " ABC " and "dev" give "ABC-dev", and a null serial with
        // "dev" gives "-dev".
        return String.format("%s-%s", StringUtils.trimToEmpty(getProductInfo().getSerialNumber()), StringUtils.trimToEmpty(getDeviceInfo().getName()));
    }

    public FujiXeroxScanCapabilities getScannerCapabilities() throws SetupException {
        return statusConfigService.callService(this::getScannerCapabilities);
    }

    /**
     * Follows the same single-object getAttribute pattern as getProductInformation, but hands the
     * first object's attributes to the FujiXeroxScanCapabilities constructor.
     */
    protected FujiXeroxScanCapabilities getScannerCapabilities(StatusConfigPortType port) throws SetupException {
        ConfigObject obj = new ConfigObject();
        obj.setName("urn:fujixerox:names:ssm:1.0:management:scannerCapability");

        Holder<List<ConfigObject>> holder = new Holder<>(Collections.singletonList(obj));
        port.getAttribute(holder);

        if (holder.value.isEmpty()) {
            throw new SetupException("No scanner info returned for device: " + adminDetails.getHostname());
        }

        return new FujiXeroxScanCapabilities(holder.value.getFirst().getAttributes());
    }
}
