/*
 * Stands in for a Konica Minolta printer (OpenAPI): the printer's side of the ClientServicePortTypes
 * calls an application makes, kept in memory. It keeps what it is told (applications in their
 * slots, their details, icons and buttons, settings, certificates, the user on the panel, the
 * screens it is sent to, scan jobs) and answers from that; a scan job's file is uploaded to the
 * job's WebDAV folder. Not the maker's code.
 */
package com.brarorex.server.standin.konica;

import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;
import com.konicaminolta.service.extopenapi.*;

import jakarta.xml.ws.Holder;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class KonicaStandInPrinter implements ClientServicePortTypes {

    /** Application slots on the printer. */
    public static final int SLOTS = 15;

    private static final short OK = 1;
    private static final short FAILED = 2;
    private static final short AUTH_SETTING_OFF = 1;
    private static final short REGISTRATION_AUTOMATIC = 1;
    private static final short REGISTRATION_NO_OVERWRITE = 3;
    private static final short DEVICE_LOCK = 1;

    /** An application registered in a slot, with what it was told since. */
    public static final class App {
        public final short no;
        public final String id;
        public final String name;
        public final String node;
        public final CmTypeFunctionVersion functionVersion;
        public volatile CmTypeDetailSetting detailSetting;
        public volatile TypeAppReqExtSetIcon icon;

        App(short no, ReqApplicationRegistration registration) {
            this.no = no;
            this.id = registration.getID();
            this.name = registration.getName();
            this.node = registration.getNode();
            this.functionVersion = registration.getFunctionVersion();
        }
    }

    private final String productName;
    private final String adminName;
    private final String adminPassword;
    private final Map<Short, App> apps = new TreeMap<>();
    private final Map<String, String> operators = new ConcurrentHashMap<>();
    private volatile String lockedBy;
    private volatile short authSetting = AUTH_SETTING_OFF;
    private volatile ReqAuthenticationInformation authenticationInformation;
    private volatile String customButtonName;
    private volatile TypeAppReqExtSetAccountMapConfiguration accountMapConfiguration;
    private final Map<Short, TypeAppReqExtSetDeviceSetting> deviceSettings = new ConcurrentHashMap<>();
    private final Map<BigInteger, TypeAppReqExtSetBrowserCertificate> certificates = new ConcurrentHashMap<>();
    private final AtomicLong certificateIds = new AtomicLong();
    private final List<String> clearedUsers = new CopyOnWriteArrayList<>();
    private volatile TypeAppReqExtNotifyAuthenticate panelAuthentication;
    private final List<String> screens = new CopyOnWriteArrayList<>();
    private final List<String> closedSessions = new CopyOnWriteArrayList<>();
    private final List<TypeAppReqExtStartJob> scanJobs = new CopyOnWriteArrayList<>();
    private final AtomicLong scannedFiles = new AtomicLong();
    private volatile short startKeyState;

    /** A printer of the given product name with the given administrator. */
    public KonicaStandInPrinter(String productName, String adminName, String adminPassword) {
        this.productName = productName;
        this.adminName = adminName;
        this.adminPassword = adminPassword;
    }

    // ------------------------------------------------------------------ what the printer keeps

    public String getProductName() {
        return productName;
    }

    /** The applications in their slots. */
    public synchronized List<App> getApps() {
        return new ArrayList<>(apps.values());
    }

    public short getAuthSetting() {
        return authSetting;
    }

    /** The label of the custom application button. */
    public String getCustomButtonName() {
        return customButtonName;
    }

    public TypeAppReqExtSetAccountMapConfiguration getAccountMapConfiguration() {
        return accountMapConfiguration;
    }

    public Map<Short, TypeAppReqExtSetDeviceSetting> getDeviceSettings() {
        return deviceSettings;
    }

    public Map<BigInteger, TypeAppReqExtSetBrowserCertificate> getCertificates() {
        return certificates;
    }

    /** Whether an administrator holds the device lock. */
    public boolean isLocked() {
        return lockedBy != null;
    }

    /** The name of the user the panel was last told is logged in, or null. */
    public String getPanelUser() {
        TypeAppReqExtNotifyAuthenticate auth = panelAuthentication;
        return auth == null || auth.getUser() == null ? null : auth.getUser().getName();
    }

    /** The URLs and screens the panel was sent to, in order. */
    public List<String> getScreens() {
        return screens;
    }

    public List<String> getClosedSessions() {
        return closedSessions;
    }

    public List<String> getClearedUsers() {
        return clearedUsers;
    }

    public List<TypeAppReqExtStartJob> getScanJobs() {
        return scanJobs;
    }

    public short getStartKeyState() {
        return startKeyState;
    }

    // ------------------------------------------------------------------ operations

    @Override
    public void appReqExtConfirm(TypeHeaderReq header, TypeAppReqExtConfirm body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtConfirm> res) {
        res.value = new TypeAppResExtConfirm();
        res.value.setResult(ok());
        resHeader.value = new TypeHeaderRes();
    }

    @Override
    public void appReqExtGetDeviceInfo(TypeHeaderReq header, TypeAppReqExtGetDeviceInfo body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtGetDeviceInfo> res) {
        TypeAppResExtGetDeviceInfo info = new TypeAppResExtGetDeviceInfo();
        CmTypeDeviceInformation device = new CmTypeDeviceInformation();
        device.setProductName(productName);
        device.setDeviceID(Integer.toHexString(System.identityHashCode(this)));
        device.setSerialNo("SN" + Integer.toHexString(System.identityHashCode(this)));
        info.setDeviceInformation(device);
        CmTypeAuthenticationInformation auth = new CmTypeAuthenticationInformation();
        auth.setAuthSetting(authSetting);
        info.setAuthenticationInformation(auth);
        CmTypePanelInformation panel = new CmTypePanelInformation();
        CmTypeSize size = new CmTypeSize();
        size.setX(BigInteger.valueOf(800));
        size.setY(BigInteger.valueOf(480));
        panel.setPhysicalSize(size);
        panel.setLogicalSize(size);
        CmTypeColorInformation color = new CmTypeColorInformation();
        color.setDepth(BigInteger.valueOf(24));
        panel.setColorInformation(color);
        info.setPanelInformation(panel);
        CmTypeSupportFunction functions = new CmTypeSupportFunction();
        functions.setCopy((short) 2);
        functions.setPrint((short) 2);
        functions.setScan((short) 2);
        functions.setFax((short) 1);
        info.setSupportFunction(functions);
        TypeHDD hdd = new TypeHDD();
        hdd.setInstalled((short) 2);
        info.setHDD(hdd);
        info.setAuthenticationDeviceList(new TypeAuthenticationDeviceList());
        TypeCapability capability = new TypeCapability();
        capability.setMediaInfoList(new MediaInfoList());
        info.setCapability(capability);
        CmTypeScanFunctionInformation scan = new CmTypeScanFunctionInformation();
        TypeResolutionList resolutions = new TypeResolutionList();
        resolutions.getResolution().addAll(List.of((short) 2, (short) 3, (short) 5));
        scan.setResolutionList(resolutions);
        TypeColorModeList colors = new TypeColorModeList();
        colors.getColorMode().addAll(List.of((short) 1, (short) 2, (short) 4));
        scan.setColorModeList(colors);
        TypeFileTypeList fileTypes = new TypeFileTypeList();
        fileTypes.getFileType().addAll(List.of((short) 1, (short) 3, (short) 4));
        scan.setFileTypeList(fileTypes);
        info.setScanFunctionInformation(scan);
        info.setResult(ok());
        res.value = info;
        resHeader.value = new TypeHeaderRes();
    }

    @Override
    public synchronized void appReqExtGetApplicationList(TypeHeaderReq header, TypeAppReqExtGetApplicationList body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtGetApplicationList> res) {
        ResApplicationRegistrationList list = new ResApplicationRegistrationList();
        for (App app : apps.values()) {
            ResApplicationRegistration registration = new ResApplicationRegistration();
            registration.setNo(app.no);
            registration.setName(app.name);
            registration.setFunctionVersion(app.functionVersion);
            list.getApplicationRegistration().add(registration);
        }
        res.value = new TypeAppResExtGetApplicationList();
        res.value.setApplicationRegistrationList(list);
        res.value.setResult(ok());
        resHeader.value = new TypeHeaderRes();
    }

    @Override
    public synchronized void appReqExtGetApplicationDetails(TypeHeaderReq header,
            TypeAppReqExtGetApplicationDetails body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtGetApplicationDetails> res) {
        res.value = new TypeAppResExtGetApplicationDetails();
        resHeader.value = new TypeHeaderRes();
        App app = ownApp(body.getApplicationRegistration());
        if (app == null) {
            res.value.setResult(failed(6, "Application is not registered by this ID"));
            return;
        }
        res.value.setDetailSetting(app.detailSetting);
        res.value.setResult(ok());
    }

    @Override
    public synchronized void appReqExtLogin(TypeHeaderReq header, TypeAppReqExtLogin body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtLogin> res) {
        res.value = new TypeAppResExtLogin();
        resHeader.value = new TypeHeaderRes();
        ReqOperatorInfo operator = body.getOperatorInfo();
        if (!Objects.equals(adminName, operator.getUserName()) || !Objects.equals(adminPassword, operator.getUserPassword())) {
            res.value.setResult(failed(9, "fail login"));
            return;
        }
        if (lockedBy != null) {
            res.value.setResult(failed(9, "DeviceLock"));
            return;
        }
        String authKey = UUID.randomUUID().toString();
        operators.put(authKey, operator.getUserName());
        if (body.getDeviceLock() == DEVICE_LOCK) {
            lockedBy = authKey;
        }
        ReqOperatorInfo answer = new ReqOperatorInfo();
        answer.setAuthKey(authKey);
        res.value.setOperatorInfo(answer);
        res.value.setResult(ok());
    }

    @Override
    public synchronized void appReqExtLogout(TypeHeaderReq header, TypeAppReqExtLogout body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtLogout> res) {
        res.value = new TypeAppResExtLogout();
        resHeader.value = new TypeHeaderRes();
        String authKey = body.getOperatorInfo().getAuthKey();
        if (operators.remove(authKey) == null) {
            res.value.setResult(failed(10, "not logged in"));
            return;
        }
        if (authKey.equals(lockedBy)) {
            lockedBy = null;
        }
        res.value.setResult(ok());
    }

    @Override
    public synchronized void appReqExtSetApplication(TypeHeaderReq header, TypeAppReqExtSetApplication body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtSetApplication> res) {
        res.value = new TypeAppResExtSetApplication();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        if (body.getSolutionKey() != null) {
            // This printer cannot verify a solution key's signature, so it accepts none.
            res.value.setResult(failed(40, "CMS Validity Check Error"));
            return;
        }
        ReqApplicationRegistration registration = body.getApplicationRegistration();
        short type = body.getRegistrationType().getType();
        Short no = type == REGISTRATION_AUTOMATIC ? freeSlot() : registration.getNo();
        if (no == null || no < 1 || no > SLOTS) {
            res.value.setResult(failed(12, "no free application slot"));
            return;
        }
        App present = apps.get(no);
        if (present != null && type == REGISTRATION_NO_OVERWRITE && !present.id.equals(registration.getID())) {
            res.value.setResult(failed(13, "application slot " + no + " is in use"));
            return;
        }
        App app = new App(no, registration);
        if (present != null && present.id.equals(app.id)) {
            app.detailSetting = present.detailSetting;
            app.icon = present.icon;
        }
        apps.put(no, app);
        CmTypeApplicationRegistration answer = new CmTypeApplicationRegistration();
        answer.setNo(no);
        answer.setName(app.name);
        res.value.setApplicationRegistration(answer);
        res.value.setResult(ok());
    }

    @Override
    public synchronized void appReqExtDeleteApplication(TypeHeaderReq header, TypeAppReqExtDeleteApplication body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtDeleteApplication> res) {
        res.value = new TypeAppResExtDeleteApplication();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        App app = ownApp(body.getApplicationRegistration());
        if (app == null) {
            res.value.setResult(failed(6, "Application is not registered by this ID"));
            return;
        }
        apps.remove(app.no);
        res.value.setResult(ok());
    }

    @Override
    public synchronized void appReqExtSetApplicationDetails(TypeHeaderReq header,
            TypeAppReqExtSetApplicationDetails body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtSetApplicationDetails> res) {
        res.value = new TypeAppResExtSetApplicationDetails();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        App app = ownApp(body.getApplicationRegistration());
        if (app == null) {
            res.value.setResult(failed(6, "Application is not registered by this ID"));
            return;
        }
        app.detailSetting = body.getDetailSetting();
        CmTypeApplicationRegistration answer = new CmTypeApplicationRegistration();
        answer.setNo(app.no);
        answer.setName(app.name);
        res.value.setApplicationRegistration(answer);
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtSetCustomApplicationSetting(TypeHeaderReq header,
            TypeAppReqExtSetCustomApplicationSetting body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtSetCustomApplicationSetting> res) {
        res.value = new TypeAppResExtSetCustomApplicationSetting();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        customButtonName = body.getAppButton().getName();
        res.value.setResult(ok());
    }

    @Override
    public synchronized void appReqExtSetIcon(TypeHeaderReq header, TypeAppReqExtSetIcon body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtSetIcon> res) {
        res.value = new TypeAppResExtSetIcon();
        resHeader.value = new TypeHeaderRes();
        App app = ownApp(body.getApplicationRegistration());
        if (!isAdministrator(body.getOperatorInfo()) || app == null) {
            res.value.setResult(failed(6, "Application is not registered by this ID"));
            return;
        }
        app.icon = body;
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtSetAccountMapConfiguration(TypeHeaderReq header,
            TypeAppReqExtSetAccountMapConfiguration body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtSetAccountMapConfiguration> res) {
        res.value = new TypeAppResExtSetAccountMapConfiguration();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        accountMapConfiguration = body;
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtChangeAuthenticationSetting(TypeHeaderReq header,
            TypeAppReqExtChangeAuthenticationSetting body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtChangeAuthenticationSetting> res) {
        res.value = new TypeAppResExtChangeAuthenticationSetting();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        authenticationInformation = body.getAuthenticationInformation();
        authSetting = authenticationInformation.getAuthSetting();
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtGetDeviceSetting(TypeHeaderReq header, TypeAppReqExtGetDeviceSetting body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtGetDeviceSetting> res) {
        res.value = new TypeAppResExtGetDeviceSetting();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        TypeAppReqExtSetDeviceSetting set = deviceSettings.get(body.getSettingType());
        if (set != null) {
            res.value.setPrintWithoutAuthSetting(set.getPrintWithoutAuthSetting());
        }
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtSetDeviceSetting(TypeHeaderReq header, TypeAppReqExtSetDeviceSetting body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtSetDeviceSetting> res) {
        res.value = new TypeAppResExtSetDeviceSetting();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        deviceSettings.put(body.getSettingType(), body);
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtClearUserProperties(TypeHeaderReq header, TypeAppReqExtClearUserProperties body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtClearUserProperties> res) {
        res.value = new TypeAppResExtClearUserProperties();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        clearedUsers.add(body.getUser() == null ? "*" : body.getUser().getID());
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtSetBrowserCertificate(TypeHeaderReq header, TypeAppReqExtSetBrowserCertificate body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtSetBrowserCertificate> res) {
        res.value = new TypeAppResExtSetBrowserCertificate();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        BigInteger id = BigInteger.valueOf(certificateIds.incrementAndGet());
        certificates.put(id, body);
        res.value.setCertificateID(id);
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtDeleteBrowserCertificate(TypeHeaderReq header,
            TypeAppReqExtDeleteBrowserCertificate body, Holder<TypeHeaderRes> resHeader,
            Holder<TypeAppResExtDeleteBrowserCertificate> res) {
        res.value = new TypeAppResExtDeleteBrowserCertificate();
        resHeader.value = new TypeHeaderRes();
        if (!isAdministrator(body.getOperatorInfo())) {
            res.value.setResult(failed(7, "no permission"));
            return;
        }
        res.value.setResult(certificates.remove(body.getCertificateID()) != null
                ? ok() : failed(6, "no such certificate"));
    }

    @Override
    public void appReqExtNotifyAuthenticate(TypeHeaderReq header, TypeAppReqExtNotifyAuthenticate body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtNotifyAuthenticate> res) {
        res.value = new TypeAppResExtNotifyAuthenticate();
        resHeader.value = new TypeHeaderRes();
        if (ownApp(body.getApplicationRegistration()) == null) {
            res.value.setResult(failed(6, "Application is not registered by this ID"));
            return;
        }
        panelAuthentication = body.getAuthenticationState().getState() == OK ? body : null;
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtUserLogout(TypeHeaderReq header, TypeAppReqExtUserLogout body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtUserLogout> res) {
        res.value = new TypeAppResExtUserLogout();
        resHeader.value = new TypeHeaderRes();
        if (panelAuthentication == null) {
            res.value.setResult(failed(21, "no user is logged in"));
            return;
        }
        panelAuthentication = null;
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtCloseApplication(TypeHeaderReq header, TypeAppReqExtCloseApplication body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtCloseApplication> res) {
        res.value = new TypeAppResExtCloseApplication();
        resHeader.value = new TypeHeaderRes();
        closedSessions.add(body.getSession() == null ? "" : body.getSession().getID());
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtChangeScreen(TypeHeaderReq header, TypeAppReqExtChangeScreen body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtChangeScreen> res) {
        res.value = new TypeAppResExtChangeScreen();
        resHeader.value = new TypeHeaderRes();
        screens.add(body.getURL() != null ? body.getURL() : "screen");
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtStartJob(TypeHeaderReq header, TypeAppReqExtStartJob body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtStartJob> res) {
        res.value = new TypeAppResExtStartJob();
        resHeader.value = new TypeHeaderRes();
        // The printer scans the originals into a file of the type asked for (1, 2 PDF, 3 JPEG,
        // 4 TIFF) and uploads it to the WebDAV folder the job names.
        short fileType = body.getScanSetting().getFileTypeSetting().getValue();
        String name = "scanned-" + scannedFiles.incrementAndGet()
                + (fileType == 3 ? ".jpg" : fileType == 4 ? ".tif" : ".pdf");
        String start = fileType == 3 ? "\u00ff\u00d8\u00ff" : fileType == 4 ? "II*\u0000" : "%PDF-1.4\n";
        byte[] content = (start + "page 1 of " + name + ", scanned by " + productName).getBytes(StandardCharsets.ISO_8859_1);
        try {
            KonicaPrinters.upload(body.getImageTransferProtocolSetting().getWebDavConfiguration(), name, content);
        } catch (IOException e) {
            res.value.setResult(failed(30, "WebDAV upload failed: " + e.getMessage()));
            return;
        }
        scanJobs.add(body);
        res.value.setResult(ok());
    }

    @Override
    public void appReqExtSetJobReceiptState(TypeHeaderReq header, TypeAppReqExtSetJobReceiptState body,
            Holder<TypeHeaderRes> resHeader, Holder<TypeAppResExtSetJobReceiptState> res) {
        res.value = new TypeAppResExtSetJobReceiptState();
        resHeader.value = new TypeHeaderRes();
        startKeyState = body.getStartKeyState();
        res.value.setResult(ok());
    }

    // ------------------------------------------------------------------ helpers

    private boolean isAdministrator(ReqOperatorInfo operator) {
        return operator != null && operator.getAuthKey() != null && operators.containsKey(operator.getAuthKey());
    }

    /**
     * The application in the registration's slot, if it was registered under the same ID. One
     * registered through OpenAPI 2.3 (function version 1.x) is named by its slot number alone.
     */
    private synchronized App ownApp(ReqApplicationRegistration registration) {
        if (registration == null || registration.getNo() == null) {
            return null;
        }
        App app = apps.get(registration.getNo());
        return app != null && (app.functionVersion.getMajor() < 2 || app.id.equals(registration.getID())) ? app : null;
    }

    private Short freeSlot() {
        for (short no = 1; no <= SLOTS; no++) {
            if (!apps.containsKey(no)) {
                return no;
            }
        }
        return null;
    }

    private static CmTypeResult ok() {
        CmTypeResult result = new CmTypeResult();
        result.setResultInfo(OK);
        return result;
    }

    private static CmTypeResult failed(int code, String description) {
        CmTypeResult result = new CmTypeResult();
        result.setResultInfo(FAILED);
        TypeResultErrorInfo error = new TypeResultErrorInfo();
        error.setCode((short) code);
        error.setDescription(description);
        result.setErrorInfo(error);
        return result;
    }
}
