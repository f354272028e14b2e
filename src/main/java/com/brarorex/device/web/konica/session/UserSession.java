/*
 * Defines what the device web service needs from a logged-in user session: identity, balance and
 * permissions, job cost calculation and recording, counter tickets, and the starting, lookup and
 * reset of the pull-print and scan sessions it owns. Its one default method formats costs for
 * display from the server's currency decimals.
 */
package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.JobType;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public interface UserSession {
String getSessionAuthId();
	String getRealUsername();

	@Nullable
	String getEmailAddress();

	String getExternalUsername();

	int getId();

	int getUserId();

	List<String> getLoginMessage();

	String getAccountName();

	AvailableCreditAndBalance getUserBalance();

	void getFunctionLimitation();

	boolean canCopy();

	boolean canColorCopy();

	boolean isTracking(JobType jobType);

	boolean hasJobCost(JobType jobType);

	String calculateCopyPageCost(PaperSizeEnum[] pageSize,
			boolean duplex, boolean grayscale);

	String calculateScanPageCost();

	String calculateFaxPageCost();

	void addJobDetails(JobDetails jobDetails);

	void addCopyJobDetails(List<CopyJobDetails> copyJobDetails, int copyJobType, int executedCopyJobNum);

	@Nullable
	String getCounterTicket() throws ServiceException;

	void returnCounterTicket(String counterTicket);

	PullPrintSession startPullPrintSession() throws ServiceException;

	PullPrintSession getPullPrintSession(String pullPrintSessionId)
			throws ServiceException;

	void resetPullPrintSession();

	ScanSession startScanSession() throws ServiceException;

	ScanSession getScanSession(String scanSessionId) throws ServiceException;

	void resetScanSession();

	String getDisplayName();

	DeviceSession getDeviceSession();

	ScanSession getCurrentScanSession() throws ServiceException;

	boolean isUnrestricted();

	/**
	 * @return cost string using the configured currency decimals and '.' as
	 *         decimal separator
	 */
	default String getFormattedCost(final double cost) {
		int minDecimals = getDeviceSession().getExtDeviceApi()
				.getCurrencySettings().getCostSettingDecimals();
		// At least two fraction digits are allowed, and trailing zeros are kept only down to the
		// configured count. For example, with 0 decimals 2.5 gives '2.5' and 3.0 gives '3'; with 3
		// decimals 2.5 gives '2.500'.
		int decimalPrecision = Math.max(2, minDecimals);

		// Root-locale symbols with '.' and grouping turned off give locale-independent output such
		// as '1234.5', never '1,234.5'.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		symbols.setDecimalSeparator('.');

		DecimalFormat df = new DecimalFormat();
		df.setDecimalFormatSymbols(symbols);
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(decimalPrecision);
		df.setMinimumFractionDigits(minDecimals);
		// HALF_UP rounds a tie away from zero; for example, 0.125 with two digits gives '0.13'.
		df.setRoundingMode(RoundingMode.HALF_UP);

		return df.format(cost);
	}
}
