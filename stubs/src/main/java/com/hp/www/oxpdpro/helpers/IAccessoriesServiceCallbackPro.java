// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpdpro.helpers;

import com.hp.www.lecodegen.HidReportEventData;
import com.hp.www.lecodegen.OwnedAccessoryEventData;

/**
 * Callback a professional-line printer posts accessory events to, as plain XML (served by this project).
 */
public interface IAccessoriesServiceCallbackPro {

    void OwnedAccessoryEvent(OwnedAccessoryEventData ownedAccessoryEventData);

    void HidReportEvent(HidReportEventData hidReportEventData);
}
