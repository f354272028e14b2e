/*
 * Gathers the values an account confirmation view needs into a map under fixed attribute names,
 * then copies them into a Spring MVC Model. Call setData before addDataToModel, since an instance
 * that was never filled adds no attributes.
 */
package com.brarorex.device.web.konica;

import java.util.HashMap;
import java.util.Map;

import org.springframework.ui.Model;

public class AccountConfirmationData {

    private final Map<String, Object> data = new HashMap<>();

    /**
     * Each call overwrites all seven keys, so the last call wins; unrestricted is stored as a
     * boxed Boolean.
     */
    public void setData(String username,
                        String account,
                        String balance,
                        boolean unrestricted,
                        String formAction,
                        String accessApprovedTitle,
                        String accountConfirmButtonText) {
        data.put("username", username);
        data.put("account", account);
        data.put("balance", balance);
        data.put("unrestricted", unrestricted);
        data.put("formAction", formAction);
        data.put("accessApprovedTitle", accessApprovedTitle);
        data.put("accountConfirmButtonText", accountConfirmButtonText);
    }

    public void addDataToModel(final Model model) {
        model.addAllAttributes(data);
    }
}
