/*
 * Runs integrated scan jobs on a Konica panel session: invokeStartJob records the server job id in
 * the DeviceSession, builds one start-job request, and hands the rest to a single background
 * thread. That thread starts the device job, polls the session once a second until it reports
 * finished (restarting the job whenever a source dialog is requested), then either delivers the
 * document or reports an error, and points the panel browser at the resulting page. It always ends
 * by setting the start key to unable-to-accept. getIntegratedScanResponse or reuseCurrentScanJob
 * supply the job id, and createScanFolder prepares the WebDAV folder that the callback URL names.
 */
package com.brarorex.device.web.konica.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.konicaminolta.service.extopenapi.CmTypeUser;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetJobReceiptState;
import com.konicaminolta.service.extopenapi.TypeAppReqExtStartJob;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetJobReceiptState;
import com.konicaminolta.service.extopenapi.TypeAppResExtStartJob;
import com.konicaminolta.service.extopenapi.TypeResultErrorInfo;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.enums.PromptForNewDocEnum;
import com.brarorex.device.web.konica.helper.AppReqExtSetJobReceiptStateHelper;
import com.brarorex.device.web.konica.helper.AppReqScanJobHelper;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.ioption.Message;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.JobCompleteRequest;
import com.brarorex.server.lang.scan.ScanJobFieldFactory;
import com.brarorex.server.lang.service.ConfigManager;

