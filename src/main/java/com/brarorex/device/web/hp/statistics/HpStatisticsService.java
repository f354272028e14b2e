/*
 * SOAP endpoint that the device calls with statistics. The sheet-delivered callbacks only
 * translate their payload and log it. endJobNotification recovers the device id from the server
 * context ID and translates the job statistics. It then passes the user name, job details and job
 * category to HpTransactionManager.jobComplete. Failures inside the processing are logged and not
 * rethrown.
 */
package com.brarorex.device.web.hp.statistics;

import com.hp.www.oxpd.helpers.StatisticsTranslator;
import com.hp.www.oxpd.helpers.TranslatorException;
import com.hp.www.schemas.imaging.OXPd.common.Ack;
import com.hp.www.schemas.imaging.OXPd.common.XMLElementContainer;
import com.hp.www.schemas.imaging.OXPd.domain.job.JobCategory;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobStatisticsData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintedSheetDeliveredData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.ScannedSheetDeliveredData;
import com.hp.www.schemas.imaging.OXPd.service.statisticsagent.IStatisticsAgentService;
import com.brarorex.device.web.hp.jobs.HpJobStatisticsDataParser;
import com.brarorex.device.web.hp.jobs.HpTransactionManager;
import com.brarorex.device.web.hp.soap.HpServerContextId;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered both as a Spring bean and as a JAX-WS endpoint for the agent interface, with the SOAP
 * 1.2 HTTP binding.
 */
@Service
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/statisticsagent/2014/06/26",
    endpointInterface =
        "com.hp.www.schemas.imaging.OXPd.service.statisticsagent.IStatisticsAgentService")
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class HpStatisticsService implements IStatisticsAgentService {

  private static final Logger logger = LoggerFactory.getLogger(HpStatisticsService.class);

  private final HpTransactionManager transactionManager;

  @Autowired
  public HpStatisticsService(final HpTransactionManager transactionManager) {
    this.transactionManager = transactionManager;
    logger.debug("HP OXP IStatisticsAgentService endpoint initialized");
  }

  /**
   * The agent record from HpStatisticsAdminClient sets the printed-sheet notification flag to
   * false; when this is still called, it only translates the payload and logs it.
   */
  public void printedSheetDeliveredNotification(final String deviceId,
                                                final String jobId,
                                                final XMLElementContainer payload,
                                                final String serverContextId) {

    try {
      PrintedSheetDeliveredData printedSheetDeliveredData =
          StatisticsTranslator.ToOXPdPrintedSheetDeliveredData(payload);

      logger.debug("printedSheetDeliveredNotification called with deviceId={} "
              + "jobId={} printedSheetDeliveredData={} serverContextId={}",
          deviceId, jobId, printedSheetDeliveredData, serverContextId);

    } catch (TranslatorException ste) {
      // A translator failure logs the XML node that failed; any other exception logs only its
      // message, without the stack trace.
      logger.error("Error occurred at XML node {}", ste.getNode(), ste);
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * The scanned-sheet flag is also false in the registered record; like the printed-sheet
   * callback, this only translates and logs.
   */
  public void scannedSheetDeliveredNotification(final String deviceId,
                                                final String jobId,
                                                final XMLElementContainer payload,
                                                final String serverContextId) {

    try {

      ScannedSheetDeliveredData scannedSheetDeliveredData =
          StatisticsTranslator.ToOXPdScannedSheetDeliveredData(payload);
      logger.debug("scannedSheetDeliveredNotification called with deviceId={} "
              + "jobId={} scannedSheetDeliveredData={} serverContextId={}",
          deviceId, jobId, scannedSheetDeliveredData, serverContextId);
    } catch (TranslatorException ste) {
      logger.error("Error occurred at XML node {}", ste.getNode(), ste);
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * deviceIdString is only logged; the device id used for the transaction comes from
   * serverContextId.
   */
  public Ack endJobNotification(final String deviceIdString,
                                final String jobId,
                                final long ordinal,
                                final XMLElementContainer payload,
                                final String serverContextId) {

    // Parsed before the try so the catch blocks can log it; an exception from
    // HpServerContextId.from is not caught here and propagates to the caller.
    long deviceId = HpServerContextId.from(serverContextId,
        HpStatisticsAdminClient.STATISTICS_SERVICE_NAME).deviceId;

    try {

      JobStatisticsData jobStatisticsData = translatePayload(payload);

      logger.debug("endJobNotification called with deviceId={} deviceIdString={} "
              + "jobId={} ordinal={} jobStatisticsData={} serverContextId={}",
          deviceId, deviceIdString, jobId, ordinal, jobStatisticsData, serverContextId);


      final HpJobStatisticsDataParser parser =
          new HpJobStatisticsDataParser(jobStatisticsData);

      // Read from the translated data itself, not from the parser, and passed to jobComplete next
      // to the parser's user name and job details.
      final JobCategory jobCategory =
          jobStatisticsData.getJobInfo().getJobCategory();

      transactionManager.jobComplete(parser.getUserName(),
          jobId,
          deviceId,
          parser.getJobDetails(),
          jobCategory,
          jobStatisticsData);

    } catch (TranslatorException ste) {
      logger.error("Failed to process job log. deviceId: {}, jobId: {}, XML node: {}",
          deviceId, jobId, ste.getNode(), ste);
    } catch (Throwable e) {
      logger.error("Failed to process job log. deviceId: {}, jobId: {}",
          deviceId, jobId, e);
    }
    // Returned whether or not the job was processed, so a failed job still gets an OK
    // acknowledgement.
    return Ack.OK;
  }

  /**
   * Package-private wrapper around the static translator; a TranslatorException from it is caught
   * by the matching handler in endJobNotification.
   */
  JobStatisticsData translatePayload(final XMLElementContainer payload) throws Exception {
    return StatisticsTranslator.ToOXPdJobStatisticsData(payload);
  }
}
