/*
 * Opens an exclusive lock context on the device through the exclusion SOAP port as soon as it is
 * constructed. It then runs service-state, plugin and custom-service (CSV) operations on their own
 * ports, attaching that context to each as a SOAP header. Each public operation passes a protected
 * per-port method, or an inline lambda, to callService with the header handler. Uploads read a
 * local file fully into memory and send it as an attachment referenced by content id "1". Device
 * faults surface as SetupException, as an unchecked exception, or as a null result, depending on
 * the operation. close releases the context only when release was requested.
 */
package com.brarorex.device.web.fujifilm.soap;

import com.fujifilm.fb._2021._01.ssm.management.csv.AddCsvResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.CreateCsvFolderResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.DeleteCsvFilesResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.DeleteCsvFolderResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.DeleteCsvResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.SetCsvResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.StoreCsvFiles;
import com.fujifilm.fb._2021._01.ssm.management.csv.StoreCsvFilesResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.CsvPortType;
import com.fujifilm.fb._2021._02.ssm.management.csv.DisplayMode;
import com.fujifilm.fb._2021._03.ssm.management.csv.AuthInformation;
import com.fujifilm.fb._2021._03.ssm.management.csv.SendInformation;
import com.fujifilm.fb._2021._03.ssm.management.csv.ServiceAccessRule;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.ExclusiveContext;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.ExclusionPortType;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.Fault;
import com.fujifilm.fb._2021._04.ssm.management.state.StateTypeEnum;
import com.fujifilm.fb._2021._04.ssm.management.state.wsdl.ServiceStatePortType;
import com.fujifilm.fb._2021._04.ssm.management.xcp.AddXCPPlugin;
import com.fujifilm.fb._2021._04.ssm.management.xcp.AddXCPPluginResponse;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginFile;
import com.fujifilm.fb._2021._04.ssm.management.xcp.SetXCPPlugin;
import com.fujifilm.fb._2021._04.ssm.management.xcp.SetXCPPluginResponse;
import com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.XCPPluginPortType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brarorex.device.web.fujifilm.CustomServiceDetails;
import com.brarorex.device.web.fujifilm.FujiFilmExtDeviceAdminDetails;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapExclusiveControlService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapService;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapServiceStateManagement;

