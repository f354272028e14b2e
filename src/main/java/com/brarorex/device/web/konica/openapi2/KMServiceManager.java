/*
 * Contract for a service that registers devices by ID and runs callbacks at three scopes: a
 * device, a user session and a pull-print session. Each scope has a wrapper interface with one run
 * method that may throw ServiceException. The manager resolves the scope object and passes it to
 * run. A DeviceService authenticates and returns a UserSession. That session reports counters,
 * hands out counter tickets and starts a PullPrintSession, which lists, prints and deletes jobs by
 * integer ID.
 */
package com.brarorex.device.web.konica.openapi2;

import com.brarorex.device.web.konica.ServiceException;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.List;

public interface KMServiceManager {

    /**
     * Passed to newDevice so a device can report named boolean status values back to its owner.
     */
    interface StatusCallback {

        void updateExternalStatus(String name, boolean value);
    }

    /**
     * Must be called before any with* method uses the same ID; the shown implementation rejects an
     * ID that is already registered.
     */
    DeviceService newDevice(long id, String name, StatusCallback callback)
            throws SetupException;

    void removeDevice(long deviceID) throws SetupException;

    ExtDeviceAPI getExtDeviceAPI();

    interface DeviceWrapper {

        void run(DeviceService dev) throws ServiceException;
    }

    void withDevice(final long deviceID, final DeviceWrapper wrapper)
            throws ServiceException;

    interface DeviceService {

        void confirmConnect();

        UserSession authenticate(String username, String password,
                String personal, String pin, String selectedAccount,
                String accountList) throws ServiceException;

        String decodeCard(String pin, String folder, int type, byte[] cardData)
                throws ServiceException;
        
        /**
         * Paged access: start is the first index and count the number of names requested, with
         * getAccountCount giving the total; the user list follows the same pattern.
         */
        List<String> getAccountNames(int start, int count);
        
        int getAccountCount();

        List<String> getUserNames(int start, int count);

        int getUserCount();
    }

    interface UserSessionWrapper {

        void run(UserSession userSess) throws ServiceException;
    }

    void withUserSession(final long deviceID, final long userID,
            final UserSessionWrapper wrapper) throws ServiceException;

    void withCurrentUserSession(final long deviceID,
            final UserSessionWrapper wrapper) throws ServiceException;

    interface UserSession {

        String getRealUsername();

        String getExternalUsername();

        long getId();

        List<String> getLoginMessage();

        String getAccountName();

        void getFunctionLimitation();

        /**
         * Takes 24 separate int counters in a fixed order, so callers must pass each argument in
         * its exact position.
         */
        void notifyCounter(int bwCopy, int bwPrint, int bwFax, int bwScan,
                int cCopy, int cPrint, int cFax, int cScan, int copy, int print,
                int fax, int scan, int pmCopy, int pmPrint, int pmFax,
                int pmScan, int amCopy, int amPrint, int amFax, int amScan,
                int pScan, int aScan, int fScan, int macro);

        CounterTicket getCounterTicket(int functionType, int channel,
                int justNeedPageNumber);

        void returnCounterTicket(int functionType, int channel, int jobSetting,
                boolean isError);

        PullPrintSession startPullPrintSession();

        /**
         * Returned by getCounterTicket and holds separate monochrome and color limits.
         */
        interface CounterTicket {

            int getMonochromeLimit();

            int getColorLimit();
        }
    }

    interface PullPrintSessionWrapper {

        void run(PullPrintSession sess) throws ServiceException;
    }

    interface PullPrintSession {

        String getSessionID();

        void setPrintLimitation(short monochromeLimit, short colorLimit);

        void getApplicationConfiguration();

        void updateJobList();

        int getJobCount();

        /**
         * Paged in the same way as the name lists; the returned IDs are the keys used by the
         * summary, details, print and delete methods.
         */
        List<Integer> getJobIDs(int start, int count);

        String getJobDisplaySummary(int id) throws ServiceException;

        List<String> getJobDisplayDetails(int id) throws ServiceException;

        String getJobListTitle();

        String getJobDetailsTitle();

        List<String> printJobs(List<Integer> idList) throws ServiceException;

        List<String> printAllJobs() throws ServiceException;

        void deleteJobs(List<Integer> idList) throws ServiceException;

        void deleteAllJobs() throws ServiceException;

        void disconnect();
    }

    /**
     * Looks up a pull-print session by its ID string; no user ID is given, so the session comes
     * from the device's current user.
     */
    void withPullPrintSession(long deviceId, String pullPrintId,
            PullPrintSessionWrapper wrapper) throws ServiceException;

}
