/*
 * Drives app installation and service-program settings on one device over HTTPS through a
 * DeviceClient. createInstaller checks that the device is reachable and valid, then probes the
 * info servlet under each of two route layouts. The layout that answers fixes the DeviceType, and
 * that type picks both the path table and the credential set used by every later request through
 * postRequest. Service programs are read back from one multipart response and compared with the
 * expected values; only the differing ones are written, and then the full set is read again to
 * verify it. Installing finds a local SDK zip, extracts the entry for the mode and uploads it as
 * multipart form data.
 */
package com.brarorex.device.web.ricoh.installer;

import static com.brarorex.device.web.ricoh.installer.DeviceClient.REQUEST_IS_SUCCESSFUL;
import static com.brarorex.device.web.ricoh.installer.DeviceClient.executeWithRetries;
import static com.brarorex.device.web.ricoh.installer.SpMode.getSpProgramArray;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.device.web.ricoh.installer.PathPatterns.PathKey;
import com.brarorex.device.web.ricoh.installer.SpMode.ServiceProgram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.MultipartReader;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.togglz.core.util.Strings;

public class Installer {

    private static final Logger logger = LoggerFactory.getLogger(Installer.class);
    /**
     * Number of probe rounds in createInstaller; each round tries both device types, so there are
     * up to twenty info-servlet requests before it gives up.
     */
    private static final int DEFAULT_MAX_RETRY_ATTEMPT = 10;
    /**
     * Matched against the lowercased path in findLocalPackage. It is looser than
     * SDK_PACKAGE_PATTERN, so a zip that is found can still fail version extraction.
     */
    private static final String SDK_ZIP_PATTERN = "pc-ricoh-ssdk";

    /**
     * Group 1 captures a dotted numeric version; for example "pc-ricoh-ssdk-2.10.zip" captures
     * "2.10", while "pc-ricoh-ssdk-2.10-beta.zip" does not match at all.
     */
    private static final Pattern SDK_PACKAGE_PATTERN = Pattern.compile(
            "^pc-ricoh-ssdk-(\\d+(?:\\.\\d+)*)\\.zip$",
            Pattern.CASE_INSENSITIVE
    );

    private final DeviceClient deviceClient;
    /**
     * Both this field and setCredsFunc are derived from deviceType in the constructor, so paths
     * and credentials always belong to the same layout.
     */
    private final PathPatterns.PathGetter pathGetter;
    private final Installer.DeviceType deviceType;
    private final DeviceInfo machineInfo;
    private final UnaryOperator<DeviceClient.RequestBuilder> setCredsFunc;
    /**
     * Passed to getSpProgramArray to choose which expected service-program set applies.
     */
    private final boolean isSfp;

    /**
     * Private, so an instance exists only after createInstaller has seen one layout answer.
     */
    private Installer(DeviceClient deviceClient, DeviceType deviceType, DeviceInfo machineInfo, boolean isSfp) {
        this.deviceClient = deviceClient;
        this.deviceType = deviceType;
        this.machineInfo = machineInfo;
        this.isSfp = isSfp;
        this.pathGetter = pathGetterForDeviceType(deviceType);
        this.setCredsFunc = setCredsFuncForDeviceType(deviceType);
    }

    /**
     * Throws DeviceUnreachableException when the reachability check fails, and IOException when
     * validation fails or when no layout answers in any round. Native is probed before NonNative
     * in every round, so a device that answers both is treated as Native. Probe errors are logged
     * at debug and do not stop the loop.
     */
    public static Installer createInstaller(DeviceClient deviceClient, boolean ignoreGenerationValidation, boolean isSfp) throws IOException {
        if (!deviceClient.checkDeviceReachable()) {
            throw new DeviceValidationException.DeviceUnreachableException("Device is not reachable on IP: " + deviceClient.getDeviceIP());
        }
        if (!deviceClient.validateAndGetSystemInfo(ignoreGenerationValidation)) {
            throw new IOException("Device validation or generation check failed");
        }
        // Read once, before probing, and shared by whichever Installer is returned.
        var deviceInfo = deviceClient.getDeviceInfo();

        for (int i =0; i < DEFAULT_MAX_RETRY_ATTEMPT; i++) {
            try {
                var type = DeviceType.Native;
                if (checkDeviceType(deviceClient, type)) {
                    return new Installer(deviceClient, type, deviceInfo, isSfp);
                }
            } catch (IOException e) {
                logger.debug("Native info path error", e);
            }

            try {
                var type = DeviceType.NonNative;
                if (checkDeviceType(deviceClient, type)) {
                    return new Installer(deviceClient, type, deviceInfo, isSfp);
                }
            } catch (IOException e) {
                logger.debug("NonNative info path error", e);
            }
        }
        throw new IOException("failed to create installer");
    }