import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusiveSession {

	private static final Logger logger = LoggerFactory.getLogger(ExclusiveSession.class);

	/**
	 * The lock handle obtained from the device at construction; its identifier goes into every
	 * locked call's header and into the release in close.
	 */
	private final ExclusiveContext context;
	private final int expireSeconds;
	private final boolean jobRestriction;
	/**
	 * When false, close does nothing, and this class never releases the context.
	 */
	private final boolean sessionReleaseRequired;
	/**
	 * Fixed at 1000 ms; close blocks this long after a successful release.
	 */
	private final int delayPostCloseMillis;

	private final FujiFilmSoapService<ExclusionPortType> exclusionControlService;
	private final FujiFilmSoapService<ServiceStatePortType> serviceStateManagement;
	private final FujiFilmExtDeviceAdminDetails adminDetails;
	private final FujiFilmSoapService<XCPPluginPortType> xcpPluginService;
	private final FujiFilmSoapService<CsvPortType> csvService;
	private final SoapOutbound device;

	/**
	 * Builds the exclusion and state-management clients from the device's hostname and admin
	 * credentials, while the plugin and CSV clients come from the device itself. Throws
	 * SetupException if the lock cannot be obtained.
	 */
	public ExclusiveSession(
			final int expireSeconds,
			final boolean jobRestriction,
			final boolean isReleaseRequired,
			final SoapOutbound device) throws SetupException {

		this(
				expireSeconds,
				jobRestriction,
				isReleaseRequired,
				device,
				new FujiFilmSoapExclusiveControlService(
						device.getAdminDetails().getHostname(),
						device.getAdminDetails().getAdminUser(),
						device.getAdminDetails().getAdminPassword()
						),
				new FujiFilmSoapServiceStateManagement(
						device.getAdminDetails().getHostname(),
						device.getAdminDetails().getAdminUser(),
						device.getAdminDetails().getAdminPassword()
						)
				);
	}

	/**
	 * Takes the exclusion and state clients as arguments so they can be supplied separately. The
	 * exclusive context is requested during construction, so a session object exists only once the
	 * device has granted it.
	 */
	protected ExclusiveSession(
			final int expireSeconds,
			final boolean jobRestriction,
			final boolean isReleaseRequired,
			final SoapOutbound device,
			final FujiFilmSoapService<ExclusionPortType> exclusionControlService,
			final FujiFilmSoapService<com.fujifilm.fb._2021._04.ssm.management.state.wsdl.ServiceStatePortType> serviceStateManagement

			) throws SetupException {
		this.adminDetails = device.getAdminDetails();
		this.exclusionControlService = exclusionControlService;
		this.serviceStateManagement = serviceStateManagement;
		this.xcpPluginService = device.getXcpPluginService();
		this.csvService = device.getCsvService();
		// Must follow the assignment of exclusionControlService, which createExclusiveContext
		// reads; moving it earlier would call through a null field.
		this.context = createExclusiveContext(expireSeconds, jobRestriction);
		this.expireSeconds = expireSeconds;
		this.jobRestriction = jobRestriction;
		this.sessionReleaseRequired =  isReleaseRequired;
		this.delayPostCloseMillis = 1000;
		this.device = device;
	}

	/**
	 * A release failure propagates before the sleep, so the one-second pause happens only after a
	 * successful release. Calling close twice sends a second release for the same identifier.
	 */
	public void close() throws SetupException {
		if (sessionReleaseRequired) {
			releaseExclusiveContext();
			Uninterruptibles.sleepUninterruptibly(delayPostCloseMillis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * expireSeconds is sent as a BigInteger. A Fault is logged and wrapped in SetupException,
	 * which the builder catches in order to retry.
	 */
	private ExclusiveContext createExclusiveContext(
			final int expireSeconds,
			final boolean jobRestriction) throws SetupException {

		return exclusionControlService.callService(port -> {
			try {
				return port.createExclusiveContext(BigInteger.valueOf(expireSeconds), jobRestriction, false);

			} catch (Fault e) {
				logger.error("Failed to create exclusive context for fujifilm device", e);
				throw new SetupException(e);
			}
		});
	}

	/**
	 * Unlike creation, a Fault here is rethrown as an unchecked WebServiceException rather than
	 * SetupException, and nothing is logged.
	 */
	private void releaseExclusiveContext() throws SetupException {
		exclusionControlService.callService(port -> {
			try {
				port.releaseExclusiveContext(context.getIdentifier());
				return null;
			} catch (Fault e) {
				throw new WebServiceException(e);
			}
		});
	}

	/**
	 * Every locked operation attaches this handler. It builds a header element named
	 * ExclusiveContext in the exclusion namespace from the identifier and expire map.
	 */
	private AddSoapHeaderHandler exclusiveContextHeaderHandler(ExclusiveContext context) {
		return new AddSoapHeaderHandler("excls", "ExclusiveContext",
				"http://www.fujifilm.com/fb/2021/04/ssm/management/exclusion", getExclusiveContextAsMap(context));
	}

	/**
	 * Guava's ImmutableMap rejects null values, so a context with no identifier or expire value
	 * makes this throw NullPointerException before any request is sent.
	 */
	private ImmutableMap<String, String> getExclusiveContextAsMap(ExclusiveContext context) {
		return ImmutableMap.<String, String> builder()
				.put("Identifier", context.getIdentifier())
				.put("Expire", context.getExpire())
				.build();
	}

	/**
	 * Runs the state change under the lock header; waitSeconds is sent as given, e.g. 30 becomes
	 * BigInteger 30.
	 */
	public void operateService(final StateTypeEnum state, final int waitSeconds) throws SetupException {
		serviceStateManagement.callService(port -> {
			operateService(state, waitSeconds, port);
			return null;
		}, exclusiveContextHeaderHandler(context));

	}

	/**
	 * A state-port Fault becomes a plain RuntimeException, not SetupException.
	 */
	protected void operateService(final StateTypeEnum state, final int waitSeconds, final ServiceStatePortType port) {
		try {
			port.operateService(BigInteger.valueOf(waitSeconds), state);
		} catch (com.fujifilm.fb._2021._04.ssm.management.state.wsdl.Fault e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the boolean the device reports for the stop call; a Fault surfaces as
	 * WebServiceException.
	 */
	public boolean stopXcpPlugin(final String identifier) throws SetupException {
		return xcpPluginService.callService(port -> stopXcpPlugin(identifier, port), exclusiveContextHeaderHandler(context));
	}

	protected boolean stopXcpPlugin(final String identifier, final XCPPluginPortType port) {
		try {
			return port.stopXCPPlugin(identifier);
		} catch (com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault e) {
			throw new WebServiceException(e);
		}
	}

	/**
	 * Same flow as stopXcpPlugin, issuing the start call instead.
	 */
	public boolean startXcpPlugin(final String identifier) throws SetupException {
		return xcpPluginService.callService(port -> startXcpPlugin(identifier, port), exclusiveContextHeaderHandler(context));
	}

	protected boolean startXcpPlugin(final String identifier, final XCPPluginPortType port) {
		try {
			return port.startXCPPlugin(identifier);
		} catch (com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault e) {
			throw new WebServiceException(e);
		}
	}

	/**
	 * Reads the whole plugin file into memory before any SOAP call, so a missing or unreadable
	 * path fails as SetupException naming the path, without contacting the device. The request
	 * body refers to the file by content id and the attachment carries the bytes.
	 */
	public AddXCPPluginResponse addXcpPlugin(final String pluginFileName) throws SetupException {

		try {
			InputStream inputStream = new FileInputStream(pluginFileName);
			try {
				// The content id links the cid reference in the request body to the attachment and
				// must match the value given to AddAttachmentContentIdHandler; "1" gives href
				// "cid:1".
				final String attachmentContentId = "1";
				final byte[] pluginFile = IOUtils.toByteArray(inputStream);
				// Both handlers go on the same call: the lock header first, then the attachment
				// content-id handler.
				final Handler<?>[] handlers = {exclusiveContextHeaderHandler(context),
						new AddAttachmentContentIdHandler(Collections.singletonList(attachmentContentId))};

				return xcpPluginService.callService(port -> addXcpPlugin(port, attachmentContentId, pluginFile), handlers);
			} finally {
				// closeQuietly ignores errors on close, so only read failures reach the
				// IOException catch.
				IOUtils.closeQuietly(inputStream);
			}
		} catch (IOException ex) {
			throw new SetupException("Couldn't read plugin: " + pluginFileName, ex);
		}
	}

	/**
	 * Builds a request whose PluginFile href points at the attachment and passes the bytes as the
	 * attachment itself.
	 */
	protected AddXCPPluginResponse addXcpPlugin(
			final XCPPluginPortType port,
			final String attachmentContentId,
			final byte[] pluginFile) {
		try {

			AddXCPPlugin parameters = new AddXCPPlugin();
			PluginFile pf = new PluginFile();
			pf.setHref("cid:" + attachmentContentId);
			parameters.setPluginFile(pf);
			return port.addXCPPlugin(parameters, pluginFile);

		} catch (com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault e) {
			throw new WebServiceException(e);
		}
	}

	/**
	 * Same flow as addXcpPlugin, but issues the set request on the plugin port in place of add.
	 */
	public SetXCPPluginResponse setXcpPlugin(final String pluginFileName) throws SetupException {

		try {
			InputStream inputStream = new FileInputStream(pluginFileName);
			try {
				final String attachmentContentId = "1";
				final byte[] pluginFile = IOUtils.toByteArray(inputStream);
				final Handler<?>[] handlers = {exclusiveContextHeaderHandler(context),
						new AddAttachmentContentIdHandler(Collections.singletonList(attachmentContentId))};

				return xcpPluginService.callService(port -> setXcpPlugin(port, attachmentContentId, pluginFile), handlers);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		} catch (IOException ex) {
			throw new SetupException("Couldn't read plugin: " + pluginFileName, ex);
		}
	}

	protected SetXCPPluginResponse setXcpPlugin(
			final XCPPluginPortType port,
			final String attachmentContentId,
			final byte[] pluginFile) {
		try {

			SetXCPPlugin parameters = new SetXCPPlugin();
			PluginFile pf = new PluginFile();
			pf.setHref("cid:" + attachmentContentId);
			parameters.setPluginFile(pf);
			return port.setXCPPlugin(parameters, pluginFile);

		} catch (com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault e) {
			throw new WebServiceException(e);
		}
	}

	/**
	 * Sends the delete under the lock header. Any reply is discarded, and a Fault becomes
	 * WebServiceException.
	 */
	public void deleteXcpPlugin(final String identifier) throws SetupException {
		xcpPluginService.callService(port -> {
			try {
				port.deleteXCPPlugin(identifier);
			} catch (com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault e) {
				throw new WebServiceException(e);
			}
			return null;
		}, exclusiveContextHeaderHandler(context));
	}

	/**
	 * Reads the package at customServicePath fully, then stores it into folderName with the given
	 * override flag under the lock header. Returns null when the device reports a Fault, because
	 * the protected overload swallows it; read errors become SetupException.
	 */
	public StoreCsvFilesResponse storeCsvFiles(final String folderName, boolean override, String customServicePath) throws SetupException {

		try {
			FileInputStream inputStream = new FileInputStream(customServicePath);
			try {
				final byte[] csvFile = IOUtils.toByteArray(inputStream);
				final String attachmentContentId = "1";
				final Handler<?>[] handlers = {exclusiveContextHeaderHandler(context),
						new AddAttachmentContentIdHandler(Collections.singletonList(attachmentContentId))};

				return csvService.callService(port -> storeCsvFiles(port, folderName, override, attachmentContentId, csvFile), handlers);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		} catch (IOException e) {
			throw new SetupException("Couldn't read custom service package: " + customServicePath, e);
		}
	}

	protected StoreCsvFilesResponse storeCsvFiles(
			final CsvPortType port,
			final String folderName,
			final boolean override,
			final String attachmentContentId,
			final byte[] csvFile) {

		StoreCsvFiles parameters = new StoreCsvFiles();
		parameters.setFolderName(folderName);
		parameters.setOverride(override);
		StoreCsvFiles.File csvFileInfo = new StoreCsvFiles.File();
		csvFileInfo.setHref("cid:" + attachmentContentId);
		parameters.setFile(csvFileInfo);

		try {
			return port.storeCsvFiles(parameters, csvFile);
		} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
			logger.error("Failed to store CSV files on fujifilm device", e);
			// The Fault is logged and turned into a null result rather than an exception, so
			// callers must check for null.
			return null;
		}
	}

	/**
	 * The nullable arguments are forwarded unchanged; the protected overload fills the remaining
	 * request fields from details.
	 */
	public AddCsvResponse addCsv(
			final CustomServiceDetails details,
			final String vendorName,
			@Nullable final String index,
			@Nullable final DisplayMode displayMode,
			@Nullable final AuthInformation authInformation,
			@Nullable final SendInformation sendInformation,
			@Nullable final Boolean sendAuthorizedRight,
			@Nullable final ServiceAccessRule serviceAccessRule
	) throws SetupException {
		return csvService.callService(
				port -> addCsv(
						port,
						details,
						vendorName,
						index,
						displayMode,
						authInformation,
						sendInformation,
						sendAuthorizedRight,
						serviceAccessRule),
				exclusiveContextHeaderHandler(context));
	}

	protected AddCsvResponse addCsv(
			final CsvPortType port,
			final CustomServiceDetails details,
			final String vendorName,
			@Nullable final String index,
			@Nullable final DisplayMode displayMode,
			@Nullable final AuthInformation authInformation,
			@Nullable final SendInformation sendInformation,
			@Nullable final Boolean sendAuthorizedRight,
			@Nullable final ServiceAccessRule serviceAccessRule
	) {

		try {
			// Arguments are positional in the port's order, and the three literal nulls are fields
			// this code never sets. Apart from a Fault, the outcome of the call is not inspected.
			port.addCsv(details.getServiceName(), details.getServiceDescription(), vendorName, null,
					details.getSmallIconUrl(), details.getLargeIconUrl(), details.getCustomServiceUrl(),
					details.getDescriptionUrl(), null, null, index, details.getStartTiming(), displayMode,
					authInformation, sendInformation, sendAuthorizedRight, serviceAccessRule, details.getFunctionCodeSum());
		} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
			logger.error("Failed to add CSV on fujifilm device", e);
			return null;
		}
		// A new, empty response object stands for success, and the null above stands for a Fault;
		// registerService relies on this difference.
		return new AddCsvResponse();
	}

	/**
	 * Like addCsv but without an index; the protected overload calls the port's set operation.
	 */
	public SetCsvResponse setCsv(
			final CustomServiceDetails details,
			final String vendorName,
			@Nullable final DisplayMode displayMode,
			@Nullable final AuthInformation authInformation,
			@Nullable final SendInformation sendInformation,
			@Nullable final Boolean sendAuthorizedRight,
			@Nullable final ServiceAccessRule serviceAccessRule
	) throws SetupException {
		return csvService.callService(
				port -> setCsv(
						port,
						details,
						vendorName,
						displayMode,
						authInformation,
						sendInformation,
						sendAuthorizedRight,
						serviceAccessRule),
				exclusiveContextHeaderHandler(context));

	}

	protected SetCsvResponse setCsv(
			final CsvPortType port,
			final CustomServiceDetails details,
			final String vendorName,
			@Nullable final DisplayMode displayMode,
			@Nullable final AuthInformation authInformation,
			@Nullable final SendInformation sendInformation,
			@Nullable final Boolean sendAuthorizedRight,
			@Nullable final ServiceAccessRule serviceAccessRule
	) {

		try {
			port.setCsv(details.getServiceName(), details.getServiceDescription(), vendorName, null,
					details.getSmallIconUrl(), details.getLargeIconUrl(), details.getCustomServiceUrl(),
					details.getDescriptionUrl(), null, null, details.getStartTiming(), displayMode,
					authInformation, sendInformation, sendAuthorizedRight, serviceAccessRule, details.getFunctionCodeSum());
		} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
			logger.error("Failed to set CSV on fujifilm device", e);
			return null;
		}
		return new SetCsvResponse();
	}

	/**
	 * Unlike addCsv, a Fault here is logged and thrown as SetupException from inside the call
	 * rather than returned as null. Success returns an empty response.
	 */
	public DeleteCsvResponse deleteCsv(final String serviceName) throws SetupException {
		return csvService.callService(port -> {
			try {
				port.deleteCsv(serviceName);
			} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
				logger.error("Failed to delete CSV on fujifilm device", e);
				throw new SetupException(e);
			}

			return new DeleteCsvResponse();
		}, exclusiveContextHeaderHandler(context));
	}

	/**
	 * Sends deleteCsvFiles for folderName under the lock header, with the same fault handling as
	 * deleteCsv.
	 */
	public DeleteCsvFilesResponse deleteCsvFiles(final String folderName) throws SetupException {
		return csvService.callService(port -> {
			try {
				port.deleteCsvFiles(folderName);
			} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
				logger.error("Failed to set CSV files on fujifilm device", e);
				throw new SetupException(e);
			}

			return new DeleteCsvFilesResponse();
		}, exclusiveContextHeaderHandler(context));
	}

	/**
	 * Same fault handling as deleteCsv; success returns an empty response.
	 */
	public CreateCsvFolderResponse createCsvFolder(final String folderName) throws SetupException {
		return csvService.callService(port -> {
			try {
				port.createCsvFolder(folderName);
			} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
				logger.error("Failed to create CSV folder on fujifilm device", e);
				throw new SetupException(e);
			}

			return new CreateCsvFolderResponse();
		}, exclusiveContextHeaderHandler(context));
	}

	/**
	 * force is passed straight to the device; the fault handling matches deleteCsv.
	 */
	public DeleteCsvFolderResponse deleteCsvFolder(final String folderName, final boolean force) throws SetupException {
		return csvService.callService(port -> {
			try {
				port.deleteCsvFolder(folderName, force);
			} catch (com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault e) {
				logger.error("Failed to delete CSV on fujifilm device", e);
				throw new SetupException(e);
			}

			return new DeleteCsvFolderResponse();
		}, exclusiveContextHeaderHandler(context));
	}

	/**
	 * newInstall selects addCsv (create) or setCsv (update). Device faults in those calls return
	 * null, which is raised here as SetupException and reaches the catch.
	 */
	public void registerService(CustomServiceDetails customServiceDetails, boolean newInstall) throws SetupException {
		// Optional service settings are left unset
		AuthInformation authInfo = null;
		SendInformation sendInfo = null;
		Boolean sendAuthzRight = null;
		ServiceAccessRule serviceAccessRule = null;
		try {
			if (newInstall) {
				String index = null;
				// index stays null, so the add request carries no index; the display mode comes
				// from the service details.
				if (addCsv(customServiceDetails, "PaperCut Software", index, customServiceDetails.getDisplayMode(), authInfo, sendInfo, sendAuthzRight, serviceAccessRule) == null) {
					throw new SetupException(new WebServiceException("Failed to add CSV on fujifilm device"));
				}
			} else {
				if (setCsv(customServiceDetails, "PaperCut Software", customServiceDetails.getDisplayMode(), authInfo, sendInfo, sendAuthzRight, serviceAccessRule) == null) {
					throw new SetupException(new WebServiceException("Failed to set CSV on fujifilm device"));
				}
			}

		} catch (SetupException ex) {
			// Rewraps every SetupException raised in this block. When addCsv returns null, the
			// inner exception's message is the WebServiceException's toString, so the final
			// message is the registration prefix plus that text. Its cause is the root
			// WebServiceException, so the intermediate wrappers are dropped.
			throw new SetupException("Failed to register authentication service: " + ex.getMessage(), Throwables.getRootCause(ex));
		}
	}

	@Override
	public String toString() {
		// Printed by the builder's debug log; omitNullValues drops any field whose value is null,
		// such as a missing device name.
		return MoreObjects.toStringHelper(getClass())
				.add("deviceID", adminDetails.getDeviceId())
				.add("deviceName", adminDetails.getDevicename())
				.add("_identifier", context.getIdentifier())
				.add("_expire",context.getExpire())
				.omitNullValues()
				.toString();
	}

	/**
	 * Returns the lifetime passed to the constructor, not the expire value the device reported in
	 * the context.
	 */
	public int getExpireSeconds() {
		return expireSeconds;
	}

	public boolean isJobRestriction() {
		return jobRestriction;
	}

	public SoapOutbound getDevice() {
		return device;
	}
}
