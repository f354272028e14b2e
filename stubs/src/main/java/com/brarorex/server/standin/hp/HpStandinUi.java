/*
 * Stands in for an HP printer (OXPd): its user interface configuration service, in memory.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IUIConfigurationProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedString;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.HomescreenMessage;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.UIAttributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Home screen buttons, the default application, the home screen message, and the pages the
 * printer's browser shows (UI contexts).
 */
public final class HpStandinUi implements IUIConfigurationProxy {

    private final HpStandinPrinter printer;
    private final Map<String, TopLevelButtonRecord> buttons = new LinkedHashMap<>();
    private final Map<String, String> uiContexts = new LinkedHashMap<>();
    private final List<String> endedSessions = new ArrayList<>();
    private HomescreenMessage homescreenMessage;
    private String defaultApplication;

    HpStandinUi(final HpStandinPrinter printer) {
        this.printer = printer;
    }

    @Override
    public synchronized UIAttributes GetUIAttributes() {
        // The language is always en-US here, and the attributes carry only the en-US text of the
        // home screen message, or null. A real printer reports the language set on its panel.
        return new UIAttributes("en-US", homescreenMessageText());
    }

    @Override
    public synchronized void SetHomescreenMessage(final HomescreenMessage message) {
        this.homescreenMessage = message;
    }

    @Override
    public synchronized void SetDefaultApplication(final String applicationId) throws OXPdFaultException {
        if (applicationId != null && !buttons.containsKey(applicationId)) {
            throw HpStandinPrinter.invalidParameter("No application " + applicationId + " on the home screen");
        }
        this.defaultApplication = applicationId;
    }

    @Override
    public synchronized TopLevelButtonRecord GetTopLevelButtonRecord(final String buttonId) throws OXPdFaultException {
        final TopLevelButtonRecord button = buttons.get(buttonId);
        if (button == null) {
            throw HpStandinPrinter.invalidParameter("No button " + buttonId);
        }
        return button;
    }

    @Override
    public synchronized void RegisterTopLevelButton(final TopLevelButtonRecord button) {
        buttons.put(button.getId(), button);
    }

    @Override
    public synchronized void UnregisterTopLevelButton(final String buttonId) throws OXPdFaultException {
        if (buttons.remove(buttonId) == null) {
            throw HpStandinPrinter.invalidParameter("No button " + buttonId);
        }
        if (buttonId.equals(defaultApplication)) {
            defaultApplication = null;
        }
    }

    /** Signs the user at the printer's panel out. */
    @Override
    public void EndUserSession(final String uiContextId) {
        synchronized (this) {
            endedSessions.add(String.valueOf(uiContextId));
        }
        printer.authentication.signOut();
    }

    /** Shows the page at the address on the printer's panel; the answer names that page. */
    @Override
    public synchronized String ReserveUIContext(final String uri) {
        final String id = UUID.randomUUID().toString();
        uiContexts.put(id, uri);
        return id;
    }

    @Override
    public synchronized void ReleaseUIContext(final String uiContextId) throws OXPdFaultException {
        if (uiContexts.remove(uiContextId) == null) {
            throw HpStandinPrinter.invalidParameter("No UI context " + uiContextId);
        }
    }

    /** Buttons on the home screen, by id. */
    public synchronized Map<String, TopLevelButtonRecord> getButtons() {
        return new LinkedHashMap<>(buttons);
    }

    public synchronized String getDefaultApplication() {
        return defaultApplication;
    }

    /** The home screen message in en-US, or null when none is shown. */
    public synchronized String homescreenMessageText() {
        if (homescreenMessage == null || homescreenMessage.getMessage() == null) {
            return null;
        }
        return homescreenMessage.getMessage().getLocalizedString().stream()
                .filter(s -> "en-US".equals(s.getLanguageCode())).map(LocalizedString::getValue).findFirst().orElse(null);
    }

    /** Pages shown on the panel now, by UI context id. */
    public synchronized Map<String, String> getUiContexts() {
        return new LinkedHashMap<>(uiContexts);
    }

    /** UI contexts whose user session was ended, oldest first. */
    public synchronized List<String> getEndedSessions() {
        return new ArrayList<>(endedSessions);
    }

    @Override
    public String toString() {
        return "HpStandinUi{" + printer.getPort() + "}";
    }
}
