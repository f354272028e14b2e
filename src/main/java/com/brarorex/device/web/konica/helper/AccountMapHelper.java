/*
 * Builds the Konica Minolta OpenAPI cost maps for copy, print, scan and fax from the prices held
 * in a UserSession. Copy and print maps get the same content: three size buckets with IDs 0 (A5),
 * 1 (A4 and Letter) and 2 (A3 and 11x17), a per-color, per-side cost for each, a media list, and a
 * finishing account whose charges are all zero. Scan and fax apply one session-wide cost to every
 * size, mode and resolution. Each list gets its array size only after it is filled, so the size
 * matches the element count. The methods are static and share no state, so they can be called in
 * any order.
 */
package com.brarorex.device.web.konica.helper;

import com.google.common.collect.Lists;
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
import com.brarorex.device.web.konica.OpenAPIConstants;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.PaperSizeEnum;

import java.util.List;

public class AccountMapHelper {

    /**
     * Passing true for avoidAdditionalMediaInfo limits the media list to plain paper; false also
     * adds one-side-only and user paper.
     */
    public static CopyMap getCopyMap(UserSession userSession, boolean avoidAdditionalMediaInfo) {
        CopyMap copyMap = new CopyMap();
        copyMap.setDocumentAccountList(createDocumentAccountList(userSession, avoidAdditionalMediaInfo));
        copyMap.setGeneralDocumentAccountList(createGeneralDocumentAccountList(userSession));
        copyMap.setFinishUpAccount(initializeFinishUpAccount());
        return copyMap;
    }

    /**
     * Fills the same structures as getCopyMap with the same costs; only the container type
     * differs.
     */
    public static PrintMap getPrintMap(UserSession userSession, boolean avoidAdditionalMediaInfo) {
        PrintMap printMap = new PrintMap();
        printMap.setDocumentAccountList(createDocumentAccountList(userSession, avoidAdditionalMediaInfo));
        printMap.setGeneralDocumentAccountList(createGeneralDocumentAccountList(userSession));
        printMap.setFinishUpAccount(initializeFinishUpAccount());
        return printMap;
    }

    public static ScanMap getScanMap(UserSession userSession) {
        ScanMap scanMap = new ScanMap();

        // This single cost is used for every scan type, color mode and size bucket.
        String scanCost = userSession.calculateScanPageCost();
        ScanDocumentAccountList scanAccountList = new ScanDocumentAccountList();
        ScanColorTypeAccount scanColorAccount = new ScanColorTypeAccount();

        // One ScanTypeAccount instance fills all three color slots, and one ScanColorTypeAccount
        // is shared by all three documents, so changing any setter here changes every bucket at
        // once.
        ScanTypeAccount scanTypeAccount = new ScanTypeAccount();
        scanTypeAccount.setNetWorkFax(scanCost);
        scanTypeAccount.setPullScan(scanCost);
        scanTypeAccount.setPushScan(scanCost);

        scanColorAccount.setBlack(scanTypeAccount);
        scanColorAccount.setFullColor(scanTypeAccount);
        scanColorAccount.setGrayScale(scanTypeAccount);

        // IDs 0, 1 and 2 follow the same size buckets as the copy and print document accounts.
        ScanDocumentAccount scanBelowA4 = new ScanDocumentAccount();
        scanBelowA4.setID((short) 0); /*could be same as ID of generalDocument A5*/
        scanBelowA4.setScanColorTypeAccount(scanColorAccount);

        scanAccountList.getScanDocumentAccount().add(scanBelowA4);

        ScanDocumentAccount scanA4 = new ScanDocumentAccount();
        scanA4.setID((short) 1);
        scanA4.setScanColorTypeAccount(scanColorAccount);

        scanAccountList.getScanDocumentAccount().add(scanA4);

        ScanDocumentAccount scanAboveA4 = new ScanDocumentAccount();
        scanAboveA4.setID((short) 2);
        scanAboveA4.setScanColorTypeAccount(scanColorAccount);

        scanAccountList.getScanDocumentAccount().add(scanAboveA4);
        // Set after the three adds, so the array size is 3 and matches the list.
        scanAccountList.setArraySize((short) scanAccountList.getScanDocumentAccount().size());

        scanMap.setScanDocumentAccountList(scanAccountList);
        return scanMap;
    }

