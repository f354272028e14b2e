/*
 * Builds the SOAP job flow sheet that tells a FujiFilm device how to run one scan and where to
 * send the result. The public jobFlowSheetMessageOf corrects the colour mode, builds a JobTemplate
 * for the SOAP header, then calls the package-private overload. That overload marshals a
 * ProcessRequest into the body; the request holds a Setup and a document process of Acquire, two
 * Assign steps and an Invoke of the linkage web service. The Assign steps copy values by XPath
 * from the job metadata and the Acquire scanner settings into the LinkSwA message embedded in the
 * Invoke. The static JAXB context and ObjectFactory are shared across calls, while the injected
 * device API supplies the server URL and per-device configuration and the clock supplies template
 * timestamps.
 */
package com.brarorex.device.web.fujifilm.scan;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS;

import biz.papercut.pcng.util.ApplicationException;

import com.fujifilm.fb.Acquire;
import com.fujifilm.fb.Assign;
import com.fujifilm.fb.AuthInfo;
import com.fujifilm.fb.CatchAll;
import com.fujifilm.fb.ColorMode;
import com.fujifilm.fb.Duplex;
import com.fujifilm.fb.Duplicate;
import com.fujifilm.fb.HeadPosition;
import com.fujifilm.fb.ImageMode;
import com.fujifilm.fb.Invoke;
import com.fujifilm.fb.JobTemplate;
import com.fujifilm.fb.ObjectFactory;
import com.fujifilm.fb.PaperSizeValueGroupTypeI;
import com.fujifilm.fb.ProcessRequest;
import com.fujifilm.fb.Profile;
import com.fujifilm.fb.Replace;
import com.fujifilm.fb.Request;
import com.fujifilm.fb.Response;
import com.fujifilm.fb.ScannerTypeI;
import com.fujifilm.fb.Serialization;
import com.fujifilm.fb.SerializationCompression;
import com.fujifilm.fb.SerializationFormat;
import com.fujifilm.fb.Setup;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.FujiFilmExtDevice;
import com.brarorex.device.web.fujifilm.soap.linkage.LinkageService;
import com.brarorex.device.web.scan.ScanJobSettings;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.ext.device.fujifilm.KatunConfigOption;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.math.BigInteger;
import java.time.Clock;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * A factory class for building FujiFilm JobFlowSheet SOAP messages.
 */
@FujiFilm
@Component("FujiFilmJobFlowSheetMessageFactory")
public class JobFlowSheetMessageFactory {

    /**
     * Prefix given to the envelope of the nested LinkSwA message in linkSwAElementOf before it is
     * placed inside the Invoke prototype.
     */
    private static final String LINK_SWA_SOAP_PREFIX = "soapEnvLs";
    /**
     * Used as the container name of both the Acquire and the Invoke steps, and as the text of the
     * Invoke profile description.
     */
    private static final String CONTAINER = "LinkageWebService";
    private static final String SERVICE_NAME = "Scan";
    private static final String JOB_TEMPLATE_NAME = "PaperCutIntegratedScanning";
    private static final String JOB_TEMPLATE_AUTHOR = "PaperCut";

    /**
     * Copied in this order into the template's TargetInterpreters MachineOID list; the template is
     * sent with every entry, whatever the device.
     */
    private static final List<String> MACHINE_OID = ImmutableList.of(
            "1.3.6.1.4.1.297.1.11.93.1",
            "1.3.6.1.4.1.674",
            "1.3.6.1.4.1.297.1.11.93.2",
            "1.3.6.1.4.1.21951.297.93.2.1.1.16.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.1.17.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.1.18.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.1.19.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.6.5.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.6.6.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.11.7.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.11.8.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.12.7.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.12.8.1.1",
            "1.3.6.1.4.1.21951.297.93.2.1.12.9.1.1"
    );

    /**
     * Sent as the Invoke request's auth method, together with an empty operator name and an empty
     * password.
     */
    private static final String WS_AUTH_INFO_METHOD = "Unauthenticated";
    private static final String ISOTROPIC_MAGNIFICATION = String.valueOf(100);
    /**
     * Fallback lossy compression level used when the configured value is neither "DEFAULT" nor an
     * integer from 0 to 100.
     */
    private static final String DEFAULT_LOSSY_COMPRESSION_LEVEL = String.valueOf(90);
    /**
     * Configured value that is passed to the device unchanged instead of a number.
     */
    private static final String LOSSY_COMPRESSION_LEVEL_MFD_DEFAULT = "DEFAULT";
    /**
     * Multilevel compression for every file type except PDF, which gets FLATE_JPEG.
     */
    private static final String MULTI_LEVEL_COMPRESSION_JPEG = "JPEG";
    private static final String MULTI_LEVEL_COMPRESSION_FLATE_JPEG = "FLATE_JPEG";
    private static final String AUTO_VALUE = "Auto";
    /**
     * Input medium size sent when the paper size is AUTO_MIXED, bypassing the medium size table.
     */
    private static final String MIXED = "Mixed";

