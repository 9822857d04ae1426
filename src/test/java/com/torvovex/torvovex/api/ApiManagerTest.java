/*
 * Drives ApiManager against a loopback HttpServer started for each test. The server's single
 * handler records every request and replies from a table of canned answers keyed by path. setUp
 * points the torvovex.api system property at the server's port, fixes the device id to u1 and sets
 * up the cache directories before ApiManager.init, so every call goes to the local server.
 * tearDown restores both saved values. Each test registers answers, makes one ApiManager call with
 * a handler from recorder, waits with idleUntil, then checks the ordered callback events and the
 * recorded request text.
 */
package com.torvovex.torvovex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.idleUntil;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.model.BaseResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Requests through ApiManager and the HTTP client stand-in to a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiManagerTest {
    private HttpServer server;
    /** Path → status and body of the answer. */
    private final Map<String, Object[]> answers = new HashMap<>();
    /** "path?query" or "path body" of each request the server got. */
    private final List<String> requests = new ArrayList<>();
    /**
     * Callback trace in call order, checked by the assertions: one string per onSuccess, onFailure
     * or onFinish, or a file path from fetchCachedFile.
     */
    private final List<String> events = new ArrayList<>();
    /** The setting and the device id as other tests left them. */
    private String savedApi, savedUdid;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, so tests never clash on
        // a fixed port; the real port is read back from getAddress when the property is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The handler runs on the server's thread while the test thread reads the list, hence
            // the lock around the add.
            synchronized (requests) {
                // A query string marks a GET, logged as path?query. Otherwise the entry is the
                // path, a space, the Content-Type, a newline and the body, which the POST and
                // multipart tests split on.
                requests.add(path + (exchange.getRequestURI().getQuery() != null ? "?" + exchange.getRequestURI().getQuery()
                        : " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body, StandardCharsets.ISO_8859_1)));
            }
            // Paths with no registered answer get status 404 and an empty body.
            Object[] answer = answers.getOrDefault(path, new Object[]{404, new byte[0]});
            byte[] out = (byte[]) answer[1];
            // HttpServer reads a length of 0 as chunked and -1 as no body, so an empty answer must
            // be sent as -1.
            exchange.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Saved so that tearDown can restore the earlier value, or clear it if there was none.
        savedApi = System.getProperty("torvovex.api");
        System.setProperty("torvovex.api", "http://localhost:" + server.getAddress().getPort());
        Application app = RuntimeEnvironment.getApplication();
        // The cache directories are set up before ApiManager.init runs; the file-cache test later
        // reads the cached file from disk.
        CacheUtils.initDirectories(app);
        savedUdid = AppUtils.udid;
        // A fixed device id lets the tests assert the udid=u1 parameter in each request.
        AppUtils.udid = "u1";
        ApiManager.init(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // System.setProperty rejects a null value, so a property that was unset is cleared
        // instead.
        if (savedApi == null) System.clearProperty("torvovex.api");
        else System.setProperty("torvovex.api", savedApi);
        AppUtils.udid = savedUdid;
    }

    private void answer(String path, int status, String body) {
        answers.put(path, new Object[]{status, body.getBytes(StandardCharsets.UTF_8)});
    }

    /**
     * Builds a handler that turns each callback into one event string. Success gives the status
     * plus isOk and the message for a BaseResponse, or the model's toString otherwise. Failure
     * gives the status and the error's simple class name, or null.
     */
    private <T> JsonResponseHandler<T> recorder(Class<T> type) {
        return new JsonResponseHandler<T>(type) {
            @Override
            public void onSuccess(int statusCode, T model) {
                events.add("success " + statusCode + " " + (model instanceof BaseResponse
                        ? ((BaseResponse) model).isOk() + " " + ((BaseResponse) model).getMessage() : model));
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                events.add("failure " + statusCode + " " + (error == null ? null : error.getClass().getSimpleName()));
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        };
    }

    @Test
    public void getAnswerIsParsedIntoTheModelThenFinishes() throws Exception {
        answer("/candybookapp/likearticle.aspx", 200, "{\"ret\":\"ok\",\"message\":\"liked\"}");
        ApiManager.likeArticle("7", true, recorder(BaseResponse.class));
        // Callbacks arrive asynchronously, so the test idles until finish is logged, with a limit
        // of 10.
        idleUntil(10, () -> events.contains("finish"));
        assertEquals(Arrays.asList("success 200 true liked", "finish"), events);
        assertEquals("/candybookapp/likearticle.aspx", requests.get(0).split("\\?")[0]);
        // The parameters are compared as a set because the test does not fix their order in the
        // URL.
        assertEquals(new HashSet<>(Arrays.asList("aid=7", "action=like", "udid=u1")),
                new HashSet<>(Arrays.asList(requests.get(0).split("\\?")[1].split("&"))));
    }

    @Test
    public void errorAnswerToPostFailsThenFinishes() throws Exception {
        answer("/candybookapp/changeusername.aspx", 500, "");
        ApiManager.changeUserName("Ann", recorder(BaseResponse.class));
        idleUntil(10, () -> events.contains("finish"));
        assertEquals(Arrays.asList("failure 500 HttpResponseException", "finish"), events);
        // The form body may list its two fields in either order; (?s) lets .* run across the
        // newline between the Content-Type and the body.
        assertTrue(requests.get(0), requests.get(0).matches("(?s).*\n(nickname=Ann&udid=u1|udid=u1&nickname=Ann)"));
    }

    @Test
    public void offlineRequestFailsAtOnceThenFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ApiManager fails before sending anything. The events are
        // therefore checked without waiting, and status -1 shows that no HTTP answer arrived.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ApiManager.getHomePage("", recorder(BaseResponse.class));
        assertEquals(Arrays.asList("failure -1 NetworkUnavailableException", "finish"), events);
    }

    @Test
    public void noUdidInfoAnswerFailsAndSendsTheDeviceConfig() throws Exception {
        // A plain-text "no udid info" body with status 200 ends as a failure with a null error,
        // and a getconfig GET follows, so the wait also requires a second request.
        answer("/candybookapp/gethomepage.aspx", 200, "no udid info");
        answer("/candybookapp/getconfig.aspx", 200, "");
        ApiManager.getHomePage("", recorder(BaseResponse.class));
        idleUntil(10, () -> events.contains("finish") && requests.size() == 2);
        assertEquals(Arrays.asList("failure 200 null", "finish"), events);
        assertTrue(requests.get(1), requests.get(1).startsWith("/candybookapp/getconfig.aspx?"));
    }

    @Test
    public void recognizeImagePostsTheImageAsMultipart() throws Exception {
        answer("/candybookirs/CBIRSReco.aspx", 200, "{\"target\":\"t1\"}");
        ApiManager.recognizeImage(new byte[]{(byte) 0xFF, (byte) 0xD8, 42}, recorder(JsonObject.class));
        idleUntil(10, () -> events.contains("finish"));
        assertEquals(Arrays.asList("success 200 {\"target\":\"t1\"}", "finish"), events);
        String request = requests.get(0);
        // The boundary is taken from the Content-Type on the first logged line, between
        // "boundary=" and the newline.
        String boundary = request.substring(request.indexOf("boundary=") + 9, request.indexOf('\n'));
        assertTrue(boundary, boundary.startsWith("Boundary+"));
        assertTrue(request, request.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"udid\"\r\n"));
        assertTrue(request, request.contains("name=\"imgfile\"; filename=\"test.jpg\"\r\nContent-Type: image/jpeg\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n\u00FF\u00D8*\r\n--" + boundary + "--"));
    }

    @Test
    public void fetchedFileIsCachedAndServedFromTheCacheAfterwards() throws Exception {
        // nanoTime in the file name keeps the URL unique, so no earlier cached copy can answer the
        // first fetch.
        String url = System.getProperty("torvovex.api") + "/files/cover-" + System.nanoTime() + ".png";
        // The server sees only the path, so the answer is keyed by the part of the URL from
        // /files/ onward.
        answers.put(url.substring(url.indexOf("/files/")), new Object[]{200, new byte[]{1, 2, 3}});
        ApiManager.fetchCachedFile(url, (u, path) -> events.add(path));
        idleUntil(10, () -> !events.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(events.get(0))));
        // The second fetch is checked with no wait and with one request in total, so it must
        // return the same path from the cache at once.
        ApiManager.fetchCachedFile(url, (u, path) -> events.add(path));
        assertEquals(Arrays.asList(events.get(0), events.get(0)), events);
        assertEquals(1, requests.size());
    }
}
