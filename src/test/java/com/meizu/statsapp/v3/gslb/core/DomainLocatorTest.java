/*
 * Drives DomainLocator.getIpsByDomain with a fake HTTP client and a log sink that keeps only info
 * messages. The client captures the posted params and headers, then returns a canned response or
 * throws. Tests check what the request carries. They also check that every failed or unverified
 * answer yields an empty DomainRecord with a thirty-minute expiry, plus one report line prefixed
 * with the ReportConfig name. The logger is global, so restoreLogger clears it after each test.
 */
package com.meizu.statsapp.v3.gslb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.stone.myapplication.interfaces.AppLogger;
import com.stone.myapplication.interfaces.LogSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainLocatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> logs = new ArrayList<String>();
    /**
     * Overwritten by the fake client on each post, so these always hold the maps of the most
     * recent request.
     */
    private Map<String, String> sentParams;
    private Map<String, String> sentHeaders;

    @After
    public void restoreLogger() {
        AppLogger.setLogger(null);
    }

    /**
     * Each call installs a fresh sink over the shared logs list and builds a new locator. The fake
     * client throws only when no response was given and the dimension's mode is "throw"; otherwise
     * it returns response, which may be null.
     */
    private DomainLocator locator(final DomainLocator.HttpResponse2 response) {
        AppLogger.setLogger(new LogSink() {
            public void logVerbose(String tag, String message) {}

            public void logDebug(String tag, String message) {}

            public void logInfo(String tag, String message) {
                logs.add(message);
            }

            public void logWarn(String tag, String message) {}

            public void logError(String tag, String message) {}

            public void logError(String tag, String message, Throwable throwable) {}
        });
        return new DomainLocator(app, new DomainLocator.HttpClient2() {
            @Override
            public DomainLocator.HttpResponse2 post(String url, Map<String, String> params, Map<String, String> headers)
                    throws IOException {
                sentParams = params;
                sentHeaders = headers;
                if (response == null && "throw".equals(params.get("mode"))) {
                    throw new IOException("unreachable");
                }
                return response;
            }
        }, new ReportConfig("gslb_locate"));
    }

    /**
     * The fake answers only the "secrete" header, with sign; every other header name yields null.
     */
    private static DomainLocator.HttpResponse2 response(final int status, final String body, final String sign) {
        return new DomainLocator.HttpResponse2() {
            public String getBody() {
                return body;
            }

            public String getHeader(String name) {
                return "secrete".equals(name) ? sign : null;
            }

            public int getStatusCode() {
                return status;
            }
        };
    }

    @Test
    public void requestCarriesTheDeviceAndDimensionAndAFailureGivesAnEmptyRecord() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator set on the shadow is expected back as the sim_card_sp param.
        shadowOf(tm).setSimOperator("46001");
        Map<String, String> dimension = new HashMap<String, String>();
        dimension.put("city", "hz");
        dimension.put("version", "3.0");
        // An entry with a null value is left out of the params rather than sent.
        dimension.put("skip", null);
        long before = System.currentTimeMillis();
        // No response and no throw mode make the client return null, the "server response is null"
        // case, which the report shows as code=-1.
        DomainRecord record = locator(null).getIpsByDomain("api.example", dimension);
        assertEquals("api.example", sentParams.get("name"));
        assertEquals("3.0", sentParams.get("version"));
        assertEquals("46001", sentParams.get("sim_card_sp"));
        assertEquals("hz", sentParams.get("city"));
        assertFalse(sentParams.containsKey("skip"));
        assertEquals("", sentHeaders.get("X-MAC"));
        assertEquals("1.0.7", sentHeaders.get("X-SDK-VERSION"));
        assertTrue(record.ips.isEmpty());
        // 30 * 60 * 1000 = 1,800,000 ms; even an empty record carries this expiry.
        assertEquals(30 * 60 * 1000L, record.expire);
        assertTrue(record.time >= before);
        assertEquals(1, logs.size());
        // The report line starts with the config name, then the domain, the code and the duration.
        assertTrue(logs.get(0), logs.get(0).startsWith("gslb_locate: domain=api.example code=-1 duration="));
        assertTrue(logs.get(0).contains("server response is null"));
    }

    @Test
    public void everyUnverifiedAnswerGivesAnEmptyRecordAndAReport() {
        String body = "{\"code\":200,\"value\":{\"name\":\"api.example\",\"targets\":[{\"ip\":\"10.0.0.1\"}]}}";
        // Each row is a response, the code the report must show and the reason it must give. Each
        // row breaks one check: a non-200 status, a missing sign header, an empty body, or a sign
        // that does not pass the RSA check.
        Object[][] cases = {
            {response(503, body, "c2ln"), "code=503", "http code is not 200"},
            {response(200, body, null), "code=200", "server response without a sign"},
            {response(200, "", "c2ln"), "code=200", "server body is empty"},
            {response(200, body, "c2ln"), "code=200", "rsa check failed"},
        };
        for (Object[] c : cases) {
            logs.clear();
            DomainRecord record = locator((DomainLocator.HttpResponse2) c[0]).getIpsByDomain("api.example", null);
            assertTrue(record.ips.isEmpty());
            assertEquals(30 * 60 * 1000L, record.expire);
            // The report is expected as the last info line for each row.
            assertTrue(logs.toString(), logs.get(logs.size() - 1).contains((String) c[1]));
            assertTrue(logs.toString(), logs.get(logs.size() - 1).contains((String) c[2]));
        }
        Map<String, String> dimension = new HashMap<String, String>();
        dimension.put("mode", "throw");
        logs.clear();
        // Here the client throws IOException, and its message must appear in the report.
        assertTrue(locator(null).getIpsByDomain("api.example", dimension).ips.isEmpty());
        assertTrue(logs.get(0).contains("unreachable"));
        // The request never carries an X-IMEI header.
        assertNull(sentHeaders.get("X-IMEI"));
    }
}
