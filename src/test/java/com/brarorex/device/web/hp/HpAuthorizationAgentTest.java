/*
 * Reads the printer's permission list, keyed by name to id, then asks the atz agent to authorize
 * one user. It checks which permission ids appear in the answer: Copy and Print Release are
 * present, while color copy is not.
 */
package com.brarorex.device.web.hp;

import com.hp.www.schemas.imaging.OXPd.service.authorization.Permission;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The printer asks the authorization agent (atz) which applications a user may use: zoe's credit pays no colour copy. */
class HpAuthorizationAgentTest extends HpTestSupport {

    @Test
    void applicationsFollowTheUsersCredit() {
        // toMap throws IllegalStateException if two permissions share a name. A name missing from
        // the map later gives null and makes contains throw.
        Map<String, String> ids = Arrays.stream(printer().getAuthorization().GetPermissions("en-US"))
                .collect(Collectors.toMap(Permission::getName, Permission::getId));
        String result = soap("atz", "<a:authorizeUser xmlns:a=\"http://www.hp.com/schemas/imaging/OXPd/service/authorizationagent/2013/03/01\">"
                + "<userAuthorizationData><authenticatedUserInfo><userName>zoe</userName></authenticatedUserInfo></userAuthorizationData>"
                + "<serverContextId>" + sci("atz") + "</serverContextId></a:authorizeUser>");
        assertTrue(result.contains(ids.get("Copy")) && result.contains(ids.get("Print Release")), result);
        assertFalse(result.contains(ids.get("Make a Color Copy")), result);
    }
}
