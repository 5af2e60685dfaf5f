/*
 * Resolves a domain to its IP targets by POSTing a locate request and turning the signed JSON
 * reply into a DomainRecord with an expiry. getIpsByDomain builds the form parameters and device
 * headers and sends them through the injected HttpClient2. It rejects replies that are missing,
 * not 200, unsigned, empty or that fail RSA verification, then hands the body to parseResponse.
 * Every failure is caught, logged and written to a LocateStats report along with the status code
 * and elapsed time. The caller still receives a record with no IPs and the default expiry, so it
 * never gets null.
 */
package com.meizu.statsapp.v3.gslb.core;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.stone.myapplication.interfaces.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位域名,即从GSLB服务器上拉取域名对应的IP地址.
 */
public class DomainLocator {
    private Application application;
    private HttpClient2 httpClient;
    private ReportConfig reportConfig;

    /**
     * Package-private; the HTTP transport and report config are supplied by the caller.
     */
    DomainLocator(Application application, HttpClient2 client, ReportConfig reportConfig) {
        this.application = application;
        this.httpClient = client;
        this.reportConfig = reportConfig;
    }

    /**
     * 通过http请求查询域名的记录.
     *
     * @param domain 域名
     * @return 域名记录
     */
    DomainRecord getIpsByDomain(String domain, Map<String, String> locateDimension) {
        AppLogger.debug("getIpsByDomain: domain = " + domain);
        String body = "";
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", "2.0");
        String simSpInfo = DeviceInfo.getSimCardSp(application);
        if (simSpInfo != null) {
            params.put("sim_card_sp", simSpInfo);
        }

        params.put("name", domain);

        /* add locate dimension */
        if (null != locateDimension && locateDimension.size() > 0) {
            for (String key : locateDimension.keySet()) {
                String value = locateDimension.get(key);
                if (null != key && null != value) {
                    params.put(key, value);
                }
            }
        }

        // Device identifiers are sent as headers only when available, while X-MAC is always sent
        // empty.
        Map<String, String> headers = new HashMap<String, String>();
        String imei = DeviceInfo.getImei(application);
        if (imei != null) {
            headers.put("X-IMEI", imei);
        }
        String sn = DeviceInfo.getSerialNumber();
        if (sn != null) {
            headers.put("X-SN", sn);
        }
        headers.put("X-MAC", "");
        headers.put("X-SDK-VERSION", "1.0.7");

        LocateStats stats = new LocateStats(application, reportConfig);
        // Elapsed time uses the monotonic clock, so the reported duration is unaffected by
        // wall-clock changes. The record's timestamp uses wall-clock time instead.
        long startTime = SystemClock.elapsedRealtime();
        stats.setDomain(domain);
        DomainRecord record = null;
        try {
            HttpResponse2 resp = httpClient.post("https://servicecut.meizu.com/interface/locate", params, headers);

            // A null response is still reported with status -1 before failing.
            int code = (resp == null) ? -1 : resp.getStatusCode();
            stats.setStatusCode(code);
            if (resp == null) {
                throw new IOException("server response is null");
            }
            if (resp.getStatusCode() != 200) {
                throw new IOException("http code is not 200");
            }
            body = resp.getBody();

            AppLogger.info("server response: " + body);
            // The signature comes from the secrete header. Both it and the body must be non-empty
            // before verification.
            String signature = resp.getHeader("secrete");
            if (TextUtils.isEmpty(signature)) {
                throw new IOException("server response without a sign");
            }
            if (TextUtils.isEmpty(body)) {
                throw new IOException("server body is empty");
            }
            // 用RSA公钥校验响应体的签名
            if (!DeviceInfo.verifySignature(body, signature,
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDFRh6o89BH2bel0G2Fq0BQXc8+QK9HA1M9fytmpjJKxb3MXpQuSdyWkZPfZJavVMURwY9yvc6WzdHO/5dnmh3zR9LVFaAV+R6i1dGWx4/nm2+qC67rP/cjNZ1oDVvdN4nivFtOdnH5cot7sS7laTz7h7t3dMUUrQ+/v+jQnBG1QwIDAQAB")) {
                throw new IOException("rsa check failed");
            }
            record = parseResponse(domain, body);
        } catch (Exception e) {
            String log = Log.getStackTraceString(e);
            stats.setError(log);

            AppLogger.error(log);
        }

        // Duration and the report are recorded for success and failure alike.
        stats.setDuration(SystemClock.elapsedRealtime() - startTime);
        stats.report();
        if (record == null) {
            // 失败时返回一个空的记录
            record = new DomainRecord(System.currentTimeMillis(), ConfigManager.getInstance().getDefaultExpireTime());
        }
        return record;
    }

    /**
     * 解析GSLB服务器返回的响应.
     */
    private DomainRecord parseResponse(String domain, String json) throws JSONException {
        JSONObject nameObj = new JSONObject(json);
        // For code 110006 only the expiry is read, so the record has no IPs and the name is not
        // checked.
        if (nameObj.getInt("code") == 110006) {
            JSONObject valueObj = nameObj.getJSONObject("value");
            long expireTs = valueObj.optLong("expire");
            // expire is in minutes. If it is absent or 0, it falls back to the default expiry
            // (30 minutes). Example: expire 5 gives 300000 ms.
            if (expireTs == 0) {
                expireTs = ConfigManager.getInstance().getDefaultExpireTime();
            } else {
                expireTs *= 60L * 1000L;
            }
            return new DomainRecord(System.currentTimeMillis(), expireTs);
        }
        JSONObject valueObj = nameObj.getJSONObject("value");

        if (!domain.equalsIgnoreCase(valueObj.getString("name"))) {
            throw new JSONException("response domain is not matched");
        }

        long expireTs = valueObj.optLong("expire");
        if (expireTs == 0) {
            expireTs = ConfigManager.getInstance().getDefaultExpireTime();
        } else {
            expireTs *= 60L * 1000L;
        }
        DomainRecord record = new DomainRecord(System.currentTimeMillis(), expireTs);
        // targets entries are added first, then baks entries, in array order. Each element needs
        // an ip string, or the whole parse fails.
        JSONArray ipsArray;
        if (valueObj.has("targets")) {
            ipsArray = valueObj.getJSONArray("targets");
            int size = ipsArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject ipObj = ipsArray.getJSONObject(i);
                IpTarget ip = new IpTarget(domain, ipObj.getString("ip"));
                record.addIp(ip);
            }
        }
        if (valueObj.has("baks")) {
            ipsArray = valueObj.getJSONArray("baks");
            int size = ipsArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject ipObj = ipsArray.getJSONObject(i);
                IpTarget ip = new IpTarget(domain, ipObj.getString("ip"));
                record.addIp(ip);
            }
        }
        return record;
    }

    /**
     * post may return null, which getIpsByDomain treats as status -1 and a failure.
     */
    public interface HttpClient2 {
        HttpResponse2 post(String urlStr, Map<String, String> params, Map<String, String> headers) throws IOException;
    }

    public interface HttpResponse2 {
        String getBody();

        String getHeader(String name);

        int getStatusCode();
    }
}
