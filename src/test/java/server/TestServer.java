package server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the backend stand-in once per JVM on free loopback ports and points the app's settings at
 * it. Call start() before any app class reads the settings (e.g. in a static block or @BeforeClass).
 * The property itself is the guard, so the Robolectric sandboxes of one JVM share one server.
 */
public final class TestServer {
    private TestServer() {
    }

    public static synchronized String start() {
        if (System.getProperty("torvovex.api") == null) {
            try {
                Server server = new Server(new File("stubs/server"), 0, 0);
                String base = "http://127.0.0.1:" + server.httpPort();
                System.setProperty("torvovex.upload", base);
                System.setProperty("torvovex.socket.host", "127.0.0.1");
                System.setProperty("torvovex.socket.port", String.valueOf(server.socketPort()));
                System.setProperty("torvovex.api", base);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return System.getProperty("torvovex.api");
    }

    /** The login code the stand-in "sent" to this mobile number, or "" when none is waiting. */
    public static String sentCode(String mobile) {
        try (InputStream in = new URL(start() + "/outbox?mobile=" + mobile).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs one request of the app's API on the Robolectric main looper and waits for its end (at most
     * 20 s). Returns the parsed model, or null when the request failed.
     */
    public static <T> T call(Class<T> type, Consumer<JsonResponseHandler<T>> request) {
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        request.accept(new JsonResponseHandler<T>(type) {
            @Override
            public void onSuccess(int statusCode, T model) {
                result[0] = model;
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
            }

            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        try {
            idleUntil(20, () -> done[0]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return type.cast(result[0]);
    }

    /** Runs the main looper until the condition holds, at most for the seconds given; returns whether it held. */
    public static boolean idleUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        boolean held = false;
        for (int i = 0; i < seconds * 100 && !(held = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return held;
    }

    /** Runs the main looper until done holds, while the HTTP client's threads answer; fails after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(idleUntil(10, done));
    }

    /**
     * Logs this device (udid, set as AppUtils.udid) in by mobile through ApiManager with the code the
     * stand-in sent. ApiManager.init must have run. Returns the user, who has a nickname.
     */
    public static UserInfo login(String udid, String mobile) {
        AppUtils.udid = udid;
        call(BaseResponse.class, h -> ApiManager.getMobileLoginCode(mobile, h));
        String code = sentCode(mobile);
        return call(UserInfo.class, h -> ApiManager.loginWithMobile(mobile, code, h));
    }
}