    /**
     * Used both as the serialization compression value and, through its string value, as the
     * output medium size.
     */
    private static final SerializationCompression NOT_SPECIFIED_VALUE = SerializationCompression.NOT_SPECIFIED;

    /**
     * Converts the configured transfer timeout from minutes into the request timeout value, so a
     * setting of 5 becomes 300.
     */
    static final int REQUEST_TIMEOUT_MULTIPLIER = 60;

    private static final ObjectFactory OBJECT_FACTORY = new ObjectFactory();

    /**
     * Maps scanner element paths under jt:Scanner to LinkSwA parameter names; assignScannerParams
     * makes one Replace per entry, in the map's insertion order.
     */
    private static final Map<String, String> SCANNER_PARAMS = ImmutableMap.of(
            "jt:ColorMode", "ls:ColorMode",
            "jt:Duplex", "ls:Duplex",
            "jt:ImageCount", "ls:ImageCount",
            "jt:InputMediumSize/jt:PaperSizeValueGroupTypeI", "ls:InputMediumSize",
            "jt:OutputMediumSize/jt:PaperSizeValueGroupTypeI", "ls:OutputMediumSize"
    );

    /**
     * Only these three file types have a serialization format; any other type gives a null format
     * value in serializationOf.
     */
    private static final Map<FileTypeEnum, SerializationFormat> FILE_TYPE_SERIALIZATION_MAP = ImmutableMap.of(
        FileTypeEnum.TIFF,    SerializationFormat.TIFF_MULTI,
        FileTypeEnum.PDF,     SerializationFormat.PDF,
        FileTypeEnum.JPEG,    SerializationFormat.JFIF
    );

    private static final Map<ColorModeEnum, ColorMode> COLOR_MODE_MAP = ImmutableMap.of(
        ColorModeEnum.BLACK_AND_WHITE,    ColorMode.BLACK_AND_WHITE,
        ColorModeEnum.GRAYSCALE,          ColorMode.GRAYSCALE,
        ColorModeEnum.COLOR,              ColorMode.FULL_COLOR,
        ColorModeEnum.AUTO,               ColorMode.AUTO
    );

    /**
     * Standard medium size per paper size and page orientation: A3, 11x17 and Legal are
     * short-edge-fed in both orientations, while A4, A5 and Letter use long-edge feed for
     * portrait. scannerOf needs the paper size to be AUTO_MIXED or a key here.
     */
    private static final Map<PaperSizeEnum, Map<OrientationEnum, PaperSizeValueGroupTypeI>> MEDIUM_SIZE_TYPE_MAP =
            ImmutableMap.<PaperSizeEnum, Map<OrientationEnum, PaperSizeValueGroupTypeI>>builder()
            .put(PaperSizeEnum.A3,
                    ImmutableMap.of(
                            OrientationEnum.LANDSCAPE,  PaperSizeValueGroupTypeI.ISO_A_3_SEF,
                            OrientationEnum.PORTRAIT,   PaperSizeValueGroupTypeI.ISO_A_3_SEF))
                    .put(PaperSizeEnum.A4,
                    ImmutableMap.of(
                            OrientationEnum.LANDSCAPE,  PaperSizeValueGroupTypeI.ISO_A_4_SEF,
                            OrientationEnum.PORTRAIT,   PaperSizeValueGroupTypeI.ISO_A_4_LEF))
                    .put(PaperSizeEnum.A5,
                    ImmutableMap.of(
                            OrientationEnum.LANDSCAPE,  PaperSizeValueGroupTypeI.ISO_A_5_SEF,
                            OrientationEnum.PORTRAIT,   PaperSizeValueGroupTypeI.ISO_A_5_LEF))
                    .put(PaperSizeEnum.SIZE_11X17,
                    ImmutableMap.of(
                            OrientationEnum.LANDSCAPE,  PaperSizeValueGroupTypeI.NA_11_X_17_SEF,
                            OrientationEnum.PORTRAIT,   PaperSizeValueGroupTypeI.NA_11_X_17_SEF))
                    .put(PaperSizeEnum.LEGAL,
                    ImmutableMap.of(
                            OrientationEnum.LANDSCAPE,  PaperSizeValueGroupTypeI.NA_8_5_X_14_SEF,
                            OrientationEnum.PORTRAIT,   PaperSizeValueGroupTypeI.NA_8_5_X_14_SEF))
                    .put(PaperSizeEnum.LETTER,
                    ImmutableMap.of(
                            OrientationEnum.LANDSCAPE,  PaperSizeValueGroupTypeI.NA_8_5_X_11_SEF,
                            OrientationEnum.PORTRAIT,   PaperSizeValueGroupTypeI.NA_8_5_X_11_LEF))
                    .build();

