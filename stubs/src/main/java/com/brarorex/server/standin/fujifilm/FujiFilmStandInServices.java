/*
 * Stands in for the printer: the management web services of the stand-in Fujifilm device
 * (FujiFilmStandInPrinter holds their state). Calls that change the device need the exclusive
 * context the caller was given, sent in the ExclusiveContext header.
 */
package com.brarorex.server.standin.fujifilm;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvFolderResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.SmallIconUrl;
import com.fujifilm.fb._2021._01.ssm.management.csv.StoreCsvFiles;
import com.fujifilm.fb._2021._01.ssm.management.csv.StoreCsvFilesResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.CsvPortType;
import com.fujifilm.fb._2021._02.ssm.management.csv.DisplayMode;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming;
import com.fujifilm.fb._2021._03.ssm.management.csv.AuthInformation;
import com.fujifilm.fb._2021._03.ssm.management.csv.SendInformation;
import com.fujifilm.fb._2021._03.ssm.management.csv.ServiceAccessRule;
import com.fujifilm.fb._2021._03.ssm.management.job.JobInfo;
import com.fujifilm.fb._2021._03.ssm.management.job.wsdl.JobPortType;
import com.fujifilm.fb._2021._03.ssm.management.joblog.JobLogInfo;
import com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.JobLogPortType;
import com.fujifilm.fb._2021._04.cmfp.prop.Description;
import com.fujifilm.fb._2021._04.ssm.management.common.Responds;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.ExclusiveContext;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.ExclusionPortType;
import com.fujifilm.fb._2021._04.ssm.management.state.StateTypeEnum;
import com.fujifilm.fb._2021._04.ssm.management.state.wsdl.ServiceStatePortType;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.Attribute;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.ConfigObject;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.ObjectGetRequest;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.SetAttributeResult;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.SetAttributeResultTypeEnum;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.StatusConfigPortType;
import com.fujifilm.fb._2021._04.ssm.management.xcp.AddXCPPlugin;
import com.fujifilm.fb._2021._04.ssm.management.xcp.AddXCPPluginResponse;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginStatusEnum;
import com.fujifilm.fb._2021._04.ssm.management.xcp.SetXCPPlugin;
import com.fujifilm.fb._2021._04.ssm.management.xcp.SetXCPPluginResponse;
import com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.XCPPluginPortType;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.bind.JAXB;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.namespace.QName;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FujiFilmStandInServices {

    private static final String OBJECT_PREFIX = "urn:fujifilm:names:ssm:1.0:management:";
    private static final String EXCLUSIVE_CONTEXT = "fujifilm.standin.exclusiveContext";

    private final FujiFilmStandInPrinter printer;

    FujiFilmStandInServices(FujiFilmStandInPrinter printer) {
        this.printer = printer;
    }

    static com.fujifilm.fb._2020._12.ssm.management.Fault faultInfo(String subcode, String message) {
        com.fujifilm.fb._2020._12.ssm.management.Fault info = new com.fujifilm.fb._2020._12.ssm.management.Fault();
        info.setCode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"));
        info.setSubcode(new QName("http://www.fujifilm.com/fb/2020/12/ssm/management", subcode));
        info.setIdentifier(message);
        info.setDetail(new com.fujifilm.fb._2020._12.ssm.management.Fault.Detail());
        return info;
    }

    /** Why the call may not change the device, or null when it holds the exclusive context. */
    private String notExclusive(WebServiceContext context) {
        Object sent = context.getMessageContext().get(EXCLUSIVE_CONTEXT);
        if (printer.exclusiveContext == null || System.currentTimeMillis() > printer.exclusiveContextExpiry) {
            printer.exclusiveContext = null;
            return "No exclusive context is held";
        }
        return printer.exclusiveContext.equals(sent) ? null : "Service is processing.";
    }

    private static Map<String, String> unprefixed(Map<String, Map<String, String>> objects, String name) {
        return name == null || !name.startsWith(OBJECT_PREFIX) ? null : objects.get(name.substring(OBJECT_PREFIX.length()));
    }

    /** The message part each uploading call takes its file from. */
    private static final Map<String, String> FILE_PARTS = Map.of("StoreCsvFiles", "CsvFiles", "AddXCPPlugin", "PluginFile",
            "SetXCPPlugin", "PluginFile");

    /**
     * Reads the ExclusiveContext header of a request into the message context, and names the file
     * an upload's href ("cid:1") points at as the call's file part.
     */
    static final class ExclusiveContextHeader implements SOAPHandler<SOAPMessageContext> {
        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            if (!Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
                try {
                    jakarta.xml.soap.SOAPMessage message = context.getMessage();
                    org.w3c.dom.Node call = message.getSOAPBody().getFirstChild();
                    String part = call == null ? null : FILE_PARTS.get(call.getLocalName());
                    if (part != null) {
                        NodeList files = ((Element) call).getElementsByTagNameNS("*", "*");
                        for (int i = 0; i < files.getLength(); i++) {
                            String href = ((Element) files.item(i)).getAttribute("href");
                            if (href.startsWith("cid:")) {
                                java.util.Iterator<jakarta.xml.soap.AttachmentPart> it = message.getAttachments();
                                while (it.hasNext()) {
                                    jakarta.xml.soap.AttachmentPart attachment = it.next();
                                    if (("<" + href.substring(4) + ">").equals(attachment.getContentId())) {
                                        // the web service runtime takes a part's file by a content id "<part>=<id>@<host>"
                                        attachment.setContentId("<" + part + "=" + href.substring(4) + "@printer>");
                                    }
                                }
                            }
                        }
                        message.saveChanges();
                    }
                    SOAPHeader header = message.getSOAPHeader();
                    NodeList found = header == null ? null : header.getElementsByTagNameNS("*", "ExclusiveContext");
                    if (found != null && found.getLength() > 0) {
                        NodeList ids = ((Element) found.item(0)).getElementsByTagNameNS("*", "Identifier");
                        if (ids.getLength() > 0) {
                            context.put(EXCLUSIVE_CONTEXT, ids.item(0).getTextContent());
                            context.setScope(EXCLUSIVE_CONTEXT, MessageContext.Scope.APPLICATION);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        @Override
        public void close(MessageContext context) {
        }

        @Override
        public Set<QName> getHeaders() {
            return Set.of(new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/exclusion", "ExclusiveContext"));
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.StatusConfigPortType",
            serviceName = "StatusConfigManagement", portName = "StatusConfigManagementPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/statusConfig/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/StatusConfig.wsdl")
    public final class StatusConfig implements StatusConfigPortType {
        @Override
        public List<ConfigObject> getAttribute(List<ObjectGetRequest> requests)
                throws com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault {
            synchronized (printer) {
                List<ConfigObject> result = new ArrayList<>();
                for (ObjectGetRequest request : requests) {
                    ConfigObject object = new ConfigObject();
                    object.setName(request.getName());
                    object.setIdentifier(request.getIdentifier());
                    Map<String, String> values = unprefixed(printer.objects, request.getName());
                    if ((OBJECT_PREFIX + "ExternalWebService").equals(request.getName())) {
                        String app = printer.webServiceSlots.get(request.getIdentifier());
                        values = app == null ? Map.of() : Map.of("Name", app);
                    }
                    if (values == null) {
                        throw new com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault("Unknown object",
                                faultInfo("ObjectNotFound", request.getName()));
                    }
                    values.forEach((name, value) -> {
                        Attribute attribute = new Attribute();
                        attribute.setName(name);
                        attribute.setValue(value);
                        object.getAttributes().add(attribute);
                    });
                    result.add(object);
                }
                return result;
            }
        }

        @Override
        public SetAttributeResult setAttribute(List<ConfigObject> objects)
                throws com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault {
            synchronized (printer) {
                boolean reboot = false;
                for (ConfigObject object : objects) {
                    Map<String, String> values = unprefixed(printer.objects, object.getName());
                    if (values == null || !object.getName().endsWith(":AccountConfiguration")) {
                        throw new com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault("Object is read only",
                                faultInfo("ReadOnly", object.getName()));
                    }
                    for (Attribute attribute : object.getAttributes()) {
                        String old = values.put(attribute.getName(), attribute.getValue());
                        // a new authentication mode takes effect after a restart
                        reboot |= "AuthenticationMode".equals(attribute.getName()) && !attribute.getValue().equals(old);
                    }
                }
                SetAttributeResult result = new SetAttributeResult();
                result.setStatus(reboot ? SetAttributeResultTypeEnum.NEED_REBOOT : SetAttributeResultTypeEnum.SUCCESS);
                return result;
            }
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.XCPPluginPortType",
            serviceName = "XCPPluginManagement", portName = "XCPPluginManagementPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/xcp/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/XCPPlugin.wsdl")
    public final class XcpPlugin implements XCPPluginPortType {
        @Resource
        private WebServiceContext context;

        @Override
        public List<PluginInformation> getXCPPlugin(String reserved1, List<String> identifier, String reserved2) {
            synchronized (printer) {
                return printer.plugins.values().stream()
                        .filter(p -> identifier == null || identifier.isEmpty() || identifier.contains(p.getIdentifier()))
                        .toList();
            }
        }

        @Override
        public AddXCPPluginResponse addXCPPlugin(AddXCPPlugin parameters, byte[] pluginFile)
                throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            synchronized (printer) {
                PluginInformation plugin = install(pluginFile, false);
                AddXCPPluginResponse response = new AddXCPPluginResponse();
                response.setPlugin(plugin);
                return response;
            }
        }

        @Override
        public SetXCPPluginResponse setXCPPlugin(SetXCPPlugin parameters, byte[] pluginFile)
                throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            synchronized (printer) {
                install(pluginFile, true);
                return new SetXCPPluginResponse();
            }
        }

        private PluginInformation install(byte[] pluginFile, boolean replace)
                throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            check();
            Properties properties = new Properties();
            byte[] entry = zipEntry(pluginFile, "plugin.properties");
            if (entry == null) {
                throw fault("InvalidPlugin", "No plugin.properties in the plugin file");
            }
            try {
                properties.load(new ByteArrayInputStream(entry));
            } catch (IOException e) {
                throw fault("InvalidPlugin", e.toString());
            }
            String id = properties.getProperty("Plugin-Id");
            if (replace != printer.plugins.containsKey(id)) {
                throw fault(replace ? "NotFound" : "AlreadyExists", id);
            }
            PluginInformation plugin = new PluginInformation();
            plugin.setIdentifier(id);
            plugin.setName(properties.getProperty("Plugin-Name"));
            plugin.setVersion(properties.getProperty("Plugin-Version"));
            plugin.setStatus(PluginStatusEnum.INSTALLED);
            plugin.setNeedReboot(false);
            printer.plugins.put(id, plugin);
            return plugin;
        }

        @Override
        public boolean startXCPPlugin(String identifier) throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            return setStatus(identifier, PluginStatusEnum.RUNNING);
        }

        @Override
        public boolean stopXCPPlugin(String identifier) throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            return setStatus(identifier, PluginStatusEnum.STOPPED);
        }

        private boolean setStatus(String identifier, PluginStatusEnum status)
                throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            synchronized (printer) {
                check();
                PluginInformation plugin = printer.plugins.get(identifier);
                if (plugin == null) {
                    throw fault("NotFound", identifier);
                }
                plugin.setStatus(status);
                // no restart needed: the plugin starts and stops at once
                return false;
            }
        }

        @Override
        public void deleteXCPPlugin(String identifier) throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            synchronized (printer) {
                check();
                if (printer.plugins.remove(identifier) == null) {
                    throw fault("NotFound", identifier);
                }
            }
        }

        private void check() throws com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault {
            String problem = notExclusive(context);
            if (problem != null) {
                throw fault("ExclusiveContext", problem);
            }
        }

        private com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault fault(String subcode, String message) {
            return new com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.Fault(message, faultInfo(subcode, message));
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.CsvPortType",
            serviceName = "CsvManagement", portName = "CsvManagementPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/01/ssm/management/csv/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/Csv.wsdl")
    public final class Csv implements CsvPortType {
        @Resource
        private WebServiceContext context;

        @Override
        public void listCsvFolder(String filter, String folderName, Holder<String> csvContext,
                                  Holder<com.fujifilm.fb._2020._12.ssm.management.Fault> fault,
                                  Holder<List<ListCsvFolderResponse.Folder>> folder) {
            synchronized (printer) {
                List<ListCsvFolderResponse.Folder> found = new ArrayList<>();
                printer.folders.forEach((name, state) -> {
                    if (folderName == null || folderName.equals(name)) {
                        ListCsvFolderResponse.Folder f = new ListCsvFolderResponse.Folder();
                        f.setName(name);
                        f.setState(state);
                        found.add(f);
                    }
                });
                if (found.isEmpty() && folderName != null) {
                    fault.value = faultInfo("FolderNotFound", folderName);
                }
                folder.value = found;
            }
        }

        @Override
        public void listCsv(String filter, String name, Holder<String> csvContext, Responds responds,
                            Holder<com.fujifilm.fb._2020._12.ssm.management.Fault> fault,
                            Holder<List<ListCsvResponse.Service>> service) {
            synchronized (printer) {
                List<ListCsvResponse.Service> found = new ArrayList<>(printer.services.values());
                found.removeIf(s -> name != null && !name.equals(s.getName()));
                if (found.isEmpty() && name != null) {
                    fault.value = faultInfo("ServiceNotFound", name);
                }
                service.value = found;
            }
        }

        @Override
        public StoreCsvFilesResponse storeCsvFiles(StoreCsvFiles parameters, byte[] csvFiles)
                throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                if (!printer.folders.containsKey(parameters.getFolderName())) {
                    throw fault("FolderNotFound", parameters.getFolderName());
                }
                if (printer.folderFiles.containsKey(parameters.getFolderName()) && !parameters.isOverride()) {
                    throw fault("AlreadyExists", parameters.getFolderName());
                }
                printer.folderFiles.put(parameters.getFolderName(), csvFiles);
                printer.folders.put(parameters.getFolderName(), "READY");
                return new StoreCsvFilesResponse();
            }
        }

        @Override
        public void addCsv(String name, String description, String vendorName, String reserved1,
                           List<SmallIconUrl> smallIconUrl, String largeIconUrl, String url, String descriptionUrl,
                           String reserved2, String reserved3, String index, StartTiming startTiming,
                           DisplayMode displayMode, AuthInformation authInformation, SendInformation sendInformation,
                           Boolean sendAuthorizedRight, ServiceAccessRule serviceAccessRule, Integer functionCode)
                throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                if (printer.services.containsKey(name)) {
                    throw fault("AlreadyExists", name);
                }
                ListCsvResponse.Service service = new ListCsvResponse.Service();
                service.setIndex(index != null ? index : String.valueOf(printer.nextServiceIndex++));
                keep(service, name, description, vendorName, startTiming, url, descriptionUrl);
                printer.services.put(name, service);
            }
        }

        @Override
        public void setCsv(String name, String description, String vendorName, String reserved1,
                           List<SmallIconUrl> smallIconUrl, String largeIconUrl, String url, String descriptionUrl,
                           String reserved2, String reserved3, StartTiming startTiming, DisplayMode displayMode,
                           AuthInformation authInformation, SendInformation sendInformation,
                           Boolean sendAuthorizedRight, ServiceAccessRule serviceAccessRule, Integer functionCode)
                throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                ListCsvResponse.Service service = printer.services.get(name);
                if (service == null) {
                    throw fault("ServiceNotFound", name);
                }
                keep(service, name, description, vendorName, startTiming, url, descriptionUrl);
            }
        }

        private void keep(ListCsvResponse.Service service, String name, String description, String vendorName,
                          StartTiming startTiming, String url, String descriptionUrl) {
            service.setName(name);
            service.setDescription(description);
            service.setVendorName(vendorName);
            service.setStartTiming(startTiming);
            service.setURL(url);
            service.setDescriptionUrl(descriptionUrl);
            // the version comes from the package stored in the service's folder
            String folder = descriptionUrl == null ? name
                    : descriptionUrl.replaceFirst("^http://localhost/cs/([^/]+)/.*$", "$1");
            byte[] prop = zipEntry(printer.folderFiles.get(folder), "csProp.xml");
            service.setPropDescription(prop == null ? null
                    : JAXB.unmarshal(new StringReader(new String(prop, StandardCharsets.UTF_8)), Description.class));
        }

        @Override
        public void deleteCsv(String name) throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                if (printer.services.remove(name) == null) {
                    throw fault("ServiceNotFound", name);
                }
            }
        }

        @Override
        public void deleteCsvFiles(String folderName) throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                if (!printer.folders.containsKey(folderName)) {
                    throw fault("FolderNotFound", folderName);
                }
                printer.folderFiles.remove(folderName);
                printer.folders.put(folderName, "EMPTY");
            }
        }

        @Override
        public void createCsvFolder(String folderName) throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                if (printer.folders.putIfAbsent(folderName, "EMPTY") != null) {
                    throw fault("AlreadyExists", folderName);
                }
            }
        }

        @Override
        public void deleteCsvFolder(String folderName, boolean force)
                throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            synchronized (printer) {
                check();
                if (!printer.folders.containsKey(folderName)) {
                    throw fault("FolderNotFound", folderName);
                }
                if (printer.folderFiles.containsKey(folderName) && !force) {
                    throw fault("FolderNotEmpty", folderName);
                }
                printer.folders.remove(folderName);
                printer.folderFiles.remove(folderName);
            }
        }

        private void check() throws com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault {
            String problem = notExclusive(context);
            if (problem != null) {
                throw fault("ExclusiveContext", problem);
            }
        }

        private com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault fault(String subcode, String message) {
            return new com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.Fault(message, faultInfo(subcode, message));
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.ExclusionPortType",
            serviceName = "ExclusiveControl", portName = "ExclusiveControlPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/exclusion/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/Exclusion.wsdl")
    public final class Exclusion implements ExclusionPortType {
        @Override
        public ExclusiveContext createExclusiveContext(BigInteger expire, boolean jobRestriction, boolean reserved)
                throws com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.Fault {
            synchronized (printer) {
                long now = System.currentTimeMillis();
                if (printer.exclusiveContext != null && now <= printer.exclusiveContextExpiry) {
                    throw new com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.Fault("Service is processing.",
                            faultInfo("ServiceIsProcessing", "Service is processing."));
                }
                printer.exclusiveContext = "ctx-" + printer.nextExclusiveContext++;
                printer.exclusiveContextExpiry = now + expire.longValue() * 1000L;
                ExclusiveContext context = new ExclusiveContext();
                context.setIdentifier(printer.exclusiveContext);
                context.setExpire(expire.toString());
                return context;
            }
        }

        @Override
        public void releaseExclusiveContext(String identifier)
                throws com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.Fault {
            synchronized (printer) {
                if (identifier == null || !identifier.equals(printer.exclusiveContext)) {
                    throw new com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.Fault("Unknown exclusive context",
                            faultInfo("NotFound", String.valueOf(identifier)));
                }
                printer.exclusiveContext = null;
            }
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._04.ssm.management.state.wsdl.ServiceStatePortType",
            serviceName = "ServiceStateManagement", portName = "ServiceStateManagementPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/state/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/ServiceState.wsdl")
    public final class ServiceState implements ServiceStatePortType {
        @Resource
        private WebServiceContext context;

        @Override
        public void operateService(BigInteger wait, StateTypeEnum state)
                throws com.fujifilm.fb._2021._04.ssm.management.state.wsdl.Fault {
            synchronized (printer) {
                String problem = notExclusive(context);
                if (problem != null) {
                    throw new com.fujifilm.fb._2021._04.ssm.management.state.wsdl.Fault(problem,
                            faultInfo("ExclusiveContext", problem));
                }
                // the restart ends the exclusive context and settles plugins that were changing state
                printer.exclusiveContext = null;
                if (state == StateTypeEnum.REBOOT) {
                    printer.reboots++;
                    for (PluginInformation plugin : printer.plugins.values()) {
                        if (plugin.getStatus() == PluginStatusEnum.START_PENDING || plugin.getStatus() == PluginStatusEnum.STARTING) {
                            plugin.setStatus(PluginStatusEnum.RUNNING);
                        } else if (plugin.getStatus() == PluginStatusEnum.STOP_PENDING) {
                            plugin.setStatus(PluginStatusEnum.STOPPED);
                        }
                    }
                }
            }
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.JobLogPortType",
            serviceName = "JobLogManagement", portName = "JobLogManagementPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobLog/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/JobLog.wsdl")
    public final class JobLog implements JobLogPortType {
        @Override
        public JobLogInfo getJobLogInfo() {
            synchronized (printer) {
                JobLogInfo info = new JobLogInfo();
                // with no log written yet the newest log number is -1
                info.setNewestLogNumber(BigInteger.valueOf(printer.jobLogs.size() - 1L));
                info.setOldestLogNumber(BigInteger.ZERO);
                return info;
            }
        }

        @Override
        public List<JobInfo> getJobLog(BigInteger logNumber)
                throws com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.Fault {
            synchronized (printer) {
                int n = logNumber.intValue();
                if (n < 0 || n >= printer.jobLogs.size()) {
                    throw new com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.Fault("No such job log",
                            faultInfo("NotFound", logNumber.toString()));
                }
                return new ArrayList<>(printer.jobLogs.get(n));
            }
        }
    }

    @WebService(endpointInterface = "com.fujifilm.fb._2021._03.ssm.management.job.wsdl.JobPortType",
            serviceName = "JobManagement", portName = "JobManagementPort",
            targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job/wsdl",
            wsdlLocation = "com/fujifilm/fb/WSDL/Job.wsdl")
    public final class Job implements JobPortType {
        @Override
        public List<JobInfo> getJobList(String filter1, String filter2, String filter3, String jobID, String filter5,
                                        String filter6, String filter7, String filter8) {
            synchronized (printer) {
                return printer.jobs.stream().filter(j -> jobID == null || jobID.equals(j.getJobID())).toList();
            }
        }
    }

    /** The bytes of the first entry of a zip file (or of a zip inside it) with the given name. */
    static byte[] zipEntry(byte[] zip, String name) {
        if (zip == null) {
            return null;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String entryName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (entryName.equals(name)) {
                    return in.readAllBytes();
                }
                if (entryName.endsWith(".zip")) {
                    byte[] inner = zipEntry(in.readAllBytes(), name);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
