/*
 * Fills a device account-map response with per-page costs for the job types the user session
 * tracks: copy and print get three size-range cost blocks, scan one cost everywhere, fax one cost
 * per resolution. buildResponse is the entry point; it computes the copy costs once and passes the
 * same ColorTypeAccount objects to both copy and print maps, so those objects are shared between
 * them. Every size list is indexed 0, 1, 2 for below A4, A4 and above A4. Untracked job types
 * leave their map and map type unset. responseBody.value must already exist, since only two of its
 * fields are set.
 */
package com.brarorex.device.web.konica.helper;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.konicaminolta.service.extopenapi.AccountMap;
import com.konicaminolta.service.extopenapi.AccountMapType;
import com.konicaminolta.service.extopenapi.ColorTypeAccount;
import com.konicaminolta.service.extopenapi.CopyMap;
import com.konicaminolta.service.extopenapi.DocumentAccount;
import com.konicaminolta.service.extopenapi.DocumentAccountList;
import com.konicaminolta.service.extopenapi.FaxDocumentAccount;
import com.konicaminolta.service.extopenapi.FaxDocumentAccountList;
import com.konicaminolta.service.extopenapi.FaxMap;
import com.konicaminolta.service.extopenapi.FaxMapList;
import com.konicaminolta.service.extopenapi.FinishUpAccount;
import com.konicaminolta.service.extopenapi.Fold;
import com.konicaminolta.service.extopenapi.GeneralDocumentAccount;
import com.konicaminolta.service.extopenapi.GeneralDocumentAccountList;
import com.konicaminolta.service.extopenapi.MediaInfo;
import com.konicaminolta.service.extopenapi.MediaInfoList;
import com.konicaminolta.service.extopenapi.PrintMap;
import com.konicaminolta.service.extopenapi.PrintSideAccount;
import com.konicaminolta.service.extopenapi.ScanColorTypeAccount;
import com.konicaminolta.service.extopenapi.ScanDocumentAccount;
import com.konicaminolta.service.extopenapi.ScanDocumentAccountList;
import com.konicaminolta.service.extopenapi.ScanMap;
import com.konicaminolta.service.extopenapi.ScanTypeAccount;
import com.konicaminolta.service.extopenapi.Staple;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetAccountMap;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetAccountMap;
import com.brarorex.device.web.konica.OpenAPIConstants;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.JobType;

