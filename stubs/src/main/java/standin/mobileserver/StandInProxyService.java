/*
 * Stand-in for the separate mobile-server app's binder proxy service
 * (com.priraro.mobileserver.android/.service.IBinderProxyServiceImpl): own code, not that app.
 * It does the work the client's "ibinder" protocol needs from it: reads each request file, sends
 * the request over HTTP to the server and writes the response file the client reads back.
 */
package standin.mobileserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priraro.mobileserver.ibinder.restlike.DataParcel;
import com.priraro.mobileserver.ibinder.restlike.IBinderProxyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request file (as IBinderOutHandler writes it): method, uri, header count, "Name: value" lines,
 * an empty line, "Content-type: t", "Content-length: n", then the body (n is -1 for a streamed
 * body: it runs to the end of the file). The server is the host and port of the X-Magnet-Base
 * header the client sends with each request. Response file: status
 * code, reason, "Name: value" lines, an empty line, "Content-type: t", "Content-length: n", body.
 * Session cookies the server sets are kept here, as the mobile server keeps the session.
 */
public class StandInProxyService extends Service {

    /** Where the client finds the real service. */
    public static final String PACKAGE = "com.priraro.mobileserver.android";
    public static final String CLASS_NAME = PACKAGE + ".service.IBinderProxyServiceImpl";

    private final CookieManager cookies = new CookieManager();

    private final IBinderProxyService.Stub binder = new IBinderProxyService.Stub() {
        @Override
        public void execute(DataParcel req, DataParcel resp) {
            try (InputStream in = req.getInputStream();
                 OutputStream out = resp.prepareOutput("message/http")) {
                forward(in, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    void forward(InputStream in, OutputStream out) throws IOException {
        String method = line(in);
        String uri = line(in);
        int count = Integer.parseInt(line(in));
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        for (int i = 0; i < count; i++) {
            String h = line(in);
            int colon = h.indexOf(':');
            headers.computeIfAbsent(h.substring(0, colon), k -> new ArrayList<String>())
                .add(h.substring(colon + 1).trim());
        }
        line(in);
        String type = value(line(in));
        long length = Long.parseLong(value(line(in)));

        URI base = URI.create(headers.get("X-Magnet-Base").get(0));
        URI target = URI.create("http://" + base.getHost() + ":" + base.getPort()).resolve(uri);
        HttpURLConnection http = (HttpURLConnection) target.toURL().openConnection();
        http.setRequestMethod(method);
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            for (String v : h.getValue()) {
                http.addRequestProperty(h.getKey(), v);
            }
        }
        for (Map.Entry<String, List<String>> c : cookies.get(target, headers).entrySet()) {
            for (String v : c.getValue()) {
                http.addRequestProperty(c.getKey(), v);
            }
        }
        if (length != 0) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", type);
            try (OutputStream body = http.getOutputStream()) {
                in.transferTo(body);
            }
        }

        int status = http.getResponseCode();
        cookies.put(target, http.getHeaderFields());
        InputStream respBody = status >= 400 ? http.getErrorStream() : http.getInputStream();
        byte[] content = respBody == null ? new byte[0] : respBody.readAllBytes();
        StringBuilder head = new StringBuilder();
        head.append(status).append('\n').append(http.getResponseMessage()).append('\n');
        for (Map.Entry<String, List<String>> h : http.getHeaderFields().entrySet()) {
            if (h.getKey() != null) {
                for (String v : h.getValue()) {
                    head.append(h.getKey()).append(": ").append(v).append('\n');
                }
            }
        }
        String respType = http.getContentType();
        head.append("\nContent-type: ").append(respType == null ? "" : respType).append('\n');
        head.append("Content-length: ").append(content.length).append('\n');
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        http.disconnect();
    }

    private static String value(String headerLine) {
        return headerLine.substring(headerLine.indexOf(':') + 1).trim();
    }

    /** One line of bytes up to '\n', without the line end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') {
                line.write(ch);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }
}