    public static FaxMapList getFaxMapList(UserSession userSession, int lineNumber) {
        // One fax cost is used for every resolution and every size bucket.
        String faxCost = userSession.calculateFaxPageCost();

        FaxMapList faxMapList = new FaxMapList();
        FaxMap faxMap = new FaxMap();
        // Communication and connect charges are always the string "0", so only per-page costs are
        // billed.
        faxMap.setCommunicationAccount("0");
        faxMap.setConnectAccount("0");

        FaxDocumentAccountList faxAccountList = new FaxDocumentAccountList();

        // Fax account IDs are strings, unlike the short IDs used for scan and copy accounts.
        FaxDocumentAccount faxBelowA4Account = getFaxDocumentAccount(faxCost, "0");
        faxAccountList.getFaxDocumentAccount().add(faxBelowA4Account);

        FaxDocumentAccount faxA4Account = getFaxDocumentAccount(faxCost, "1");
        faxAccountList.getFaxDocumentAccount().add(faxA4Account);

        FaxDocumentAccount faxAboveA4Account = getFaxDocumentAccount(faxCost, "2");
        faxAccountList.getFaxDocumentAccount().add(faxAboveA4Account);
        // Written as a literal rather than taken from the list size, so it must change if accounts
        // are added or removed.
        faxAccountList.setArraySize("3");

        faxMap.setFaxDocumentAccountList(faxAccountList);
        // A lineNumber of 3 yields two entries that are the same FaxMap object with array size 2;
        // any other value, including 0 or negative, yields one entry with array size 1.
        if (lineNumber == 3) {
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
     * The array size is read from the list after it is filled, so it is 3, the number of size
     * buckets.
     */
    private static DocumentAccountList createDocumentAccountList(UserSession userSession, boolean avoidAdditionalMediaInfo) {
        DocumentAccountList documentAccountList = new DocumentAccountList();
        calculateCopyCostsForDocumentAccount(userSession, documentAccountList, avoidAdditionalMediaInfo);
        documentAccountList.setArraySize((short) documentAccountList.getDocumentAccount().size());
        return documentAccountList;
    }

    /**
     * Like createDocumentAccountList, but without media info; the array size is likewise 3.
     */
    private static GeneralDocumentAccountList createGeneralDocumentAccountList(UserSession userSession) {
        GeneralDocumentAccountList generalDocumentAccountList = new GeneralDocumentAccountList();
        calculateCopyCostsForGeneralDocumentAccount(userSession, generalDocumentAccountList);
        generalDocumentAccountList.setArraySize((short) generalDocumentAccountList.getGeneralDocumentAccount().size());
        return generalDocumentAccountList;
    }

    private static void calculateCopyCostsForDocumentAccount(UserSession userSession, DocumentAccountList documentAccountList, boolean avoidAdditionalMediaInfo) {
        // Lists.newArrayList returns a mutable ArrayList, so the addAll below works, and plain
        // paper always comes first in the media list.
        List<OpenAPIConstants.PaperType> paperTypes = Lists.newArrayList(OpenAPIConstants.PaperType.PLAIN_PAPER);
        if (!avoidAdditionalMediaInfo) {
            paperTypes.addAll(Lists.newArrayList(OpenAPIConstants.PaperType.ONE_SIDE_ONLY, OpenAPIConstants.PaperType.USER_PAPER));
        }
        // One MediaInfoList instance is shared by all three document accounts built below.
        MediaInfoList mediaInfoList = createMediaInfoList(paperTypes);
        List<DocumentAccount> documentAccount = documentAccountList.getDocumentAccount();
        // Each bucket passes its whole size group to the session's cost calculation, so A4 and
        // Letter share one price, as do A3 and 11x17.
        documentAccount.add(getDocumentAccount(0, new PaperSizeEnum[]{PaperSizeEnum.A5}, mediaInfoList, userSession));
        documentAccount.add(getDocumentAccount(1, new PaperSizeEnum[]{PaperSizeEnum.A4, PaperSizeEnum.LETTER}, mediaInfoList, userSession));
        documentAccount.add(getDocumentAccount(2, new PaperSizeEnum[]{PaperSizeEnum.A3, PaperSizeEnum.SIZE_11X17}, mediaInfoList, userSession));
    }

    private static MediaInfoList createMediaInfoList(List<OpenAPIConstants.PaperType> paperTypes) {
        MediaInfoList mediaInfoList = new MediaInfoList();
        for (OpenAPIConstants.PaperType paperType : paperTypes) {
            mediaInfoList.getMediaInfo().add(getMediaInfo(paperType));
        }
        mediaInfoList.setArraySize((short) mediaInfoList.getMediaInfo().size());
        return mediaInfoList;
    }

    private static void calculateCopyCostsForGeneralDocumentAccount(UserSession userSession, GeneralDocumentAccountList generalDocumentAccountList) {
        List<GeneralDocumentAccount> generalDocumentAccount = generalDocumentAccountList.getGeneralDocumentAccount();
        generalDocumentAccount.add(getGeneralDocumentAccount(0, new PaperSizeEnum[]{PaperSizeEnum.A5}, userSession));
        generalDocumentAccount.add(getGeneralDocumentAccount(1, new PaperSizeEnum[]{PaperSizeEnum.A4, PaperSizeEnum.LETTER}, userSession));
        generalDocumentAccount.add(getGeneralDocumentAccount(2, new PaperSizeEnum[]{PaperSizeEnum.A3, PaperSizeEnum.SIZE_11X17}, userSession));
    }

    /**
     * The media list is attached by reference, not copied, so every account returned here points
     * to the caller's list.
     */
    private static DocumentAccount getDocumentAccount(int id, PaperSizeEnum paperSizes[], MediaInfoList mediaInfoList, UserSession userSession) {
        DocumentAccount doc = new DocumentAccount();
        doc.setID((short) id);
        doc.setMediaInfoList(mediaInfoList);

        final ColorTypeAccount colorType = getColorTypeAccount(userSession, paperSizes);
        doc.setColorTypeAccount(colorType);
        return doc;
    }

    /**
     * Same as getDocumentAccount but without a media list, for the general document entries.
     */
    private static GeneralDocumentAccount getGeneralDocumentAccount(int id, PaperSizeEnum paperSizes[], UserSession userSession) {
        GeneralDocumentAccount doc = new GeneralDocumentAccount();
        doc.setID((short) id);

        final ColorTypeAccount colorType = getColorTypeAccount(userSession, paperSizes);
        doc.setColorTypeAccount(colorType);
        return doc;
    }

    /**
     * Makes four cost calls: the second argument is true for the black and no-image slots and
     * false for the color slots, and the third is true for duplex and false for simplex.
     */
    private static ColorTypeAccount getColorTypeAccount(UserSession userSession, PaperSizeEnum paperSizes[]) {
        ColorTypeAccount colorType = new ColorTypeAccount();

        PrintSideAccount color = new PrintSideAccount();
        color.setDuplex(userSession.calculateCopyPageCost(paperSizes, false, true));
        color.setSimplex(userSession.calculateCopyPageCost(paperSizes, false, false));
        // Full-color and mono-color slots share one PrintSideAccount object, so they always carry
        // the same prices.
        colorType.setFullColor(color);
        colorType.setMonoColor(color);

        PrintSideAccount grayscale = new PrintSideAccount();
        grayscale.setDuplex(userSession.calculateCopyPageCost(paperSizes, true, true));
        grayscale.setSimplex(userSession.calculateCopyPageCost(paperSizes, true, false));
        // Black and no-image slots share the other PrintSideAccount object, so they always carry
        // the same prices.
        colorType.setBlack(grayscale);
        colorType.setNoImage(grayscale);
        return colorType;
    }

    private static MediaInfo getMediaInfo(OpenAPIConstants.PaperType paperType) {
        MediaInfo mediaInfo = new MediaInfo();
        // Only the type is taken from the paper type's numeric key, narrowed to short; weight,
        // index, color and other are always zero.
        mediaInfo.setType((short) paperType.getNumericKey());
        mediaInfo.setWeight((short) 0);
        mediaInfo.setIndex((short) 0);
        mediaInfo.setColor((short) 0);
        mediaInfo.setOther((short) 0);
        return mediaInfo;
    }

    /**
     * Every folding, punching and stapling charge is the string "0", so finishing adds nothing to
     * copy or print costs.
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
     * The one cost given is applied to all four resolutions, so the resolution never changes the
     * fax price.
     */
    private static FaxDocumentAccount getFaxDocumentAccount(String cost, String id) {
        FaxDocumentAccount account = new FaxDocumentAccount();
        account.setID(id);
        account.setFine(cost);
        account.setStandard(cost);
        account.setSuperFine(cost);
        account.setUltraFine(cost);
        return account;
    }
}
