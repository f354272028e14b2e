/*
 * Fetches the user principal JSON for a logged-in user and matches text in it. The page limits are
 * the $20 balance divided by each cost: 20 / 0.50 = 40 color copies, 20 / 0.10 = 200 grayscale
 * copies and 20 / 0.05 = 400 scans.
 */
package com.brarorex.device.web.fujifilm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The user principal the device gets: permissions, and limits from the balance ($20) and the page costs. */
class FujiFilmUserPrincipalTest extends FujiFilmTestBase {

    @Test
    void principal() {
        String json = get(loggedInAs("gina"), BASE + "get-user-principal").body();
        assertTrue(json.contains("\"userName\":\"gina\""), json);
        assertTrue(json.contains("\"copy\":3") && json.contains("\"scan\":3"), json);
        // color copies at $0.50, grayscale at $0.10, scans at $0.05 a page
        assertTrue(json.contains("\"colorCopies\":40") && json.contains("\"monoCopies\":200")
                && json.contains("\"monoScans\":400"), json);
    }
}