import jakarta.xml.ws.Holder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class KMScanService {

  private static final Logger logger = LoggerFactory.getLogger(KMScanService.class);

  /**
   * Upper bound on tries to change the panel browser URL; with a retry period of p seconds, the
   * worst case is 5 calls with a sleep after each failure, about 5p seconds.
   */
  private static final int MAX_SCAN_PROMPT_ATTEMPTS = 5;

  private final KMCommonService kmCommonService;
  private final AppReqScanJobHelper appReqScanJobHelper;
  private final AppReqExtSetJobReceiptStateHelper appReqExtSetJobReceiptStateHelper;
  private final ExtDeviceAPI extDeviceAPI;
  private final ConfigManager configManager;

  @Autowired
  public KMScanService(final KMCommonService kmCommonService,
                       final AppReqScanJobHelper appReqScanJobHelper,
                       final AppReqExtSetJobReceiptStateHelper appReqExtSetJobReceiptStateHelper,
                       final ExtDeviceAPI extDeviceAPI,
                       final ConfigManager configManager) {

    this.kmCommonService = kmCommonService;
    this.appReqScanJobHelper = appReqScanJobHelper;
    this.appReqExtSetJobReceiptStateHelper = appReqExtSetJobReceiptStateHelper;
    this.extDeviceAPI = extDeviceAPI;
    this.configManager = configManager;
  }

  /**
   * Returns as soon as the background task is queued. A MalformedURLException from building the
   * callback URL is thrown here, before any thread exists, and the job ids are already stored on
   * the session by then.
   */
  public void invokeStartJob(final DeviceSession deviceSession,
                             final Locale locale,
                             final IntegratedScanResponse scanResponse)
  throws ServiceException, MalformedURLException {

    final KonicaSoapOutboundBrowser device = (KonicaSoapOutboundBrowser)deviceSession.getDevice();
    final KMExtDeviceConfig deviceConfig = deviceSession.getDeviceConfig();
    final UserSession currentPanelUserSession = deviceSession.getCurrentPanelUserSession();

    final CmTypeUser user = appReqScanJobHelper.createCmTypeUser(deviceSession.getLoginContext().getUsername(),
                                                                 String.valueOf(currentPanelUserSession.getId()));
    final String sessionID = currentPanelUserSession.getCurrentScanSession().getSessionID();

    final ReqApplicationRegistration registeredApp = device.getApplicationRegistration(device.getScanAppNo());

    final String scanJobIdPapercut = scanResponse.getScanJobId();
    deviceSession.setScanJobIdPaperCut(scanJobIdPapercut);
    // Maps the panel scan session id to the server job id; processScanJob removes the entry only
    // on the delivery path, so prompt and error paths leave it in place.
    deviceSession.getActiveScanJobs().put(sessionID, scanJobIdPapercut);

    // The device id is "JT" followed by the current epoch milliseconds, so two calls within the
    // same millisecond produce the same id.
    final String scanJobIdDevice = createScanJobIdDevice();
    deviceSession.setScanJobIdDevice(scanJobIdDevice);

    // The callback points at the WebDAV path named by the server job id, the same name
    // createScanFolder uses for its folder under the WebDAV root.
    final URL hostURL = new URL("https", device.getCallbackHostName(), device.getCallbackPortSSL(), "/webdav/"+scanJobIdPapercut);
    final TypeAppReqExtStartJob appReqBody =
      appReqScanJobHelper.createAppReqStartJobBody(deviceSession.getDevice()
        .getScanApplication(), scanJobIdDevice, registeredApp, user, sessionID, hostURL);

    logger.debug(scanResponse.toString());
    // Mutates appReqBody in place; every restart in attemptScanJobStart resends this same object,
    // so restarts keep the same device job id and settings.
    appReqScanJobHelper.populateScanSettings(appReqBody,
                                             deviceSession.getScanJobSettings(),
                                             deviceConfig.isDeviceTypeA4(),
                                             deviceConfig.isIntegratedScanningCompactPdf());


    // A dedicated thread named after the server job id, kept on the session; shutdown below only
    // stops new tasks, and the queued runnable still runs to completion.
    ExecutorService executor = Executors.newSingleThreadExecutor(
        new ThreadFactoryBuilder().setNameFormat("km-scan-" + scanJobIdPapercut).build()
    );
    deviceSession.setScanJobExecutor(executor);

    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String destinationUri;
          try {

            // A SetupException from the first start skips polling entirely and goes straight to
            // the error path.
            attemptScanJobStart();

            // There is no timeout here: the loop ends only when the session reports finished or
            // the sleep is interrupted. An interrupt skips the redirect and status clearing, but
            // the hard key is still changed.
            while (!deviceSession.isScanJobFinished()) {
              if (deviceSession.isScanAppSourceDialogRequested()) {
                // Cleared before restarting so the same request flag does not trigger another
                // restart on the next one-second poll.
                deviceSession.clearScanAppJobStatus();
                attemptScanJobStart();
              }
              TimeUnit.SECONDS.sleep(1);
            }

            final OpenApiMessageSpec.JobInformationConfigurationStatus status = deviceSession.getScanJobStatus();
            // A device-side ERROR_COMPLETE is turned into a ServiceException so it takes the same
            // error path as a failed start.
            if (status == OpenApiMessageSpec.JobInformationConfigurationStatus.ERROR_COMPLETE) {
              throw new ServiceException("Scan job device error", Message.getString("scan.complete.error.v2", locale));
            }

            destinationUri = processScanJob();
          } catch (SetupException | ServiceException e) {
            // On failure, the panel is sent to an error page built from the exception message, and
            // the server is told the job ended with ERROR.
            destinationUri = kmCommonService.getErrorMessageUri(device, kmCommonService.getExceptionMessage(e), "scanActions", locale);
            completeScanJob(e);
          }

          final int period = deviceConfig.getUrlChangeRetryPeriod();
          for (int attemptCount = 0; attemptCount < MAX_SCAN_PROMPT_ATTEMPTS; ++attemptCount) {
            try {
              device.changeScanBrowserUrl(destinationUri, sessionID);
              break;
            } catch (SetupException e) {
              logger.debug("Error attempting to change device URL to {}", destinationUri, e);

              final String errMsg = e.getMessage();
              // A message containing "error=3, message=Session.ID" stops retrying at once; any
              // other failure, including a null message, sleeps for the period and tries again
              // until the five attempts are used up.
              if (errMsg == null || !errMsg.contains("error=3, message=Session.ID")) {
                logger.debug("Failed to set deviceURL to scan prompt, previous attempts {}, sleeping for {}s",
                             attemptCount,
                             period);

                TimeUnit.SECONDS.sleep(period);
              } else {
                logger.debug("error=3, message=Session.ID Occurred, stop trying to set deviceURL to scanPrompt");
                break;
              }
            }
          }

          // Reached after a successful change, after the session error, or after all attempts
          // fail, so the next job starts from a cleared status.
          deviceSession.clearScanAppJobStatus();
        } catch (InterruptedException e) {
          logger.info("scan task interrupted", e);
        }

        // Runs after both normal completion and interruption; failures are only logged.
        try {
          changeHardKeyState(deviceSession, OpenApiMessageSpec.StartKeyState.UNABLE_TO_ACCEPT);
        } catch (SetupException | ServiceException e) {
          logger.debug("Error attempting to change hard key state to red", e);
        }
      }

      // Sends ReqExtStartJob through handleCall, with the reply captured in the Holder; a result
      // info of 2 becomes a SetupException.
      private void attemptScanJobStart() throws SetupException {
        final Holder<TypeAppResExtStartJob> responseBody = new Holder();

        device.handleCall("ReqExtStartJob",
                          client -> {
                            client.appReqExtStartJob(KonicaSoapOutbound.getRequestHeader(deviceConfig),
                                                     appReqBody,
                                                     device.getResponseHeader(),
                                                     responseBody);
                            return responseBody.value.getResult();
                          });

        final TypeAppResExtStartJob startJobResponse = responseBody.value;

        // result info 2 signals a failed request
        if (startJobResponse.getResult().getResultInfo() == 2) {
          logger.warn("Start Job Failed");
          final TypeResultErrorInfo errorInfo = startJobResponse.getResult().getErrorInfo();
          final Short errorCode = errorInfo.getCode();
          final String errorDescription = errorInfo.getDescription();
          logger.debug("Error code: {}\nError Description: {}", errorCode, errorDescription);
          // For example, error code 5 with description "Busy" gives the message "[5] Busy", which
          // the caller passes to the error page and to completeScanJob.
          throw new SetupException(String.format("[%d] %s", errorCode, errorDescription));
        } else {
          logger.info("Start Job Success");
        }
      }

      // Runs the callable on its own single-thread executor and blocks until it finishes; any
      // exception inside it is rethrown as a SetupException whose text includes the cause's string
      // form.
      private String processScanJob() throws InterruptedException, SetupException {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Callable<String> callable = () -> {
          final boolean promptForNewDocEnabled =
            PromptForNewDocEnum.isPromptForNewDocEnabled(
              deviceSession.getScanJobSettings().get(PromptForNewDocEnum.getMappingKey()));
          // With prompt-for-new-document on, the job is neither delivered nor removed from the
          // active jobs; the panel goes to the scanPrompt page with jobTicket set to the server
          // job id, so more pages can join the job.
          if (promptForNewDocEnabled) {
            return UriComponentsBuilder.fromUri(device.getDeviceUrl("scanPrompt"))
                           .queryParam("jobTicket", scanJobIdPapercut)
                           .build().encode().toUriString();
          }

          final String scanJobIdPaperCut = deviceSession.getScanJobIdPaperCut();
          deviceSession.getActiveScanJobs().remove(sessionID);
          // The reason from delivery picks the page: SUCCESS leads to scanCompleted, and any other
          // reason leads to an error page showing its reason message.
          final JobCompleteRequest reason = deviceSession.deliverScanDocument(scanJobIdPaperCut);

          if (reason.getReason().equals(CompleteReason.SUCCESS)) {
            return UriComponentsBuilder.fromUri(device.getDeviceUrl("scanCompleted")).build()
                           .encode().toUriString();
          }

          return kmCommonService.getErrorMessageUri(device, reason.getReasonMessage(), "scanActions", locale);
        };

        try {
          return executor.submit(callable).get();
        } catch (ExecutionException e) {
          throw new SetupException("ExecutionException retrieving destination URI. Caused by: " + e.getCause());
        } finally {
          // Runs on both success and failure, so each call leaves no idle executor behind.
          executor.shutdown();
        }
      }

      // Reports an ERROR completion with the exception's message on a separate thread, so the scan
      // thread goes on to redirect the panel without waiting for the server; shutdown still lets
      // the queued report run.
      private void completeScanJob(final Exception e) {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> extDeviceAPI.integratedScanJobCompleted(scanJobIdPapercut,
                                                                   new JobCompleteRequest(CompleteReason.ERROR,
                                                                                          e.getMessage())));
        exec.shutdown();
      }

    });

    executor.shutdown();
  }

  /**
   * Asks the server to open a new integrated scan job for this device, user, scan action, fields,
   * an immutable copy of the settings and the account; the returned job id is what invokeStartJob
   * consumes.
   */
  public IntegratedScanResponse getIntegratedScanResponse(final DeviceSession deviceSession) {
    return extDeviceAPI.integratedScanJobStarted(deviceSession.getDeviceID(),
                                                 deviceSession.getLoginContext().getUsername(),
                                                 deviceSession.getScanAction().getId(),
                                                 ScanJobFieldFactory.getFromMap(deviceSession.getScanJobFields()),
                                                 extDeviceAPI.createScanJobSettingsFromStringMap(
                                                   ImmutableMap.copyOf(deviceSession.getScanJobSettings())),
                                                 deviceSession.getLoginContext().getAccountID());
  }

  /**
   * Makes no server call: it wraps the session's existing server job id as a SUCCESS response with
   * an empty message, so invokeStartJob continues the same job.
   */
  public IntegratedScanResponse reuseCurrentScanJob(final DeviceSession deviceSession) {
    return new IntegratedScanResponse(deviceSession.getScanJobIdPaperCut(),
                                      IntegratedScanResponse.Status.SUCCESS,
                                      "");
  }

  public String createScanJobIdDevice() {
    return "JT" + System.currentTimeMillis();
  }

  /**
   * Any existing folder for this job id is deleted along with its contents before a fresh one is
   * made; a failed mkdirs is only logged, and the caller is not told.
   */
  public void createScanFolder(final String scanJobIdPapercut) {
    //create directory for scan job
    final String webDavRootDirectory = extDeviceAPI.getScanRuntimeWebDavRootDirectory(configManager);
    final String webDavFileUploadPath = webDavRootDirectory + "/" + scanJobIdPapercut;

    final File files = new File(webDavFileUploadPath);

    FileUtils.deleteQuietly(files);

    if (files.mkdirs()) {
      logger.debug("Multiple directories are created for path: {}", webDavFileUploadPath);
    } else {
      logger.debug("Failed to create multiple directories for path: {}", webDavFileUploadPath);
    }

  }

  /**
   * Sends ExtSetJobReceiptState for the current panel scan session with the given start-key state;
   * handleCall receives the response result, nothing is returned to the caller, and SetupException
   * or ServiceException propagate.
   */
  public void changeHardKeyState(final DeviceSession deviceSession,
                                 final OpenApiMessageSpec.StartKeyState startKeyState)
    throws SetupException, ServiceException {

    final Application application = deviceSession.getDevice().getScanApplication();
    final KonicaSoapOutboundBrowser device = (KonicaSoapOutboundBrowser)deviceSession.getDevice();
    final KMExtDeviceConfig deviceConfig = deviceSession.getDeviceConfig();
    final UserSession currentPanelUserSession = deviceSession.getCurrentPanelUserSession();
    final String sessionId = currentPanelUserSession.getCurrentScanSession().getSessionID();

    final ReqApplicationRegistration registeredApp = device.getApplicationRegistration(device.getScanAppNo());

    final TypeAppReqExtSetJobReceiptState body = appReqExtSetJobReceiptStateHelper.createBody(application,
                                                                                              sessionId,
                                                                                              registeredApp,
                                                                                              startKeyState);

    final Holder<TypeAppResExtSetJobReceiptState> responseBody = new Holder();

    device.handleCall("ExtSetJobReceiptState",
                      client -> {
                        client.appReqExtSetJobReceiptState(KonicaSoapOutbound.getRequestHeader(deviceConfig),
                                                           body,
                                                           device.getResponseHeader(),
                                                           responseBody);
                        return responseBody.value.getResult();
                      });
  }
}
