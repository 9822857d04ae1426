/*
 * A Robolectric test that acts as the socket server for SocketManager on a loopback ServerSocket.
 * Connection settings and a fixed location are passed in through system properties, which are
 * saved first and restored in finally. An async task accepts the first connection, reads the
 * heartbeat until it has four pipe-separated fields ending in 32 hex digits, then writes two
 * length-prefixed replies and closes. A chained task then accepts the reconnection. The test
 * collects Counter events from EventBus and checks the heartbeat fields, its signature, the
 * counters 3 and 4, and that after destroy the service closes its link and does not connect again.
 */
package com.torvovex.candyworld.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.idleUntil;

import android.app.Application;
import android.os.Looper;

import com.torvovex.candyworld.event.Counter;
import com.torvovex.torvovex.app.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The heartbeat carries the device, its position and signature; replies are cut by their length
 * field whatever their size; a dropped connection is made again, until the service is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketManagerFramingTest {
    /**
     * Static, so the chained future can hand the second connection to the test thread; it is read
     * only after again has completed.
     */
    private static Socket keptOpen;
    /**
     * Filled by onCounter on the main looper, so it changes only while the test idles that looper.
     */
    private final List<Integer> counters = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCounter(Counter counter) {
        counters.add(counter.getValue());
    }

    @Test
    public void heartbeatIsSignedRepliesOfAnyLengthPostCountersAndTheLinkComesBack() throws Exception {
        String[] keys = {"torvovex.socket.host", "torvovex.socket.port", "baidu.location"};
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            saved[i] = System.getProperty(keys[i]);
        }
        // Port 0 picks a free loopback port; the backlog of 2 lets connections queue while the
        // accept tasks are not yet waiting.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            System.setProperty("torvovex.socket.host", "127.0.0.1");
            System.setProperty("torvovex.socket.port", String.valueOf(server.getLocalPort()));
            System.setProperty("baidu.location", "31.5,121.25");
            AppUtils.udid = "framing-device";
            CompletableFuture<String> heartbeat = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder text = new StringBuilder();
                    // Reads one byte at a time until the text has the full heartbeat shape
                    // (device, position, a numeric time and a 32-hex-digit signature), so nothing
                    // after the signature is consumed.
                    while (!text.toString().matches("[^|]*\\|[^|]*\\|[0-9]+\\|[0-9a-f]{32}")) {
                        text.append((char) in.read());
                    }
                    OutputStream out = socket.getOutputStream();
                    // Two frames, each a 4-byte length followed by that many bytes: length 1
                    // holding '3', then length 2 holding '0' and '4'. Both are sent in one write,
                    // so the service has to split them by length; they must arrive as counters 3
                    // and 4.
                    out.write(new byte[]{0, 0, 0, 1, '3', 0, 0, 0, 2, '0', '4'});
                    out.flush();
                    return text.toString();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The second link is kept open until the service is destroyed.
            CompletableFuture<Boolean> again = heartbeat.thenApply(text -> {
                try {
                    // Leaving the try above closes the first socket and drops the link; the
                    // service answers by connecting again, and that connection is accepted here.
                    keptOpen = server.accept();
                    return keptOpen.isConnected();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            EventBus.getDefault().register(this);
            ServiceController<SocketManager> service = Robolectric.buildService(SocketManager.class).create();
            // the first heartbeat goes out 10 s after connecting
            idleUntil(15, () -> counters.size() == 2 && again.isDone());
            // The heartbeat task has already finished by now, so the one-second timeout only
            // guards against a hang.
            String[] parts = heartbeat.get(1, TimeUnit.SECONDS).split("\\|");
            assertEquals("framing-device", parts[0]);
            // The heartbeat carries the two numbers of the location property in reverse order:
            // 31.5,121.25 is sent as 121.25,31.5.
            assertEquals("121.25,31.5", parts[1]);
            // The signature is the MD5 of a fixed code, the time sent in the third field and the
            // udid, so the test recomputes it from the time it received.
            assertEquals(AppUtils.md5("code=torvovex&time=" + parts[2] + "&udid=framing-device"), parts[3]);
            assertEquals(Arrays.asList(3, 4), counters);
            assertTrue(again.get(1, TimeUnit.SECONDS));

            // Destroyed, the service ends its link and makes no new one.
            service.destroy();
            // Reading until end of stream proves the service closed its side; the 5000 ms timeout
            // makes the read throw instead of blocking forever.
            keptOpen.setSoTimeout(5000);
            InputStream in = keptOpen.getInputStream();
            while (in.read() != -1) {
            }
            // Idles the main looper so that any reconnect the destroyed service might schedule has
            // its chance to run before the accept below.
            shadowOf(Looper.getMainLooper()).idle();
            server.setSoTimeout(2000);
            try {
                // A timeout after 2 s is the passing case, because no new connection arrived.
                server.accept().close();
                fail("reconnected after the service was destroyed");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            // Each property is restored, and any that had no value before is cleared, since
            // System.setProperty rejects null.
            EventBus.getDefault().unregister(this);
            for (int i = 0; i < keys.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], saved[i]);
                }
            }
        }
    }
}