import jakarta.xml.ws.Holder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMapResponseBuilder {
    private static final Logger logger = LoggerFactory.getLogger(AccountMapResponseBuilder.class);
    /**
     * Number of size ranges per copy and print list; the fill loops read colorTypeAccounts[0] to
     * [ACC_MAP_COST_RANGES - 1], so the array built in buildResponse needs at least this many
     * entries.
     */
    private static final int ACC_MAP_COST_RANGES = 3;

    /**
     * Copy, scan and fax are each checked on their own, so a session tracking none of them returns
     * an empty AccountMap with no map types set.
     */
    public static void buildResponse(final TypeDevReqExtGetAccountMap requestBody, final Holder<TypeDevResExtGetAccountMap> responseBody, UserSession userSession) {
        AccountMapType accountMapType = new AccountMapType();
        AccountMap accountMap = new AccountMap();
        logger.debug("Building DevResExtGetAccountMap response for userSession: {}", userSession.getId());
        // Timed only for the debug log line at the end.
        Stopwatch sw = Stopwatch.createStarted();

        if (userSession.isTracking(JobType.COPY)) {
            // Read once and passed to both copy and print maps: true lists plain paper only, false
            // adds two more paper types.
            boolean avoidAdditionalMediaInfo = userSession.getDeviceSession().getDeviceConfigBoolean("ext-device.konica-minolta.avoid-additional-media-info", false);

            logger.debug("Retrieving costs in AccountMap for userSession: {}", userSession.getId());
            // Order sets the size index: 0 is A5, 1 is A4 or Letter, 2 is A3 or 11x17; each entry
            // makes four cost calls, one per colour and side, so 12 in all.
            ColorTypeAccount[] colorTypeAccounts = new ColorTypeAccount[]{
                    calculateAndBuildColorTypeAccount(userSession, new PaperSizeEnum[]{PaperSizeEnum.A5}),
                    calculateAndBuildColorTypeAccount(userSession, new PaperSizeEnum[]{PaperSizeEnum.A4, PaperSizeEnum.LETTER}),
                    calculateAndBuildColorTypeAccount(userSession, new PaperSizeEnum[]{PaperSizeEnum.A3, PaperSizeEnum.SIZE_11X17})
            };

            // Print has no tracking check of its own: both copy and print maps are filled whenever
            // copy is tracked.
            logger.debug("Adding CopyMap to AccountMap for userSession: {}", userSession.getId());
            accountMapType.setCopyMapType((short) 1);
            accountMap.setCopyMap(buildCopyMap(avoidAdditionalMediaInfo, colorTypeAccounts));

            logger.debug("Adding PrintMap to AccountMap for userSession: {}", userSession.getId());
            accountMapType.setPrintMapType((short) 1);
            accountMap.setPrintMap(buildPrintMap(avoidAdditionalMediaInfo, colorTypeAccounts));
        }

        if (userSession.isTracking(JobType.SCAN)) {
            logger.debug("Adding ScanMap to AccountMap for userSession: {}", userSession.getId());
            accountMapType.setScanMapType((short) 1);
            accountMap.setScanMap(buildScanMap(userSession));
        }

        if (userSession.isTracking(JobType.FAX)) {
            logger.debug("Adding FaxMap to AccountMap for userSession: {}", userSession.getId());
            accountMapType.setFaxMapType((short) 1);
            // Only the fax branch reads the request body, and it needs a fax map request there;
            // its line number sets how many fax maps are returned.
            short lineNumber = requestBody.getFaxMapRequest().getLineNumber();
            accountMap.setFaxMapList(buildFaxMapList(userSession, lineNumber));
        }

        sw.stop();
        logger.debug("Building AccountMap complete, took: {}ms", sw.elapsed(TimeUnit.MILLISECONDS));
        // Fields are set on the existing response value rather than replacing it.
        responseBody.value.setAccountMap(accountMap);
        responseBody.value.setAccountMapType(accountMapType);
    }

    /**
     * Copy and print maps are built the same way from the same cost blocks; each call creates new
     * lists but reuses the ColorTypeAccount objects.
     */
    private static CopyMap buildCopyMap(final boolean avoidAdditionalMediaInfo, final ColorTypeAccount[] colorTypeAccounts) {
        CopyMap copyMap = new CopyMap();

        copyMap.setDocumentAccountList(buildDocumentAccountList(avoidAdditionalMediaInfo, colorTypeAccounts));
        copyMap.setGeneralDocumentAccountList(buildGeneralDocumentAccountList(colorTypeAccounts));
        copyMap.setFinishUpAccount(initializeFinishUpAccount());
        return copyMap;
    }

    private static PrintMap buildPrintMap(final boolean avoidAdditionalMediaInfo, final ColorTypeAccount[] colorTypeAccounts) {
        PrintMap printMap = new PrintMap();

        printMap.setDocumentAccountList(buildDocumentAccountList(avoidAdditionalMediaInfo, colorTypeAccounts));
        printMap.setGeneralDocumentAccountList(buildGeneralDocumentAccountList(colorTypeAccounts));
        printMap.setFinishUpAccount(initializeFinishUpAccount());
        return printMap;
    }

    /**
     * Uses a single scan cost for all page sizes and colour modes.
     * - MFP uses array index for page size (below A4, A4, above A4).
     *
     * @param userSession
     * @return
     */
    private static ScanMap buildScanMap(final UserSession userSession) {
        ScanMap scanMap = new ScanMap();

        // One cost string fills every scan type, colour mode and size below.
        String scanCost = userSession.calculateScanPageCost();

        // Scan account list
        ScanDocumentAccountList scanAccountList = new ScanDocumentAccountList();       // Layer 2 of accountMap
        ScanColorTypeAccount scanColorAccount = new ScanColorTypeAccount();                  // Layer 3
        ScanTypeAccount scanTypeAccount = new ScanTypeAccount();                                             // Layer 4
        scanTypeAccount.setNetWorkFax(scanCost);
        scanTypeAccount.setPullScan(scanCost);
        scanTypeAccount.setPushScan(scanCost);

        // populating scan colours - as they are all the same, share one ScanTypeAccount
        scanColorAccount.setBlack(scanTypeAccount);
        scanColorAccount.setFullColor(scanTypeAccount);
        scanColorAccount.setGrayScale(scanTypeAccount);

        // Scan below A4 - layer 5 in map
        ScanDocumentAccount scanBelowA4 = new ScanDocumentAccount();
        // IDs 0, 1 and 2 give the size index; all three entries point at the same
        // scanColorAccount, so prices cannot differ by size without separate objects.
        scanBelowA4.setID((short) 0);
        scanBelowA4.setScanColorTypeAccount(scanColorAccount);

        scanAccountList.getScanDocumentAccount().add(scanBelowA4);


        // Scan A4
        ScanDocumentAccount scanA4 = new ScanDocumentAccount();
        scanA4.setID((short) 1);
        scanA4.setScanColorTypeAccount(scanColorAccount);
        scanAccountList.getScanDocumentAccount().add(scanA4);


        // Scan above A4
        ScanDocumentAccount scanAboveA4 = new ScanDocumentAccount();
        scanAboveA4.setID((short) 2);
        scanAboveA4.setScanColorTypeAccount(scanColorAccount);    //same prices for all sizes
        scanAccountList.getScanDocumentAccount().add(scanAboveA4);

        // Set size in account list
        scanAccountList.setArraySize((short) scanAccountList.getScanDocumentAccount().size());

        scanMap.setScanDocumentAccountList(scanAccountList);

        return scanMap;
    }

    /**
     * @param userSession
     * @param lineNumber
     * @return FaxMapList
     */
    private static FaxMapList buildFaxMapList(final UserSession userSession, final int lineNumber) {

        // there is no lookup for this for now so just get a cost
        String faxCost = userSession.calculateFaxPageCost();

        // One fax cost string serves every size and resolution entry below.
        FaxMapList faxMapList = new FaxMapList();
        // Communication and connect charges are fixed at "0", so only pages carry a cost.
        FaxMap faxMap = new FaxMap();

        // layer 2
        faxMap.setCommunicationAccount("0");  //send
        faxMap.setConnectAccount("0");  //connect

        // layer 3
        FaxDocumentAccountList faxAccountList = new FaxDocumentAccountList();

        // layer 4, one per page size
        // - MFP uses array index for page size (below A4, A4, above A4).
        FaxDocumentAccount faxBelowA4Account = buildFaxDocumentAccount(faxCost, "0");
        faxAccountList.getFaxDocumentAccount().add(faxBelowA4Account);

        FaxDocumentAccount faxA4Account = buildFaxDocumentAccount(faxCost, "1");
        faxAccountList.getFaxDocumentAccount().add(faxA4Account);

        FaxDocumentAccount faxAboveA4Account = buildFaxDocumentAccount(faxCost, "2");
        faxAccountList.getFaxDocumentAccount().add(faxAboveA4Account);
        // Unlike the other lists, this size is a fixed string rather than derived from the list,
        // so it must match the three adds above.
        faxAccountList.setArraySize("3");

        faxMap.setFaxDocumentAccountList(faxAccountList);

        // line number 3 needs one fax map per line
        if (lineNumber == 3) {
            // Line number 3 gives two entries that refer to the same FaxMap object; any other line
            // number gives one. For example 1 yields array size 1, 3 yields 2.
            faxMapList.setArraySize((short) 2);
            faxMapList.getFaxMap().add(faxMap);
            faxMapList.getFaxMap().add(faxMap);

        } else {
            faxMapList.setArraySize((short) 1);
            faxMapList.getFaxMap().add(faxMap);
        }
        return faxMapList;
    }


    /**
     * Fills the list, then sets its array size from the result, which is ACC_MAP_COST_RANGES (3).
     */
    private static DocumentAccountList buildDocumentAccountList(final boolean avoidAdditionalMediaInfo, final ColorTypeAccount[] colorTypeAccounts) {
        DocumentAccountList documentAccountList = new DocumentAccountList();
        fillDocumentAccountList(documentAccountList, avoidAdditionalMediaInfo, colorTypeAccounts);
        documentAccountList.setArraySize((short) documentAccountList.getDocumentAccount().size());
        return documentAccountList;
    }

    private static GeneralDocumentAccountList buildGeneralDocumentAccountList(final ColorTypeAccount[] colorTypeAccounts) {
        GeneralDocumentAccountList generalDocumentAccountList = new GeneralDocumentAccountList();
        // Array size is set after filling, so it is 3.
        fillGeneralDocumentAccountList(generalDocumentAccountList, colorTypeAccounts);
        generalDocumentAccountList.setArraySize((short) generalDocumentAccountList.getGeneralDocumentAccount().size());

        return generalDocumentAccountList;
    }

    /*
     * Build the list for the different paper types, and atleast one plain.
     * We do not need to charge based on the type, just the size
     */
    private static void fillDocumentAccountList(final DocumentAccountList documentAccountList, final boolean avoidAdditionalMediaInfo, final ColorTypeAccount[] colorTypeAccounts) {

        // Plain paper always comes first; the list holds 3 paper types when additional media info
        // is allowed, otherwise just 1.
        List<OpenAPIConstants.PaperType> paperTypes = Lists.newArrayList(OpenAPIConstants.PaperType.PLAIN_PAPER);
        if (!avoidAdditionalMediaInfo) {
            paperTypes.addAll(Lists.newArrayList(
                    OpenAPIConstants.PaperType.ONE_SIDE_ONLY,
                    OpenAPIConstants.PaperType.USER_PAPER));
        }
        // A single MediaInfoList is built and attached to all three document accounts.
        MediaInfoList mediaInfoList = buildMediaInfoList(paperTypes);
        List<DocumentAccount> documentAccount = documentAccountList.getDocumentAccount();

        // i serves as both the account ID and the index into colorTypeAccounts, tying ID 0 to the
        // A5 costs, ID 1 to A4 or Letter, and ID 2 to A3 or 11x17.
        for (int i = 0; i < ACC_MAP_COST_RANGES; i++) {
            documentAccount.add(buildDocumentAccount(i, mediaInfoList, colorTypeAccounts[i]));
        }
    }

    private static MediaInfoList buildMediaInfoList(final List<OpenAPIConstants.PaperType> paperTypes) {
        MediaInfoList mediaInfoList = new MediaInfoList();

        for (OpenAPIConstants.PaperType paperType : paperTypes) {
            mediaInfoList.getMediaInfo().add(buildMediaInfo(paperType));
        }

        // Counts the media entries added, 1 or 3.
        mediaInfoList.setArraySize((short) mediaInfoList.getMediaInfo().size());
        return mediaInfoList;
    }

    /*
     * Build map of Paper cost by size, grayscale and duplex
     */
    private static void fillGeneralDocumentAccountList(final GeneralDocumentAccountList generalDocumentAccountList, final ColorTypeAccount[] colorTypeAccounts) {
        List<GeneralDocumentAccount> generalDocumentAccount = generalDocumentAccountList.getGeneralDocumentAccount();
        // Same index pairing as the document list, but without media info.
        for (int i = 0; i < ACC_MAP_COST_RANGES; i++) {
            generalDocumentAccount.add(buildGeneralDocumentAccount(i, colorTypeAccounts[i]));
        }
    }

    private static DocumentAccount buildDocumentAccount(final int id, final MediaInfoList mediaInfoList, final ColorTypeAccount colorType) {
        DocumentAccount doc = new DocumentAccount();
        doc.setID((short) id);
        doc.setMediaInfoList(mediaInfoList);
        doc.setColorTypeAccount(colorType);
        return doc;
    }

    /**
     * Like buildDocumentAccount but without media info; id must match the index of the cost block
     * passed in.
     */
    private static GeneralDocumentAccount buildGeneralDocumentAccount(final int id, final ColorTypeAccount colorType) {
        GeneralDocumentAccount doc = new GeneralDocumentAccount();
        doc.setID((short) id);
        doc.setColorTypeAccount(colorType);
        return doc;
    }

    /**
     * Calls calculateCopyPageCost four times for the given sizes, with the second flag true for
     * grayscale costs and the third true for duplex. Full colour and mono share one
     * PrintSideAccount; black and no-image share the other, so each pair always charges the same.
     * For the A4 group that means colour simplex, colour duplex, grayscale simplex and grayscale
     * duplex, each priced for A4 and Letter together.
     */
    private static ColorTypeAccount calculateAndBuildColorTypeAccount(final UserSession userSession, final PaperSizeEnum[] paperSizes) {
        ColorTypeAccount colorType = new ColorTypeAccount();

        PrintSideAccount color = new PrintSideAccount();
        color.setDuplex(userSession.calculateCopyPageCost(paperSizes, false, true));
        color.setSimplex(userSession.calculateCopyPageCost(paperSizes, false, false));
        colorType.setFullColor(color);
        colorType.setMonoColor(color);

        PrintSideAccount grayscale = new PrintSideAccount();
        grayscale.setDuplex(userSession.calculateCopyPageCost(paperSizes, true, true));
        grayscale.setSimplex(userSession.calculateCopyPageCost(paperSizes, true, false));
        colorType.setBlack(grayscale);
        colorType.setNoImage(grayscale);

        return colorType;
    }

    private static MediaInfo buildMediaInfo(final OpenAPIConstants.PaperType paperType) {
        MediaInfo mediaInfo = new MediaInfo();
        // Only the type code comes from the paper type; weight, index, colour and other are all
        // zero.
        mediaInfo.setType((short) paperType.getNumericKey());
        mediaInfo.setWeight((short) 0);
        mediaInfo.setIndex((short) 0);
        mediaInfo.setColor((short) 0);
        mediaInfo.setOther((short) 0);
        return mediaInfo;
    }

    /**
     * Sets the FinishUpAccount Map to be $0.00.
     *
     * @return a FinishUpAccount set to 0.
     */
    private static FinishUpAccount initializeFinishUpAccount() {
        FinishUpAccount finishUpAccount = new FinishUpAccount();
        Fold fold = new Fold();
        fold.setBooklet("0");
        fold.setOther("0");
        finishUpAccount.setFold(fold);
        finishUpAccount.setPunch("0");
        Staple staple = new Staple();
        staple.setOnePoint("0");
        staple.setMultiPoint("0");
        finishUpAccount.setStaple(staple);
        return finishUpAccount;
    }

    /**
     * Puts one cost on all four resolutions; id is the size index as a string, "0" to "2".
     */
    private static FaxDocumentAccount buildFaxDocumentAccount(String cost, String id) {
        FaxDocumentAccount account = new FaxDocumentAccount();
        account.setID(id);
        account.setFine(cost);
        account.setStandard(cost);
        account.setSuperFine(cost);
        account.setUltraFine(cost);
        return account;
    }
}
