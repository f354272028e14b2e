/*
 * Wraps the outbound SOAP calls to one device, using five port types: XCP plugin, CSV, status
 * config, job log and job. Each public device call hands a lambda to that port's
 * FujiFilmSoapService.callService, and the lambda receives the live port. The constructor reads
 * device and product information at once and caches it, so an unreachable or faulting device makes
 * construction fail with SetupException. Config is read and written as named ConfigObjects whose
 * attributes FujiFilmUtils maps to and from beans. Job lookups combine the device's in-memory job
 * list with its numbered job logs.
 */
package com.brarorex.device.web.fujifilm.soap;

import biz.papercut.pcng.util.ApplicationException;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvFolderResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.CsvPortType;
import com.fujifilm.fb._2021._03.ssm.management.job.JobInfo;
import com.fujifilm.fb._2021._03.ssm.management.job.wsdl.JobPortType;
import com.fujifilm.fb._2021._03.ssm.management.joblog.JobLogInfo;
import com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.JobLogPortType;
import com.fujifilm.fb._2021._04.ssm.management.common.Responds;
import com.fujifilm.fb._2021._04.ssm.management.state.StateTypeEnum;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.Attribute;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.ConfigObject;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.ObjectGetRequest;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.SetAttributeResult;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.SetAttributeResultTypeEnum;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.StatusConfigPortType;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault;
import com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.XCPPluginPortType;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.brarorex.device.web.fujifilm.FujiFilmExtDeviceAdminDetails;
import com.brarorex.device.web.fujifilm.job.FujiFilmJob;
import com.brarorex.device.web.fujifilm.job.FujiFilmJobList;
import com.brarorex.device.web.fujifilm.job.FujiFilmJobLogInfo;
import com.brarorex.device.web.fujifilm.job.FujiFilmJobLogList;
import com.brarorex.device.web.fujifilm.job.FujiFilmJobLogStatus;
import com.brarorex.device.web.fujifilm.job.JobInfoParser;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanCapabilities;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapCsvService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapJobLogService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapJobService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapStatusConfigService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapXCPPluginService;
import com.brarorex.device.web.fujifilm.util.APIUtils;
import com.brarorex.device.web.fujifilm.util.FujiFilmConstants;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;

