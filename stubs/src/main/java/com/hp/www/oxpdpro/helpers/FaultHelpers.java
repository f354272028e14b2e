// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpdpro.helpers;

/**
 * Tells the kinds of printer faults apart by their subcode.
 */
public final class FaultHelpers {

    private FaultHelpers() {
    }

    public static boolean isIllegalOperationFault(final OXPdFaultException e) {
        return "IllegalOperation".equals(e.getFaultSubCode());
    }

    public static boolean isInvalidParameterFault(final OXPdFaultException e) {
        return "InvalidParameter".equals(e.getFaultSubCode());
    }

    public static String getFaultReason(final OXPdFaultException e) {
        return e.getFaultReason();
    }
}