    /**
     * Built once for both root types; JAXBContext is thread-safe, so every message shares it and
     * only the marshaller is created per call.
     */
    private static final JAXBContext context;

    static {
        // A context failure is rethrown unchecked, so the class fails to initialise instead of
        // building messages without a context.
        try {
            context = JAXBContext.newInstance(JobTemplate.class, ProcessRequest.class);
        } catch (final JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    private final ExtDeviceAPI extDeviceApi;
    private final LinkSwAMessageFactory linkSwAMessageFactory;
    private final Clock clock;

    /**
     * Spring uses this constructor; the clock follows the system default zone, so template
     * timestamps carry the server's offset.
     */
    @Autowired
    public JobFlowSheetMessageFactory(final ExtDeviceAPI extDeviceApi, final LinkSwAMessageFactory linkSwAMessageFactory) {
        this(extDeviceApi, linkSwAMessageFactory, Clock.systemDefaultZone());
    }

    /**
     * Accepts any clock, so callers can fix the creation and modification times written into the
     * template.
     */
    public JobFlowSheetMessageFactory(final ExtDeviceAPI extDeviceApi, final LinkSwAMessageFactory linkSwAMessageFactory,
                                      final Clock clock) {
        this.extDeviceApi = extDeviceApi;
        this.linkSwAMessageFactory = linkSwAMessageFactory;
        this.clock = clock;
    }

    /**
     * Public entry point: takes every scan option from the settings except the maximum paper size,
     * which the caller passes in and which decides the page orientation in scannerOf.
     */
    public SOAPMessage jobFlowSheetMessageOf(final long deviceId, final String scanJobId, final PaperSizeEnum maxPaperSize,
                                             final ScanJobSettings settings) throws SOAPException, JAXBException, DatatypeConfigurationException {
        // The corrected mode is computed once and used both for the template's resource hints and
        // for the scanner colour mode, so the two always agree.
        final ColorModeEnum correctedColorMode = getCorrectedColorMode(settings.getColorMode(), settings.getFileType());
        return jobFlowSheetMessageOf(
                deviceId, scanJobId, jobTemplateOf(correctedColorMode), settings.getFileType(),
                maxPaperSize, settings.getPaperSize(), settings.getOrientation(), settings.getDuplexMode(),
                correctedColorMode, settings.getDpi(), settings.isForceScanPrompt());
    }

    /**
     * Black-and-white JPEG is sent as grayscale; for example BLACK_AND_WHITE with JPEG gives
     * GRAYSCALE, while BLACK_AND_WHITE with PDF and every other combination stays unchanged.
     */
    public static ColorModeEnum getCorrectedColorMode(final ColorModeEnum colorMode, final FileTypeEnum fileType) {
        return (ColorModeEnum.BLACK_AND_WHITE.equals(colorMode) && FileTypeEnum.JPEG.equals(fileType)) ?
                ColorModeEnum.GRAYSCALE : colorMode;
    }

    /**
     * Assembles the envelope: the job template goes into the SOAP header and the process request
     * into the body, then the ls namespace is declared for the Assign XPaths.
     */
    SOAPMessage jobFlowSheetMessageOf(final long deviceId, final String scanJobId, final JobTemplate jobTemplate, final FileTypeEnum fileType,
                                      final PaperSizeEnum maxPaperSize, final PaperSizeEnum paperSize, final OrientationEnum orientation,
                                      final DuplexModeEnum duplexMode, final ColorModeEnum correctedColorMode, final DPIEnum dpi,
                                      final boolean showPagePrompt)
            throws SOAPException, JAXBException {
        // A new marshaller per call, because JAXB marshallers are not thread-safe while the shared
        // context is.
        final Marshaller marshaller = context.createMarshaller();
        // This property name is specific to the GlassFish JAXB runtime and controls the prefixes
        // written for the marshalled namespaces.
        marshaller.setProperty("org.glassfish.jaxb.namespacePrefixMapper", new DefaultNamespacePrefixMapper());

        final SOAPMessage message = MessageFactory.newInstance().createMessage();
        final SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        // Declared on the envelope so xsi attributes in the marshalled header and body resolve
        // without being redeclared on each element.
        envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        envelope.setAttribute("xml:lang", "en");

        marshaller.marshal(jobTemplate, message.getSOAPHeader());
        final ProcessRequest processRequest = processRequestOf(
                deviceId, scanJobId, fileType, maxPaperSize, paperSize, orientation, duplexMode,
                correctedColorMode, dpi, showPagePrompt);
        // ProcessRequest is wrapped in a JAXBElement by the object factory before marshalling,
        // whereas the JobTemplate is marshalled directly.
        marshaller.marshal(OBJECT_FACTORY.createProcessRequest(processRequest), message.getSOAPBody());

        // Declare the ls namespace on Assign elements
        final NodeList assignElements = message.getSOAPBody().getElementsByTagNameNS(
                "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate", "Assign");
        // The destination XPaths built by assignJobFlowId and assignScannerParams use the ls
        // prefix, so each Assign in the body gets the linkage service namespace bound to it.
        for (int i=0; i<assignElements.getLength(); i++) {
            ((Element)assignElements.item(i)).setAttribute("xmlns:ls",
                    "http://www.fujifilm.com/fb/2021/04/aip/library/linkageService");
        }
        return message;
    }

    /**
     * Template metadata is fixed apart from the two timestamps and the resource hints, which
     * depend on the corrected colour mode.
     */
    JobTemplate jobTemplateOf(final ColorModeEnum colorMode) throws DatatypeConfigurationException {
        final JobTemplate jobTemplate = OBJECT_FACTORY.createJobTemplate();
        jobTemplate.setVersion("3.5.0");
        jobTemplate.setProfile(0);
        jobTemplate.setName(JOB_TEMPLATE_NAME);
        jobTemplate.setAuthor(JOB_TEMPLATE_AUTHOR);
        jobTemplate.setDescription("PaperCut Integrated Scanning");
        final JobTemplate.CreatedBy createdBy = OBJECT_FACTORY.createJobTemplateCreatedBy();
        createdBy.setIdentifier(BigInteger.ZERO);
        createdBy.setValue("PaperCut");
        jobTemplate.setCreatedBy(createdBy);
        // Each call reads the clock separately, so creation and modification times can differ by a
        // second if the clock crosses a boundary between them.
        jobTemplate.setCreationDateTime(currentTime());
        jobTemplate.setModificationDateTime(currentTime());
        final JobTemplate.TargetInterpreters targetInterpreters = OBJECT_FACTORY.createJobTemplateTargetInterpreters();
        targetInterpreters.getMachineOID().addAll(MACHINE_OID);
        jobTemplate.setTargetInterpreters(targetInterpreters);
        final JobTemplate.ExecutionHints executionHints = OBJECT_FACTORY.createJobTemplateExecutionHints();
        executionHints.setResources(resourcesOf(colorMode));
        jobTemplate.setExecutionHints(executionHints);
        return jobTemplate;
    }

    /**
     * Scanner black-and-white and web service attachment hints are always listed; the colour
     * scanner hint is added for every mode except BLACK_AND_WHITE. GRAYSCALE therefore gives three
     * entries and BLACK_AND_WHITE gives two.
     */
    JobTemplate.ExecutionHints.Resources resourcesOf(final ColorModeEnum colorMode) {
        final JobTemplate.ExecutionHints.Resources resources = OBJECT_FACTORY.createJobTemplateExecutionHintsResources();
        final List<String> resourceHints = resources.getResource();
        resourceHints.add(ExecutionHintResource.AcquireScannerBW.value());
        if (!ColorModeEnum.BLACK_AND_WHITE.equals(colorMode)) {
            resourceHints.add(ExecutionHintResource.AcquireScannerColor.value());
        }
        resourceHints.add(ExecutionHintResource.InvokeWebServiceAttachment.value());
        return resources;
    }

    /**
     * Returns the clock's current instant in the clock's own zone with whole-second precision.
     */
    XMLGregorianCalendar currentTime() throws DatatypeConfigurationException {
        final DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();

        // Truncate fractional seconds.
        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(clock.getZone()));
        // The calendar uses the clock's zone and millis, so the XML value carries that zone's
        // offset rather than the JVM default.
        calendar.setTimeInMillis(clock.millis());
        final XMLGregorianCalendar xmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(calendar);
        // Clearing the fraction drops the milliseconds, so an instant of 10:15:30.123 is written
        // as 10:15:30.
        xmlGregorianCalendar.setFractionalSecond(null);

        return xmlGregorianCalendar;
    }

    ProcessRequest processRequestOf(final long deviceId, final String scanJobId, final FileTypeEnum fileType, final PaperSizeEnum maxPaperSize,
                                    final PaperSizeEnum paperSize, final OrientationEnum contentOrientation, final DuplexModeEnum duplexMode,
                                    final ColorModeEnum colorMode, final DPIEnum dpi, final boolean showPagePrompt)
            throws SOAPException, JAXBException {
        final ProcessRequest processRequest = OBJECT_FACTORY.createProcessRequest();
        // Setup holds the catch-all exception handler; the document process follows it and holds
        // the actual steps.
        processRequest.setSetup(setupOf());
        processRequest.setDocumentProcess(documentProcessOf(deviceId, scanJobId, fileType, maxPaperSize,
                paperSize, contentOrientation, duplexMode, colorMode, dpi, showPagePrompt));
        return processRequest;
    }

    ProcessRequest.DocumentProcess documentProcessOf(final long deviceId, final String scanJobId, final FileTypeEnum fileType,
                                                     final PaperSizeEnum maxPaperSize, final PaperSizeEnum paperSize,
                                                     final OrientationEnum contentOrientation, final DuplexModeEnum duplexMode,
                                                     final ColorModeEnum colorMode, final DPIEnum dpi, final boolean showPagePrompt)
            throws SOAPException, JAXBException {
        final ProcessRequest.DocumentProcess documentProcess = OBJECT_FACTORY.createProcessRequestDocumentProcess();
        // The order of this list is the order of the marshalled children: Acquire, then the job ID
        // Assign, then the scanner parameter Assign, then the Invoke whose message those Assigns
        // write into.
        final List<JAXBElement<?>> sequence= documentProcess.getSequenceOrConcurrenceOrOverlapped();
        sequence.add(OBJECT_FACTORY.createDocumentProcessAcquire(acquireOf(
                deviceId, fileType, maxPaperSize, paperSize, contentOrientation, duplexMode,
                colorMode, dpi, showPagePrompt)));
        sequence.add(OBJECT_FACTORY.createAssign(assignJobFlowId()));
        sequence.add(OBJECT_FACTORY.createAssign(assignScannerParams()));
        sequence.add(OBJECT_FACTORY.createInvoke(invokeOf(deviceId, scanJobId, fileType)));
        return documentProcess;
    }

    /**
     * Copies the job identifier from the job metadata into the JobFlowID parameter of the LinkSwA
     * message inside the Invoke prototype.
     */
    Assign assignJobFlowId() {
        final Assign assign = OBJECT_FACTORY.createAssign();
        // A Replace is stored in the Assign's Duplicate list, which the language permits only
        // because Replace is a Duplicate subtype; the element name written depends on that
        // subtype.
        final Replace duplicate = OBJECT_FACTORY.createReplace();
        final Duplicate.Source source = OBJECT_FACTORY.createDuplicateSource();
        source.setXpath("//jt:Metadata/jt:Job/jt:Identifier/node()");
        duplicate.setSource(source);
        final Duplicate.Destination destination = OBJECT_FACTORY.createDuplicateDestination();
        destination.setXpath("//jt:DocumentProcess/jt:Invoke/jt:Request/jt:Prototype/jt:Message//ls:LinkSwA/ls:param/ls:JobFlowID/node()");
        duplicate.setDestination(destination);
        assign.getDuplicate().add(duplicate);
        return assign;
    }

    /**
     * Describes the synchronous SOAP call back to this server's linkage service, carrying the
     * LinkSwA message and the scanned file as an MTOM attachment.
     */
    Invoke invokeOf(final long deviceId, final String scanJobId, final FileTypeEnum fileType) throws SOAPException, JAXBException {
        final Invoke invoke = OBJECT_FACTORY.createInvoke();
        invoke.setContainer(CONTAINER);
        invoke.setName(SERVICE_NAME);

        final Profile profile = OBJECT_FACTORY.createProfile();
        final Profile.Description description = OBJECT_FACTORY.createProfileDescription();
        description.setIdentifier(BigInteger.ZERO);
        description.setValue(CONTAINER);
        profile.setDescription(description);

        // The target is the device's server base URL followed by /device-web/fb-ws/linkage; an
        // unknown device ID raises ApplicationException before any other part of the Invoke is
        // set.
        String target = extDeviceApi.findDevice(deviceId, FujiFilmExtDevice.class)
                .map(device -> device.serverBaseUrl() + "/device-web/fb-ws/linkage")
                .orElseThrow(() -> new ApplicationException("Unable to determine app server base URL"));

        profile.setTarget(target);

        profile.setType("SOAP/1.1");
        final Profile.Schema schema = OBJECT_FACTORY.createProfileSchema();
        schema.setNamespace("http://www.fujifilm.com/fb/2021/04/aip/library/linkageService");

        // The schema location is the same endpoint with ?WSDL appended, so both always point at
        // the same server.
        schema.setLocation(target + "?WSDL");
        profile.setSchema(schema);
        profile.setMethodName("LinkSwA");
        invoke.setProfile(profile);

        final Request request = OBJECT_FACTORY.createRequest();
        request.setMessageType(MessageType.RPCSynchronous.value());
        request.setSOAPAction(LinkageService.SOAP_ACTION);

        final AuthInfo authInfo = OBJECT_FACTORY.createAuthInfo();
        authInfo.setMethod(WS_AUTH_INFO_METHOD);
        authInfo.setOperatorName("");
        authInfo.setPassword("");
        request.setAuthInfo(authInfo);

        final Request.Prototype prototype = OBJECT_FACTORY.createRequestPrototype();
        final Request.Prototype.Message message = OBJECT_FACTORY.createRequestPrototypeMessage();
        // The prototype message holds the whole nested LinkSwA envelope as a DOM element, and the
        // Assign XPaths later write the job ID and scanner values into it.
        message.setAny(linkSwAElementOf(deviceId, scanJobId, fileType));
        prototype.setMessage(message);

        final Request.Prototype.Attachment attachment = OBJECT_FACTORY.createRequestPrototypeAttachment();
        // The scanned document is transferred as a binary MTOM attachment in the format chosen by
        // serializationOf.
        attachment.setTransfer(true);
        attachment.setRegulation(Regulation.MTOM.value());
        attachment.setContentTransferEncoding(ContentTransferEncoding.Binary.value());
        attachment.setSerialization(serializationOf(fileType));
        prototype.setAttachment(attachment);

        request.setPrototype(prototype);
        // Devices registered as EXT_KATUN read the Katun config key; every other type reads the
        // FujiFilm key.
        final String scanTransferTimeout = extDeviceApi.getDeviceConfig(deviceId,
                extDeviceApi.getRegisteredDeviceType(deviceId).getType().equals("EXT_KATUN")
                        ? KatunConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS.getDeviceConfigKey()
                        : FujiFilmConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS.getDeviceConfigKey());
        // An empty setting falls back to the shared default, but a non-numeric value makes
        // parseInt throw NumberFormatException, whereas the lossy level falls back instead. For
        // example "10" gives 600.
        final int requestTimeoutMins = scanTransferTimeout.isEmpty() ?
                DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS : Integer.parseInt(scanTransferTimeout);
        request.setTimeoutValue(requestTimeoutMins * REQUEST_TIMEOUT_MULTIPLIER);
        invoke.setRequest(request);

        final Response response = OBJECT_FACTORY.createResponse();
        response.setHandling(Handling.None.value());
        invoke.setResponse(response);

        return invoke;
    }

    /**
     * Builds the attachment serialization from the file type alone: compression is explicitly not
     * specified and the format comes from FILE_TYPE_SERIALIZATION_MAP.
     */
    Serialization serializationOf(final FileTypeEnum fileType) {
        final Serialization serialization = OBJECT_FACTORY.createSerialization();

        // Compression is sent explicitly as not specified.
        final Serialization.Compression unspecifiedCompression = OBJECT_FACTORY.createSerializationCompression();
        unspecifiedCompression.setValue(NOT_SPECIFIED_VALUE);
        serialization.setCompression(unspecifiedCompression);

        final Serialization.Format format = OBJECT_FACTORY.createSerializationFormat();
        // Linearize is sent as the string "false" for every format, PDF included.
        format.setLinearize(Boolean.FALSE.toString());
        format.setValue(FILE_TYPE_SERIALIZATION_MAP.get(fileType));
        serialization.setFormat(format);

        return serialization;
    }

    /**
     * Builds a complete LinkSwA SOAP message with the other factory and returns only its envelope
     * element for embedding, renaming its prefix first.
     */
    Element linkSwAElementOf(final long deviceId, final String scanJobId, final FileTypeEnum fileType)
            throws SOAPException, JAXBException {
        final SOAPEnvelope envelope = linkSwAMessageFactory
                .linkSwAMessageOf(deviceId, scanJobId, fileType)
                .getSOAPPart().getEnvelope();
        envelope.setPrefix(LINK_SWA_SOAP_PREFIX);
        return envelope;
    }

    /**
     * Each entry of SCANNER_PARAMS becomes one Replace. For example jt:ColorMode reads
     * //jt:DocumentProcess/jt:Acquire/jt:Scanner/jt:ColorMode/node() and writes it to
     * .../ls:LinkSwA/ls:param/ls:ColorMode/node().
     */
    Assign assignScannerParams() {
        final Assign assign = OBJECT_FACTORY.createAssign();
        final List<Duplicate> duplicates = assign.getDuplicate();
        SCANNER_PARAMS.forEach((jtNode, lsNode) -> {
            final Replace duplicate = OBJECT_FACTORY.createReplace();
            final Duplicate.Source source = OBJECT_FACTORY.createDuplicateSource();
            source.setXpath(String.format("//jt:DocumentProcess/jt:Acquire/jt:Scanner/%s/node()", jtNode));
            duplicate.setSource(source);
            final Duplicate.Destination destination = OBJECT_FACTORY.createDuplicateDestination();
            destination.setXpath(String.format(
                "//jt:DocumentProcess/jt:Invoke/jt:Request/jt:Prototype/jt:Message//ls:LinkSwA/ls:param/%s/node()", lsNode));
            duplicate.setDestination(destination);
            duplicates.add(duplicate);
        });
        return assign;
    }

    /**
     * Wraps the scanner settings in an Acquire step that has the same container and service name
     * as the Invoke.
     */
    Acquire acquireOf(final long deviceId, final FileTypeEnum fileType,
                      final PaperSizeEnum maxPaperSize, final PaperSizeEnum paperSize,
                      final OrientationEnum contentOrientation, final DuplexModeEnum duplexMode,
                      final ColorModeEnum colorMode, final DPIEnum dpi, final boolean showPagePrompt) {
        final Acquire acquire = OBJECT_FACTORY.createAcquire();
        acquire.setContainer(CONTAINER);
        acquire.setName(SERVICE_NAME);
        acquire.setScanner(scannerOf(
                deviceId, fileType, maxPaperSize, paperSize, contentOrientation,
                duplexMode, colorMode, dpi, showPagePrompt));
        return acquire;
    }

    /**
     * Converts the job settings into the device's scanner element; the page orientation and head
     * position are derived from the paper size, the maximum paper size and the content
     * orientation.
     */
    ScannerTypeI scannerOf(final long deviceId, final FileTypeEnum fileType,
                           final PaperSizeEnum maxPaperSize, final PaperSizeEnum paperSize,
                           final OrientationEnum contentOrientation, final DuplexModeEnum duplexMode,
                           final ColorModeEnum colorMode, final DPIEnum dpi,
                           final boolean showPagePrompt) {
        // Paper equal to the device maximum is always fed landscape. With a maximum of A3, A3
        // PORTRAIT gives page LANDSCAPE (ISO_A_3_SEF, head LEFT), while A4 PORTRAIT keeps PORTRAIT
        // (ISO_A_4_LEF, head TOP).
        final OrientationEnum pageOrientation = (paperSize.equals(maxPaperSize)) ?
                OrientationEnum.LANDSCAPE : contentOrientation;
        final ScannerTypeI scanner = OBJECT_FACTORY.createScannerTypeI();

        final ScannerTypeI.InputMediumSize inputMediumSize = OBJECT_FACTORY.createScannerTypeIInputMediumSize();
        final String standardMediumSize;
        if (paperSize == PaperSizeEnum.AUTO_MIXED) {
            standardMediumSize = MIXED;
        } else {
            standardMediumSize = MEDIUM_SIZE_TYPE_MAP.get(paperSize).get(pageOrientation).value();
        }
        inputMediumSize.setStandardMediumSize(standardMediumSize);
        scanner.setInputMediumSize(inputMediumSize);

        final ScannerTypeI.HeadPosition headPosition = OBJECT_FACTORY.createScannerTypeIHeadPosition();
        // The head is TOP when page and content orientation match and LEFT when the page was
        // forced landscape under portrait content.
        if (pageOrientation.equals(contentOrientation)) {
            headPosition.setValue(HeadPosition.TOP);
        } else {
            headPosition.setValue(HeadPosition.LEFT);
        }
        scanner.setHeadPosition(headPosition);

        final ScannerTypeI.Duplex duplex = OBJECT_FACTORY.createScannerTypeIDuplex();
        // Only ENABLED gives duplex; every other value, including null, scans simplex.
        duplex.setValue(DuplexModeEnum.ENABLED.equals(duplexMode) ? Duplex.DUPLEX : Duplex.SIMPLEX);
        scanner.setDuplex(duplex);

        final ScannerTypeI.ImageMode imageMode = OBJECT_FACTORY.createScannerTypeIImageMode();
        imageMode.setValue(ImageMode.MIXED);
        scanner.setImageMode(imageMode);

        final ScannerTypeI.ColorMode scannerColorMode = OBJECT_FACTORY.createScannerTypeIColorMode();
        // Colour modes without an entry in COLOR_MODE_MAP leave the scanner colour value null.
        scannerColorMode.setValue(COLOR_MODE_MAP.get(colorMode));
        scanner.setColorMode(scannerColorMode);

        final ScannerTypeI.Resolution resolution = OBJECT_FACTORY.createScannerTypeIResolution();
        resolution.setValue(Resolution.fromDpi(dpi).value());
        scanner.setResolution(resolution);

        final ScannerTypeI.OutputMediumSize outputMediumSize = OBJECT_FACTORY.createScannerTypeIOutputMediumSize();
        // Output size is always "not specified", using the string value of the serialization
        // compression constant.
        outputMediumSize.getStandardMediumSize().add(NOT_SPECIFIED_VALUE.value());
        scanner.setOutputMediumSize(outputMediumSize);

        final ScannerTypeI.Magnification magnification = OBJECT_FACTORY.createScannerTypeIMagnification();
        magnification.getIsotropic().add(ISOTROPIC_MAGNIFICATION);
        scanner.setMagnification(magnification);

        final ScannerTypeI.Compression compression = OBJECT_FACTORY.createScannerTypeICompression();
        compression.setBilevel(AUTO_VALUE);
        // PDF gets FLATE_JPEG multilevel compression and every other file type gets JPEG; bilevel
        // compression is always Auto.
        compression.setMultilevel(FileTypeEnum.PDF.equals(fileType) ?
                MULTI_LEVEL_COMPRESSION_FLATE_JPEG :
                MULTI_LEVEL_COMPRESSION_JPEG);

        // The key follows the same EXT_KATUN rule as the timeout. A value such as "75" or
        // "DEFAULT" is kept, while "150", "-1", "abc" or an empty value all become "90".
        final String lossyCompressionLevel = Optional.of(extDeviceApi.getDeviceConfig(deviceId,
                        extDeviceApi.getRegisteredDeviceType(deviceId).getType().equals("EXT_KATUN")
                                ? KatunConfigOption.FB_SCAN_LOSSY_COMPRESSION_LEVEL.getDeviceConfigKey()
                                : FujiFilmConfigOption.FB_SCAN_LOSSY_COMPRESSION_LEVEL.getDeviceConfigKey()))
                .filter(val -> {
                    // Value should be "DEFAULT" or between 0 and 100
                    if (LOSSY_COMPRESSION_LEVEL_MFD_DEFAULT.equals(val)) {
                        return true;
                    }
                    // Any value that is not a plain integer is rejected here rather than thrown,
                    // so a bad setting never stops the message from being built.
                    try {
                        final int level = Integer.parseInt(val);
                        return level >= 0 && level <= 100;
                    } catch (final NumberFormatException e) {
                        return false;
                    }
                })
                .orElse(DEFAULT_LOSSY_COMPRESSION_LEVEL);
        compression.setLossyLevel(lossyCompressionLevel);
        scanner.setCompression(compression);

        final ScannerTypeI.EnableNextOriginal enableNextOriginal = OBJECT_FACTORY.createScannerTypeIEnableNextOriginal();
        // Set from the settings' force-scan-prompt flag, so the device asks for further originals
        // only when that flag is true.
        enableNextOriginal.setValue(showPagePrompt);
        scanner.setEnableNextOriginal(enableNextOriginal);

        return scanner;
    }

    /**
     * Installs a single catch-all exception handler whose action aborts the whole process when any
     * step fails.
     */
    Setup setupOf() {
        final Setup setup = OBJECT_FACTORY.createSetup();
        final Setup.ExceptionHandler exceptionHandler = OBJECT_FACTORY.createSetupExceptionHandler();
        final CatchAll catchAll = OBJECT_FACTORY.createCatchAll();
        // The enum constant's Java name is sent, unlike the other enums in this class, whose
        // value() is used.
        catchAll.setAction(ExceptionHandlerCatchAllAction.AbortProcess.name());
        exceptionHandler.setCatchAll(catchAll);
        setup.setExceptionHandler(exceptionHandler);
        return setup;
    }
}