import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outbound SOAP calls to the device.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class SoapOutbound {
  private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);

  /**
   * Source of the hostname, admin credentials, device name and device id; the public constructor
   * builds every service from it, and error messages quote its hostname.
   */
  private final FujiFilmExtDeviceAdminDetails adminDetails;

  private final FujiFilmSoapService<CsvPortType> csvService;
  private final FujiFilmSoapService<XCPPluginPortType> xcpPluginService;
  private final FujiFilmSoapService<StatusConfigPortType> statusConfigService;
  private final FujiFilmSoapService<JobLogPortType> jobLogService;
  private final FujiFilmSoapService<JobPortType> jobService;
  /**
   * Filled once by the constructor and returned unchanged by the getters; later device changes are
   * not seen unless getDeviceInformation or getProductInformation is called directly.
   */
  private final FujiFilmDeviceInfo deviceInfo;
  private final FujiFilmProductInfo productInfo;
  private final JobInfoParser jobInfoParser;

  public SoapOutbound(final FujiFilmExtDeviceAdminDetails adminDetails,
                      final JobInfoParser jobInfoParser) throws SetupException {
    // Builds one service per port type, all with the same hostname and admin credentials, then
    // delegates; the debug logging comes after delegation because only then are deviceInfo and
    // productInfo set.
    this(adminDetails, jobInfoParser,
        new FujiFilmSoapXCPPluginService(adminDetails.getHostname(), adminDetails.getAdminUser(),
            adminDetails.getAdminPassword()),
        new FujiFilmSoapCsvService(adminDetails.getHostname(), adminDetails.getAdminUser(),
            adminDetails.getAdminPassword()),
        new FujiFilmSoapStatusConfigService(adminDetails.getHostname(), adminDetails.getAdminUser(),
            adminDetails.getAdminPassword()),
        new FujiFilmSoapJobLogService(adminDetails.getHostname(), adminDetails.getAdminUser(),
            adminDetails.getAdminPassword()),
        new FujiFilmSoapJobService(adminDetails.getHostname(), adminDetails.getAdminUser(),
            adminDetails.getAdminPassword()));
    logger.debug("Device info: {}", deviceInfo);
    logger.debug("Product info: {}", productInfo);
  }

  /**
   * Lets callers supply their own services. The service fields must be assigned before the two
   * lookups below, because those lookups call through statusConfigService.
   */
  protected SoapOutbound(final FujiFilmExtDeviceAdminDetails adminDetails,
                      final JobInfoParser jobInfoParser,
                      final FujiFilmSoapService<XCPPluginPortType> xcpPluginService,
                      final FujiFilmSoapService<CsvPortType> csvService,
                      final FujiFilmSoapService<StatusConfigPortType> statusConfigService,
                      final FujiFilmSoapService<JobLogPortType> jobLogService,
                      final FujiFilmSoapService<JobPortType> jobService) throws SetupException {
    this.adminDetails = adminDetails;
    this.jobInfoParser = jobInfoParser;

    this.xcpPluginService = xcpPluginService;
    this.csvService = csvService;
    this.statusConfigService = statusConfigService;
    this.jobLogService = jobLogService;
    this.jobService = jobService;
    // Two device round trips happen during construction; any SetupException from either one means
    // no instance is created.
    this.deviceInfo = getDeviceInformation();
    this.productInfo = getProductInformation();
  }

  /**
   * Ends up being a simple ping as the list will be null if the device is either turned off or simply not reachable.
   *
   * @return null when plugins cannot be listed as the api call fails on transport exceptions.
   */
  @Nullable
  public List<PluginInformation> listPlugins() throws SetupException {
    try {
      // A null identifier list requests every installed plugin.
      return getXcpPlugin(null);
    } catch (final SetupException se) {
      // null signals that the device cannot be reached; other failures are passed to the caller
      if (Throwables.getRootCause(se) instanceof ClientTransportException) {
        return null; // Cannot connect to the device
      } else {
        throw se; // Some other problem
      }
    }
  }


  /**
   * Runs the listing inside callService; a null folderName is passed to the port unchanged.
   */
  public List<ListCsvFolderResponse.Folder> listCsvFolder(@Nullable final String folderName) throws SetupException {
    return csvService.callService(port -> listCsvFolder(folderName, port));
  }

  protected List<ListCsvFolderResponse.Folder> listCsvFolder(@Nullable final String folderName,
                                                             final CsvPortType port) {
    // The holders are out-parameters that the port call fills in; the context value is never read
    // afterwards.
    final Holder<String> context = new Holder<>();
    final Holder<List<ListCsvFolderResponse.Folder>> folderHolder = new Holder<>();
    final Holder<com.fujifilm.fb._2020._12.ssm.management.Fault> faultHolder = new Holder<>();

    try {
      port.listCsvFolder(null, folderName, context, faultHolder, folderHolder);
    } catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault fault) {
      logger.error("Failed to list CSV folder on fujifilm device", fault);
      return Collections.emptyList();
    }
    // A fault returned through the holder is handed to APIUtils.handleFault, and whatever that
    // returns becomes the result.
    if (faultHolder.value != null) {
      return APIUtils.handleFault(faultHolder.value);
    }
    // Holds whatever the port placed in the holder; this can be null if the port left it unset.
    return folderHolder.value;
  }


  public List<ListCsvResponse.Service> listCsv(@Nullable final String name) throws SetupException {
    return csvService.callService(port -> listCsv(name, port));
  }

  protected List<ListCsvResponse.Service> listCsv(@Nullable final String name, final CsvPortType port) {
    final Holder<String> context = new Holder<>();
    final Holder<List<ListCsvResponse.Service>> services = new Holder<>();
    final Holder<com.fujifilm.fb._2020._12.ssm.management.Fault> fault = new Holder<>();
    // Passed to the port as an input argument; its contents are not read after the call.
    final Responds responds = new Responds();
    try {
      port.listCsv(null, name, context, responds, fault, services);
    } catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
      logger.error("Failed to list CSV on fujifilm device", e);
      return Collections.emptyList();
    }
    if (fault.value != null) {
      return APIUtils.handleFault(fault.value);
    }
    return services.value;
  }

  public FujiFilmProductInfo getProductInformation() throws SetupException {
    return statusConfigService.callService(this::getProductInformation);
  }

  protected FujiFilmProductInfo getProductInformation(final StatusConfigPortType port)
      throws SetupException {
    final ObjectGetRequest obj = new ObjectGetRequest();
    // Requests the single productInformation object; only the first ConfigObject of the reply is
    // mapped.
    obj.setName("urn:fujifilm:names:ssm:1.0:management:productInformation");
    final List<ObjectGetRequest> list = Collections.singletonList(obj);
    final List<ConfigObject> result;
    try {
      result = port.getAttribute(list);
    } catch (com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault fault) {
      logger.error("Failed to get product information on fujifilm device", fault);
      throw new SetupException(fault);
    }

    // An empty reply is treated as a setup failure naming the host, rather than returning an empty
    // bean.
    if (result.isEmpty()) {
      throw new SetupException("No product info returned for device: " + adminDetails.getHostname());
    }

    final FujiFilmProductInfo info = new FujiFilmProductInfo();
    FujiFilmUtils.setProperties(info, result.getFirst().getAttributes());
    return info;
  }

  /**
   * Returns the value cached at construction, with no device call.
   */
  public FujiFilmDeviceInfo getDeviceInfo() {
    return this.deviceInfo;
  }

  public FujiFilmProductInfo getProductInfo() {
    return this.productInfo;
  }


  /**
   * Comes from the admin details, not from the device.
   */
  public String getDeviceName() {
    return this.adminDetails.getDevicename();
  }

  public String getDeviceHostName() {
    return this.adminDetails.getHostname();
  }

  public long getDeviceId() {
    return this.adminDetails.getDeviceId();
  }

  public List<PluginInformation> getInstalledPluginsWithFilter(
      final List<String> pluginIds, final Predicate<PluginInformation> filter)
      throws SetupException {
    // Fetches the plugins for the given ids, or all plugins when pluginIds is null, then keeps
    // those matching the filter; the list returned by toList is unmodifiable.
    return getXcpPlugin(pluginIds).stream().filter(filter).toList();
  }

  public FujiFilmDeviceInfo getDeviceInformation() throws SetupException {
    // Reads the root management object; getDeviceConfig throws on an empty reply, so getFirst
    // below always has an element.
    final List<ConfigObject> configObjects =
        getDeviceConfig("urn:fujifilm:names:ssm:1.0:management:root");

    final FujiFilmDeviceInfo info = new FujiFilmDeviceInfo();
    FujiFilmUtils.setProperties(info, configObjects.getFirst().getAttributes());
    return info;
  }

  public List<ConfigObject> getDeviceConfig(final String... names) throws SetupException {
    return statusConfigService.callService(port -> getDeviceConfig(port, names));
  }

  /**
   * Builds one ObjectGetRequest per name, in the order given, and sends them all in a single
   * getAttribute call.
   */
  protected List<ConfigObject> getDeviceConfig(final StatusConfigPortType port,
                                            final String... names)
      throws SetupException {
    final List<ObjectGetRequest> objs = Lists.newArrayList();
    for (String name: names) {
      final ObjectGetRequest obj = new ObjectGetRequest();
      obj.setName(name);
      objs.add(obj);
    }
    final List<ConfigObject> result;
    try {
      result = port.getAttribute(objs);
    } catch (com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault fault) {
      logger.error("Failed to get device config on fujifilm device", fault);
      throw new SetupException(fault);
    }
    // Any non-empty reply is returned as is; it is not checked against the number of names
    // requested.
    if (result.isEmpty()) {
      throw new SetupException("No device info returned for device: " + adminDetails.getHostname());
    }

    return result;
  }


  /**
   * Return the XCP plugins with the given identifiers, or all plugins when no identifiers are given.
   *
   * @return List<PluginInformation>
   */
  public List<PluginInformation> getXcpPlugin(@Nullable final List<String> identifiers)
      throws SetupException {
    // A null identifiers list is passed straight to the port.
    return xcpPluginService.callService(port -> getXcpPlugin(port, identifiers));
  }

  protected List<PluginInformation> getXcpPlugin(final XCPPluginPortType port, final List<String> identifiers) {
    try {
      // The first and third port arguments are always null; only the identifier list varies.
      return port.getXCPPlugin(null, identifiers, null);
    } catch (Fault e) {
      // The plugin fault is rethrown unchecked as a WebServiceException rather than turned into a
      // SetupException.
      throw new WebServiceException(e);
    }
  }

  /**
   * Shortcut that always asks for the session to be released on close.
   */
  public <T> T withExclusiveSession(final ExclusiveSessionCallable<T> callable,
                                    final int expireSeconds,
                                    final boolean jobRestriction) throws SetupException {
    return withExclusiveSession(callable, expireSeconds, jobRestriction, true);
  }

  public <T> T withExclusiveSession(final ExclusiveSessionCallable<T> callable,
                                    final int expireSeconds,
                                    final boolean jobRestriction,
                                    final boolean sessionReleaseRequired) throws SetupException {
    // Creates the session before the callable runs; it is closed in the finally block whether the
    // callable returns or throws.
    final ExclusiveSession session =
        ExclusiveSessionBuilder.builder(this)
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

  /**
   * Operate the service: reboot, shutdown or power off the device
   *
   * @param state the operation to be performed
   * @param waitSeconds the time period the application shall be terminated within
   */
  public void operateService(final StateTypeEnum state, final int waitSeconds) throws SetupException {
    //A session must be held while the operation will be performed. The session will be expired for the system states
    boolean shuttingDown = EnumSet.of(StateTypeEnum.POWER_OFF, StateTypeEnum.REBOOT, StateTypeEnum.SHUTDOWN).contains(state);
    // For POWER_OFF, REBOOT and SHUTDOWN, sessionReleaseRequired is false; every other state
    // releases the session as usual. The lambda returns null only because the callable must
    // produce a value.
    withExclusiveSession(session -> {
      session.operateService(state, waitSeconds);
      return null;
    }, FujiFilmConstants.EXCLUSIVE_SESSION_EXPIRY_SECS, true, !shuttingDown);
  }

  public List<String> getInstalledPluginIds() throws SetupException {
    return getInstalledPlugins().stream().map(PluginInformation::getIdentifier).toList();
  }

  public List<PluginInformation> getInstalledPlugins() throws SetupException {
    // Lists all plugins, then keeps only those whose identifier equals this one literal string,
    // ignoring case.
    return getInstalledPluginsWithFilter(null, pi -> StringUtils.equalsIgnoreCase(pi.getIdentifier(),
        "52051-biz.papercut.pcng.ext.device.fb.aip.login"));
  }

  protected FujiFilmExtDeviceAdminDetails getAdminDetails() {
    return adminDetails;
  }

  protected FujiFilmSoapService<CsvPortType> getCsvService() {
    return csvService;
  }

  protected FujiFilmSoapService<XCPPluginPortType> getXcpPluginService() {
    return xcpPluginService;
  }


  /**
   * Reads the AccountConfiguration object and maps the attributes of its first entry onto a new
   * FujiFilmAuthConfig.
   */
  public FujiFilmAuthConfig getDeviceAuthenticationConfig() throws SetupException {
    final List<ConfigObject> configObjects =
        getDeviceConfig("urn:fujifilm:names:ssm:1.0:management:AccountConfiguration");
    final FujiFilmAuthConfig config = new FujiFilmAuthConfig();
    FujiFilmUtils.setProperties(config, configObjects.getFirst().getAttributes());
    return config;
  }

  /**
   * Polls the CSV folder for the service until it exists, is not EMPTY and is not UPDATING. A
   * missing or EMPTY folder fails a Preconditions check and is treated like any other exception:
   * it costs one of five allowed failures and is followed by a one-second pause. An UPDATING state
   * repeats the call straight away, with no pause and no limit on the number of tries.
   */
  public void waitForServiceFolder(final String serviceName) throws SetupException {
    FujiFilmConstants.FolderState authFolderState = null;
    int allowedExceptionCount = 5;
    boolean retry;
    do {
      retry = false;
      try {
        final List<ListCsvFolderResponse.Folder> authFolder = listCsvFolder(serviceName);
        Preconditions.checkState(!authFolder.isEmpty(), "The folder for service: " + serviceName + " doesn't exist");
        authFolderState = APIUtils.getState(authFolder.getFirst());
        Preconditions.checkState(!authFolderState.equals(FujiFilmConstants.FolderState.EMPTY),
            "Custom service folder empty after creation");
      } catch (Exception e) {
        logger.debug("encountered exception waiting for service folder", e);
        // The pre-decrement runs the counter 4, 3, 2, 1, 0, so the fifth exception throws a
        // SetupException, after four retries.
        if (--allowedExceptionCount <=  0) {
          logger.error("exceeded allowed exception count");
          throw new SetupException(e);
        }
        retry = true;
        try {
          // An InterruptedException here is swallowed and the loop carries on.
          TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException ex) {
          // noop
        }
      }
    } while (retry || FujiFilmConstants.FolderState.UPDATING.equals(authFolderState));
  }

  /**
   * Set authentication mode on device.
   *
   * @param enableCustomLogin whether custom login and accounting should be enabled
   * @return true if the device needs a reboot for the change to take effect
   */
  public boolean setAuthenticationMode(final boolean enableCustomLogin) throws SetupException {
    // Always writes the whole auth config. Accounting mode is Off and print accounting is false in
    // both cases, while copy, scan and fax accounting follow enableCustomLogin.
    final FujiFilmAuthConfig config = new FujiFilmAuthConfig();
    config.setAuthenticationMode(enableCustomLogin ? "Custom" : "Off");
    config.setAccountingMode("Off");
    config.setCopyAccounting(enableCustomLogin);
    config.setPrintAccounting(false);
    config.setScanAccounting(enableCustomLogin);
    config.setFAXAccounting(enableCustomLogin);
    final SetAttributeResult result = setDeviceAuthenticationConfig(config);
    logger.debug("set authentication mode, config={}, status={}", config, result.getStatus());
    // Only the NEED_REBOOT status gives true; every other status gives false.
    return result.getStatus().equals(SetAttributeResultTypeEnum.NEED_REBOOT);
  }


  private SetAttributeResult setDeviceAuthenticationConfig(final FujiFilmAuthConfig config)
      throws SetupException {
    final ConfigObject obj = new ConfigObject();
    obj.setName("urn:fujifilm:names:ssm:1.0:management:AccountConfiguration");
    // The bean's properties are converted into attributes of the AccountConfiguration object, and
    // that object is written as a one-element list.
    final List<Attribute> attrs = FujiFilmUtils.getProperties(config);
    obj.getAttributes().addAll(attrs);
    return setDeviceConfig(Collections.singletonList(obj));
  }

  private SetAttributeResult setDeviceConfig(final List<ConfigObject> configs)
      throws SetupException {
    // A status-config fault is logged and turned into a SetupException inside the lambda.
    return statusConfigService.callService(port -> {
      try {
        return port.setAttribute(configs);
      } catch (com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault fault) {
        logger.error("Failed to set device config on fujifilm device", fault);
        throw new SetupException(fault);
      }
    });
  }


  /**
   * Finds the newest job position. It first tries the in-memory job list with lastJobNo -1, and if
   * that is empty and the device has at least log 0, it falls back to the newest job log.
   */
  public FujiFilmJobLogStatus getJobLogStatus() throws SetupException {
    final FujiFilmJobLogInfo jobLogInfo = getJobLogInfo();

    FujiFilmJobList jobList = getJobListInMemory(-1);
    if (jobList.getJobList().isEmpty() && jobLogInfo.getNewestLogNumber() >= 0) {
      jobList = getJobLog(jobLogInfo.getNewestLogNumber());
    }

    final FujiFilmJobLogStatus status;
    if (jobList.getJobList().isEmpty()) {
      // When neither source has any jobs, a default FujiFilmJobLogStatus is returned.
      status = new FujiFilmJobLogStatus();
    } else {
      // Otherwise the status pairs the last key of the job list with the newest log number.
      status = new FujiFilmJobLogStatus(jobList.getLastKey(), jobLogInfo.getNewestLogNumber());
    }

    return status;
  }

  public FujiFilmJobLogInfo getJobLogInfo() throws SetupException {
    return jobLogService.callService(this::getJobLogInfo);
  }
  protected FujiFilmJobLogInfo getJobLogInfo(final JobLogPortType port) {
    final JobLogInfo jobLogInfo;
    try {
      jobLogInfo = port.getJobLogInfo();
    } catch (com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.Fault fault) {
      logger.error("Failed to get job log info on fujifilm device", fault);
      // Unlike most calls here, this fault becomes an unchecked ApplicationException, not a
      // SetupException.
      throw new ApplicationException(fault);
    }
    // The BigInteger log numbers are narrowed with intValue, which keeps only the low 32 bits of
    // larger values.
    return new FujiFilmJobLogInfo(jobLogInfo.getNewestLogNumber().intValue(),
        jobLogInfo.getOldestLogNumber().intValue());
  }

  /**
   * Fetches one numbered job log and parses it with the overload that takes no last job number.
   */
  public FujiFilmJobList getJobLog(final int jobLogNumber) throws SetupException {
    logger.debug("Get job log {}", jobLogNumber);
    return jobLogService.callService(port -> {
      try {
        return getJobList(port.getJobLog(BigInteger.valueOf(jobLogNumber)));
      } catch (com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.Fault fault) {
        logger.error("Failed to get job log on fujifilm device", fault);
        throw new SetupException(fault);
      }
    });
  }

  /**
   * Each JobInfo is given to the parser together with lastJobNo; entries the parser returns empty
   * for are left out of the list.
   */
  protected FujiFilmJobList getJobList(final List<JobInfo> jobInfoList, final long lastJobNo) {
    final FujiFilmJobList jobList = new FujiFilmJobList();
    jobInfoList.forEach(i -> jobInfoParser.parseJobInfo(i, lastJobNo).ifPresent(jobList::addJobToList));
    return jobList;
  }

  protected FujiFilmJobList getJobList(final List<JobInfo> jobInfoList) {
    final FujiFilmJobList jobList = new FujiFilmJobList();
    jobInfoList.forEach(i -> jobInfoParser.parseJobInfo(i).ifPresent(jobList::addJobToList));
    return jobList;
  }

  /**
   * Checks the device's in-memory job list first and falls back to a scan of the job logs only
   * when the job is not found there.
   */
  public Optional<FujiFilmJob> getJob(final String jobId) throws SetupException {
    Optional<FujiFilmJob> jobInMemory = getJobInMemory(jobId);
    if (jobInMemory.isPresent()) {
      return jobInMemory;
    }

    return getJobFromLogs(jobId);
  }

  protected Optional<FujiFilmJob> getJobFromLogs(final String jobId) throws SetupException {
    logger.debug("Job {} not in device memory, find in device logs.", jobId);

    final FujiFilmJobLogInfo jobLogInfo = getJobLogInfo();

    FujiFilmJob fujiFilmJob = null;

    // Scans from the newest log down to log 0, not down to the oldest log number, and stops at the
    // first log that contains the job. For example, with newest log 3 and the job in log 1, logs
    // 3, 2 and 1 are each fetched in a separate call.
    for (int i = jobLogInfo.getNewestLogNumber(); i >= 0 && fujiFilmJob == null; i--) {
      final FujiFilmJobList jobList = getJobLog(i);
      for (FujiFilmJob job : jobList.getJobList().values()) {
        if (jobId.equals(job.getJobId())) {
          logger.debug("Found job {} in log no {}", jobId, i);
          fujiFilmJob = job;
          // Ends the inner loop; the outer loop then stops because fujiFilmJob is no longer null.
          break;
        }
      }
    }

    return fujiFilmJob != null ? Optional.of(fujiFilmJob) : Optional.empty();
  }

  protected Optional<FujiFilmJob> getJobInMemory(final String jobId) throws SetupException {
    logger.debug("Find job {} in device memory", jobId);
    return jobService.callService(port -> getJobInMemory(jobId, port));
  }

  protected Optional<FujiFilmJob> getJobInMemory(final String jobId, final JobPortType port) {
    final List<JobInfo> jobInfoList;
    try {
      // Only the fourth argument, the job id, is set, so the device is asked for that job alone;
      // only the first entry returned is parsed.
      jobInfoList = port.getJobList(null, null, null, jobId, null, null, null, null);
    } catch (com.fujifilm.fb._2021._03.ssm.management.job.wsdl.Fault fault) {
      logger.error("Failed to get job in memory on fujifilm device", fault);
      throw new ApplicationException(fault);
    }

    if (jobInfoList.isEmpty()) {
      return Optional.empty();
    }

    return jobInfoParser.parseJobInfo(jobInfoList.getFirst());
  }



  /**
   * Collects jobs newer than a previous position from the logs and from memory. Both arguments
   * null means start at the oldest log; both given means resume after lastLogNo; exactly one null
   * throws SetupException.
   */
  public FujiFilmJobLogList getJobLogList(@Nullable final Integer lastLogNo,
                                          @Nullable final String lastJobNo)
      throws SetupException {
    logger.debug("getJobLogList: lastLogNo={}, lastJobNo={}", lastLogNo, lastJobNo);

    final FujiFilmJobLogInfo jobLogInfo = getJobLogInfo();
    final FujiFilmJobLogList jobLogList =
        new FujiFilmJobLogList(jobLogInfo.getNewestLogNumber(), lastJobNo);

    final int startLogNo;
    if (lastLogNo != null && lastJobNo != null) {
      // For example, with lastLogNo 4 and newest log 6, logs 5 and 6 are fetched; with lastLogNo
      // 6, no logs are fetched and only the in-memory jobs are added.
      startLogNo = lastLogNo + 1;
    } else if (lastLogNo == null && lastJobNo == null) {
      startLogNo = jobLogInfo.getOldestLogNumber();
    } else {
      throw new SetupException("Missing last log number. Can not retrieve jobs.");
    }

    for (int i = startLogNo; i <= jobLogInfo.getNewestLogNumber(); i++) {
      jobLogList.addJobLog(getJobLog(i));
    }

    // lastJobNo must parse as a long, or Long.parseLong throws NumberFormatException; -1 is used
    // when there is no previous job number.
    final long lastJobNum = lastJobNo != null ? Long.parseLong(lastJobNo) : -1L;

    // The in-memory jobs are added last, after every log, and are parsed against lastJobNum.
    jobLogList.addJobLog(getJobListInMemory(lastJobNum));

    return jobLogList;
  }

  public FujiFilmJobList getJobListInMemory(final long lastJobNo) throws SetupException {
    logger.debug("Get job list from memory.");

    return jobService.callService(port -> {
      try {
        // All filter arguments are null, so the whole in-memory job list is requested.
        return getJobList(port.getJobList(null, null, null, null, null, null, null, null), lastJobNo);
      } catch (com.fujifilm.fb._2021._03.ssm.management.job.wsdl.Fault fault) {
        logger.error("Failed to get job list in memory on fujifilm device", fault);
        throw new SetupException(fault);
      }
    });
  }

  /**
   * Built from the cached info as serial-name with both parts trimmed and null read as empty; for
   * example, serial " 123 " and name "dev" give "123-dev".
   */
  public String getDeviceUid() {
    return String.format("%s-%s", StringUtils.trimToEmpty(getProductInfo().getSerialNumber()),
        StringUtils.trimToEmpty(getDeviceInfo().getName()));
  }

  public FujiFilmScanCapabilities getScannerCapabilities() throws SetupException {
    return statusConfigService.callService(this::getScannerCapabilities);
  }

  /**
   * Follows the same single-object pattern as the product information call, but passes the raw
   * attributes of the first ConfigObject to the FujiFilmScanCapabilities constructor.
   */
  protected FujiFilmScanCapabilities getScannerCapabilities(final StatusConfigPortType port)
      throws SetupException {
    final ObjectGetRequest obj = new ObjectGetRequest();
    obj.setName("urn:fujifilm:names:ssm:1.0:management:scannerCapability");
    final List<ObjectGetRequest> list = Collections.singletonList(obj);
    final List<ConfigObject> result;
    try {
      result = port.getAttribute(list);
    } catch (com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault fault) {
      logger.error("Failed to get scanner capabilities on fujifilm device", fault);
      throw new SetupException(fault);
    }

    if (result.isEmpty()) {
      throw new SetupException("No scanner info returned for device: " + adminDetails.getHostname());
    }

    return new FujiFilmScanCapabilities(result.getFirst().getAttributes());
  }
}
