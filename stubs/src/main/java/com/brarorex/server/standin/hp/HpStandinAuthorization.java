/*
 * Stands in for an HP printer (OXPd): its authorization service, in memory.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IAuthorizationProxy;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedString;
import com.hp.www.schemas.imaging.OXPd.service.authorization.Permission;
import com.hp.www.schemas.imaging.OXPd.service.authorization.ProxyConfiguration;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The printer's applications as permissions (its own, and the buttons registered on its home
 * screen), and the authorization agent configured to decide them.
 */
public final class HpStandinAuthorization implements IAuthorizationProxy {

    private static final List<String> OWN_APPLICATIONS = List.of(
            "Copy", "Make a Color Copy", "Email", "Fax", "Scan to Network Folder", "Print from USB Drive");

    private final HpStandinPrinter printer;
    private ProxyConfiguration configuration;

    HpStandinAuthorization(final HpStandinPrinter printer) {
        this.printer = printer;
    }

    @Override
    public Permission[] GetPermissions(final String languageCode) {
        final List<Permission> permissions = new ArrayList<>();
        for (String name : OWN_APPLICATIONS) {
            permissions.add(new Permission(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(), name));
        }
        for (TopLevelButtonRecord button : printer.ui.getButtons().values()) {
            final String title = button.getTitle() == null ? button.getId() : button.getTitle().getLocalizedString().stream()
                    .filter(s -> s.getLanguageCode().equals(languageCode)).map(LocalizedString::getValue)
                    .findFirst().orElse(button.getId());
            permissions.add(new Permission(button.getId(), title));
        }
        return permissions.toArray(new Permission[0]);
    }

    @Override
    public Binding[] GetSupportedAgentBindings() {
        return new Binding[] {Binding.PLAIN, Binding.SOAP_12};
    }

    @Override
    public synchronized ProxyConfiguration GetConfiguration() {
        return configuration;
    }

    /** Configures the authorization agent; null removes it. */
    @Override
    public synchronized void SetConfiguration(final ProxyConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized ProxyConfiguration getConfiguration() {
        return configuration;
    }
}