    /**
     * Success is signalled by TRUE and every failure by an IOException, which createInstaller
     * catches and logs. It uses the candidate type's own paths and credentials, not an instance's.
     */
    private static Boolean checkDeviceType(DeviceClient deviceClient, DeviceType type) throws IOException {
        var infoServletPath = pathGetterForDeviceType(type).getPath(PathKey.INFOSERVLET_PATH);
        // Empty body with no content type; only the response status matters here.
        var body = RequestBody.create(new byte[0], null);
        return deviceClient.postRequest(infoServletPath, body)
                .apply(setCredsFuncForDeviceType(type))
                .execute(response -> {
                    if (response == null) {
                        throw new IOException("response is null");
                    } else if (!response.isSuccessful()) {
                        throw new IOException("unsuccessful response code " +  response.code());
                    } else {
                        return Boolean.TRUE;
                    }

                });
    }

    /**
     * Native requests carry the device's credentials, while NonNative requests carry the default
     * ones.
     */
    private static UnaryOperator<DeviceClient.RequestBuilder> setCredsFuncForDeviceType(DeviceType deviceType) {
        return switch (deviceType) {
            case Native -> (DeviceClient.RequestBuilder request) -> request.withDeviceCreds();
            case NonNative -> (DeviceClient.RequestBuilder request) -> request.withDefaultCreds();
        };
    }

    private static PathPatterns.PathGetter pathGetterForDeviceType(DeviceType deviceType) {
        return switch (deviceType) {
            case Native -> PathPatterns.nativePathsGetter;
            case NonNative -> PathPatterns.nonNativePathGetter;
        };
    }

    /**
     * Also used in getAppsInstalled as one of the product ids passed to the parser as a filter.
     */
    public String getRXSPProductId() {
        return switch (deviceType) {
            case Native -> Constants.RXSP_PRODUCT_ID_FULL_NATIVE;
            case NonNative -> Constants.RXSP_PRODUCT_ID;
        };
    }

    public DeviceInfo getDeviceInfo() {
        return machineInfo;
    }

    /**
     * isRXSP selects the product id sent in the "Pid" form field. A null result from
     * executeWithRetries is reported as false rather than thrown.
     */
    public boolean uninstallApplication(final boolean isRXSP) throws IOException {
        var productId = isRXSP ? getRXSPProductId() : Constants.MF_PRODUCT_ID;
        var body = new FormBody.Builder().add("Pid", productId).build();
        var uninstallUrl = pathGetter.getPath(PathKey.UNINSTALL_PATH);
        var result = executeWithRetries(() -> postRequest(uninstallUrl, body, REQUEST_IS_SUCCESSFUL), "uninstall application '" + productId + "'");
        return result != null && result;
    }

    private boolean processSpModes(final ServiceProgram... spModes) {
        return processSpModes(Arrays.asList(spModes));
    }

