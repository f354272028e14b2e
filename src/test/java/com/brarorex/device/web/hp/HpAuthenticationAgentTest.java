/*
 * Sends authentication agent SOAP calls to the atn endpoint and checks that the answer follows the
 * user's state. The answer is CONTINUED before any login, SUCCEEDED with the username after one,
 * and CANCELED after logout.
 */
package com.brarorex.device.web.hp;

import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The printer's pre- and post-prompt questions are answered per the user's login state. */
class HpAuthenticationAgentTest extends HpTestSupport {

    /**
     * Wraps the operation name in the agent's namespace with a fixed context id, a fixed language
     * and the server context id from sci.
     */
    private static String prompt(String operation) {
        return soap("atn", "<a:" + operation + " xmlns:a=\"http://www.hp.com/schemas/imaging/OXPd/service/authenticationagent/2013/03/01\">"
                + "<authenticationContextId>ctx-atn</authenticationContextId><languageCode>en-US</languageCode>"
                + "<serverContextId>" + sci("atn") + "</serverContextId></a:" + operation + ">");
    }

    @Test
    void promptResultsFollowTheLogin() {
        printer();
        assertTrue(prompt("getPrePromptResult").contains("<resultCode>CONTINUED</resultCode>"));
        HttpClient session = login("bob", "bob-pw");
        String post = prompt("getPostPromptResult");
        assertTrue(post.contains("<resultCode>SUCCEEDED</resultCode>") && post.contains("<userName>bob</userName>"), post);
        get(session, "/device-web/hp/" + DEVICE + "/logout");
        assertTrue(prompt("getPostPromptResult").contains("<resultCode>CANCELED</resultCode>"));
    }
}
