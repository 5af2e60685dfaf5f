/*
 * Stand-in for the GamePlus servers (a game's server, not rebuilt), served under /v1/ by the update
 * server's process (UpdateServer), which the code's host gameplus.example reaches through
 * stubs/hosts. It answers the QR code confirms (/v1/qrcode/confirmLogin and /v1/qrcode/confirmPay)
 * from the code key it is sent: code 0, with the order behind a pay code (area 1, product gems60,
 * the extend sent); a code key that is empty or already confirmed is refused with code 1 and
 * data.resultMsg. It decrypts and keeps the role reports (/v1/account/reportRole). Answers are JSON
 * in UTF-8 that, like the SDK's server, name no charset.
 */
package gameplus;

import com.nornetia.gameplus.config.Config;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GamePlusServer {
    /** The requests received: path and fields (a role report's decrypted, with its sign), in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    public static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = update.UpdateServer.form(path.endsWith("/reportRole") ? decrypt(body) : body);
            if (path.endsWith("/reportRole")) {
                form.put("sign", exchange.getRequestHeaders().getFirst("sign"));
            }
            requests.add(path + " " + form);
            System.out.println("gameplus server: " + path + " " + form);
            String key = form.get("codeKey");
            if (path.endsWith("/reportRole")) {
                send(exchange, 200, "{\"code\":0,\"message\":\"ok\"}");
            } else if (!path.startsWith("/v1/qrcode/confirm")) {
                send(exchange, 404, "{\"code\":404,\"message\":\"not found\"}");
            } else if (key == null || key.isEmpty() || !confirmed.add(key)) {
                send(exchange, 200, "{\"code\":1,\"data\":{\"resultMsg\":\"二维码已失效，请重新扫码\"}}");
            } else if (path.endsWith("/confirmPay")) {
                send(exchange, 200, "{\"code\":0,\"data\":{\"orderId\":\"qr-" + key + "\",\"areaId\":\"1\","
                        + "\"productId\":\"gems60\",\"extend\":\"" + form.get("qrcodeExtend") + "\"}}");
            } else {
                send(exchange, 200, "{\"code\":0,\"data\":{\"codeKey\":\"" + key + "\"}}");
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"code\":400,\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private static String decrypt(String body) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(
                Config.RANDOM_KEY.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        update.UpdateServer.send(exchange, status, body, "application/json");
    }
}