    /**
     * Writes the programs in order and stops at the first one that fails, leaving earlier writes
     * applied. An empty collection returns true. Each write uses SP_MAX_RETRY_ATTEMPT instead of
     * the default retry count.
     */
    private boolean processSpModes(final Collection<ServiceProgram> spModes) {
        var url = pathGetter.getPath(PathKey.SP_PATH);
        for (var item : spModes) {
            logger.debug("Setting SPMode - {}", item);
            var body = item.getSpFormWriteBody();

            var result = executeWithRetries(() -> postRequest(url, body, REQUEST_IS_SUCCESSFUL), "write sp mode '" + item + "'", Constants.SP_MAX_RETRY_ATTEMPT);
            if (result == null || !result) {
                logger.error("Unable to set SPMode - {}", item);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the model's clear set directly, without first reading which values already match.
     */
    public boolean clearSpModes() {
        return processSpModes(SpMode.clearSpProgramArray(this.machineInfo.modelName()));
    }

    /**
     * True only when a fresh read finds no differing program. An IOException during the read goes
     * to executeWithRetries, and a null result counts as false.
     */
    private boolean checkSpModes(final ServiceProgram[] spModes) {
        var result = executeWithRetries(()-> getDifferingSpModes(spModes).findAny().isEmpty(), "check sp modes", Constants.SP_MAX_RETRY_ATTEMPT);
        return result != null && result;
    }

    /**
     * Returns false when nothing differs, and then nothing is written, so false does not mean
     * failure. Returns true after the differing programs are written and the whole array verifies.
     * Throws when either the write or the verification fails.
     */
    public boolean compareAndSetInstallationSpModes() throws IOException {
        var spModes = getSpProgramArray(this.machineInfo.modelName(), isSfp);
        var spModeList = getDifferingSpModes(spModes).collect(Collectors.toList());
        if (spModeList.isEmpty()) {
            return false;
        } else {
            var result = processSpModes(spModeList);
            if (!result) {
                throw new IOException("Failed to set sp modes");
            } else {
                var valid = checkSpModes(spModes);
                if (!valid) {
                    throw new IOException("Failed to set sp modes - validation failed");
                }
            }
            return true;
        }
    }

    /**
     * Sends one read request for all the programs and collects the multipart parts by name into a
     * map. The request runs before this method returns; only the filtering of the map is lazy.
     * Parts are named sp<n>, spsub<n> and data<n>, where n is the 1-based array position.
     */
    private Stream<ServiceProgram> getDifferingSpModes(final ServiceProgram[] spModes) throws IOException {
        var body = SpMode.createSPModeReadBody(this.machineInfo.modelName(), spModes);
        var requestBody = body.build();
        // The initial capacity is only a sizing hint: five slots per program plus five, which is
        // more than the three names read per program.
        var results = new java.util.HashMap<String, String>(spModes.length * 5 + 5);

        try (var response = postRequest(pathGetter.getPath(PathKey.SP_PATH), requestBody, rawResponse -> {
            if (!rawResponse.isSuccessful()) {
                throw new IOException("invalid response " + rawResponse.code());
            }
            var rawBody = rawResponse.body();
            if (rawBody == null) {
                throw new IOException("response body is null");
            }
            var multipart = rawBody.string();
            // Makes every line ending CRLF, which multipart boundaries require. The CRLF-to-LF
            // pass comes first so that existing CRLFs do not become "\r\r\n"; for example
            // "a\nb\r\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
            var replaced = multipart.replace("\r\n", "\n").replace("\n", "\r\n");
            // Keeps the original content type because MultipartReader takes the boundary from it.
            return ResponseBody.create(replaced, rawBody.contentType());
        }); MultipartReader reader = new MultipartReader(response)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                // currentPart exists only so that each part is closed before the next one is read.
                try (MultipartReader.Part currentPart = part) {
                    var headers = part.headers();
                    var contentDispositionString = headers.get("Content-Disposition");
                    // A part without a usable name is skipped, so lookups for it later return
                    // null.
                    if (StringUtils.isBlank(contentDispositionString)) {
                        logger.debug("content disposition is blank");
                        continue;
                    }
                    ContentDisposition contentDisposition;
                    try {
                        contentDisposition = ContentDisposition.parse(contentDispositionString);
                    } catch (Exception ex) {
                        logger.debug("failed to parse content disposition {}", contentDispositionString, ex);
                        continue;
                    }

                    var name = contentDisposition.getName();
                    if (StringUtils.isBlank(name)) {
                        logger.debug("Missing content name in Content-Disposition: {}", contentDispositionString);
                        continue;
                    }

                    try {
                        String partBody = part.body().readString(StandardCharsets.UTF_8);
                        // If a name repeats, the later part overwrites the earlier one.
                        results.put(name, partBody);
                    } catch (IOException e) {
                        logger.debug("failed to read {} part body as string", name, e);
                    }


                }
            }
        }

        return IntStream.range(0, spModes.length).filter(i -> {
            var spMode = spModes[i];
            // Array index 0 maps to the names data1, sp1 and spsub1.
            var spModeNumber = i + 1;
            var dataString = results.get("data" + spModeNumber);
            // A program with no data reported is treated as matching, so it is not rewritten.
            if (StringUtils.isBlank(dataString)) {
                logger.debug("data value is blank for sp mode {} {}. Treating as NOT differing.", spModeNumber, spMode);
                return false;
            }
            var resultSpModeNumber = results.get("sp" + spModeNumber);
            var resultSpModeSubNumber = results.get("spsub" + spModeNumber);
            // A mismatch in the program number or sub-number marks the program as differing before
            // its data is looked at.
            if (!StringUtils.equals(spMode.getSpNumber(), resultSpModeNumber) || !StringUtils.equals(spMode.getSpSubNumber(), resultSpModeSubNumber)) {
                logger.debug("Sp mode numbers differ at {} for sp {}, results[sp={} spsub={}]"
                    , spModeNumber, spMode, resultSpModeNumber, resultSpModeSubNumber);
                return true;
            } else {
                //data value should be base 64 encoded int byte array. either an 8 bit or 16 bit value
                byte[] data;
                try {
                    //data value is base64 encoded
                    data = Base64.getDecoder().decode(dataString);
                } catch (Throwable e) {
                    logger.debug("failed to decode sp mode {} data: {}.", spMode, dataString, e);
                    return false;
                }

                // Data that is empty or longer than two bytes is treated as matching.
                if (data.length == 0 || data.length > 2) {
                    logger.debug("unexpected number of bytes decoded in result for sp mode {}: {}.", spMode, Arrays.toString(data));
                    return false;
                } else if (data.length == 2) {
                    // Native data is read big-endian and NonNative data little-endian. For the
                    // bytes [0x00, 0x05], Native gives 5, which equals an expected value of 5,
                    // while NonNative gives 0x0500 = 1280, which differs.
                    var result = switch (deviceType) {
                        case Native -> (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                        case NonNative -> (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                    };
                    //only the bottom 8 bits of the expected value are compared
                    return (spMode.getValue() & 0xFF) != result;
                } else {
                    // Java bytes are signed, so a decoded 0xFF is -1 in this comparison; [0x0A]
                    // matches an expected value of 10.
                    byte dataValue = data[0];
                    return spMode.getValue() != dataValue;
                }
            }
        }).mapToObj(i -> spModes[i]);
    }

    /**
     * Runs the same verification as checkClearableSpModes, but against the installation set,
     * without returning its outcome.
     */
    public void checkSpModes() {
        this.checkSpModes(getSpProgramArray(this.machineInfo.modelName(), isSfp));
    }

    public boolean checkClearableSpModes() {
        return this.checkSpModes(SpMode.clearSpProgramArray(this.machineInfo.modelName()));
    }

    public Map<String, Application> getAppsInstalledByProductId() {
        return getAppsInstalled(XmlParse::parseApplicationListByProductId, "get installed apps by product id");
    }

    public List<Application> getAppsInstalledList() {
        return getAppsInstalled(XmlParse::parseApplicationList, "get installed apps list");
    }

    /**
     * Posts cmd=list and status=installed, then parses the XML with the filter ids: the RXSP id
     * for this device type, MF and HIVE. A non-2xx status, a null or blank body, or a parse
     * exception makes the attempt return null. The final result can therefore be null.
     */
    private <T> T getAppsInstalled(ParseFunction<T> parseFunction, String operationName) {
        var idsToFilter = new String[] { this.getRXSPProductId(), Constants.MF_PRODUCT_ID, Constants.HIVE_PRODUCT_ID};
        var listAppsPath = pathGetter.getPath(PathKey.LIST_APPS_PATH);
        return executeWithRetries(() -> {
            var body = new FormBody.Builder().add("cmd", "list").add("status", "installed").build();
            var xmlData = postRequest(listAppsPath, body, response -> {
                logger.debug("POST response from {}: {}", listAppsPath, response.code());
                if (response.isSuccessful()) {
                    var rb = response.body();
                    if (rb != null) {
                        return rb.string();
                    }
                } else {
                    logger.debug("post request failed with status code: {}", response.code());
                }
                return null;
            });

            if (Strings.isNotBlank(xmlData)) {
                try {
                    return parseFunction.parseApplicationList(xmlData, idsToFilter);
                } catch (Exception e) {
                    logger.error("Xml parsing error", e);
                }
            }
            return null;
        }, operationName);
    }

    /**
     * Returns the name of the entry to take out of the SDK zip. Only the RXSP entry depends on the
     * device type.
     */
    private String getInstallFile(final Constants.AppMode mode) {
        return switch (mode) {
            case RXSP -> switch (deviceType) {
                case Native -> "rxspServletSop-3.8.7.zip";
                case NonNative -> "rxspServlet-3.8.7.zip";
            };
            case MF -> "ricoh-mf.zip";
        };
    }

    /**
     * Depth 1 covers the base folder and its direct children. When several paths match, the first
     * one in walk order is used, and the file system decides that order. Throws IOException when
     * nothing matches.
     */
    private Path findLocalPackage(final String basePath) throws IOException {
        try (var stream = Files.find(
                Paths.get(basePath),
                1,
                (path, attrs) ->    path.toString().toLowerCase().contains(SDK_ZIP_PATTERN) &&
                                    path.toString().toLowerCase().endsWith(".zip"))) {
            var matches = stream.toList();
            if (matches.isEmpty()) {
                throw new IOException("No SDK package zip file found matching pattern in path: " + basePath);
            }
            return matches.getFirst();
        }
    }

    /**
     * Never throws for a missing file. A missing zip, a name that does not match the pattern, or a
     * version that will not parse all give an empty Optional.
     */
    public Optional<Version> getLocalPackageVersion(final String basePath) {
        try {
            var zipFilePath = findLocalPackage(basePath);
            var fileName = zipFilePath.getFileName().toString();
            var matcher = SDK_PACKAGE_PATTERN.matcher(fileName);
            if (matcher.matches()) {
                var versionStr = matcher.group(1);
                return Version.tryParse(versionStr);
            } else {
                logger.warn("Unable to extract version from SDK package file name: {}", fileName);
                return Optional.empty();
            }
        } catch (IOException e) {
            logger.error("Failed to determine local SDK package version", e);
            return Optional.empty();
        }
    }

    /**
     * filePath is the folder to search, not the zip itself. Returns false when the upload is not
     * confirmed, but throws when the zip or its entry cannot be found or read.
     */
    public boolean installApplication(String filePath, final Constants.AppMode mode) throws IOException {
        var mySdkFile = getInstallFile(mode);
        if (mySdkFile == null) {
            logger.error("Ricoh install file not found");
            return false;
        }

        var zipFilePath = findLocalPackage(filePath);
        // Reads the whole zip into memory before scanning its entries.
        var zipBytes = Files.readAllBytes(zipFilePath);
        byte[] fileBytes = null;

        // Parse the zip file to find mySdkFile
        try (var zipStream = new ByteArrayInputStream(zipBytes)) {
            try (var zis = new ZipInputStream(zipStream)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Matches by substring, so an entry in a subfolder with the same file name is
                    // accepted; the first such entry wins.
                    if (entry.getName().contains(mySdkFile)) {
                        var bos = new ByteArrayOutputStream();
                        IOUtils.copy(zis, bos);
                        fileBytes = bos.toByteArray();
                        break;
                    }
                }
            }
        }

        // A missing entry and an empty entry both throw rather than return false.
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IOException("no file bytes to install for " + mySdkFile);
        }

        final var mediaType = okhttp3.MediaType.parse("application/zip");
        var requestBody = RequestBody.create(fileBytes, mediaType);
        // The device receives the extracted entry as form part "File" with the filename
        // "file.zip", whatever the entry's real name is.
        var multipartRequestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("File", "file.zip", requestBody)
                .build();

        DeviceClient.ResponseConsumer<Boolean> installSuccessful = response -> {
            if (response == null) {
                throw new IOException("response is null");
            } else if (!response.isSuccessful()) {
                throw new IOException("unsuccessful response code " +  response.code());
            } else {
                var responseBodyContent = response.body();
                if (responseBodyContent == null) {
                    throw new IOException("response body is null");
                }

                var content = responseBodyContent.string();
                // A 2xx status alone is not enough; the body must contain "result=true", checked
                // case-insensitively.
                var isSuccessful = StringUtils.containsIgnoreCase(content, "result=true");
                if (!isSuccessful) {
                    logger.debug("failed installation of {} - {}", mySdkFile, content);
                }
                return isSuccessful;
            }

        };

        var installUrl = pathGetter.getPath(PathKey.INSTALL_PATH);
        var result = executeWithRetries(() -> postRequest(installUrl, multipartRequestBody, installSuccessful), "install application '" + mySdkFile + "'");
        return result != null && result;
    }

    public boolean reboot() throws IOException {
        var body = new FormBody.Builder().add("restart", "true").build();
        var url = pathGetter.getPath(PathKey.REBOOT_PATH);
        // Uses an explicit count of ten instead of the default retry count.
        var result = executeWithRetries(() -> postRequest(url, body, REQUEST_IS_SUCCESSFUL), "reboot device",  10);
        return result != null && result;
    }

    /**
     * Every instance request goes through here, so each one carries the credentials chosen for the
     * device type.
     */
    private <T> T postRequest(String targetUrl, RequestBody body, DeviceClient.ResponseConsumer<T> responseConsumer) throws IOException {
        return deviceClient.postRequest(targetUrl, body)
                .apply(setCredsFunc)
                .execute(responseConsumer);
    }

    /**
     * Lets XmlParse methods that throw checked exceptions be passed as method references.
     */
    @FunctionalInterface
    private interface ParseFunction<T> {
        T parseApplicationList(String xmlData, String[] idsToFilter) throws Exception;
    }

    /**
     * The probe order comes from createInstaller, not from the order of these constants.
     */
    public enum DeviceType {
        Native,
        NonNative
    }
}
