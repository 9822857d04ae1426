/*
 * A Robolectric test that starts its own stub Server from the stubs/server directory and points
 * the API and socket properties at it, restoring them in finally. It logs in two pets on two
 * devices, sends a private chat from one to the other through CandyWorldApi, then starts
 * SocketManager as the receiving device. It waits for the reply to the heartbeat, which must post
 * exactly one Counter with the value 3.
 */
package com.torvovex.candyworld.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static server.TestServer.call;

import android.app.Application;

import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.event.Counter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.model.BaseResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Server;
import server.TestServer;

/** A private chat through CandyWorldApi reaches the other device's SocketManager as Counter 3. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketManagerServerTest {
    /**
     * Filled on the main thread by onCounter; exactly one value is expected.
     */
    private final List<Integer> counters = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCounter(Counter counter) {
        counters.add(counter.getValue());
    }

    /**
     * Unregisters after the test; registration happens inside the test, after the logins and the
     * chat.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void heartbeatIsAnsweredWith3AfterAChatToThatDevice() throws Exception {
        // A server of its own: the service created here is not destroyed and stays connected after
        // the test, so its heartbeats must not reach the server other tests share.
        Server own = new Server(new File("stubs/server"), 0, 0);
        Map<String, String> saved = new HashMap<>();
        for (String key : new String[]{"torvovex.api", "torvovex.socket.host", "torvovex.socket.port"})
            saved.put(key, System.getProperty(key));
        System.setProperty("torvovex.api", "http://127.0.0.1:" + own.httpPort());
        System.setProperty("torvovex.socket.host", "127.0.0.1");
        System.setProperty("torvovex.socket.port", String.valueOf(own.socketPort()));
        try {
            // @Config gives a plain Application, so the test sets up the cache directories and
            // ApiManager itself before any API call.
            CacheUtils.initDirectories(RuntimeEnvironment.getApplication());
            ApiManager.init(RuntimeEnvironment.getApplication());
            // The receiver logs in first to obtain its pet id; the sender logs in last, so the
            // chat is sent from the sender's session.
            String friend = CandyWorldTests.loginWithPet("device-chat-to", "13800000012", "小黄").getPetId();
            CandyWorldTests.loginWithPet("device-chat-from", "13800000011", "小绿");
            assertTrue(call(BaseResponse.class, h -> CandyWorldApi.sendPrivateChat("在吗", friend, h)).isOk());

            // The service uses this udid, so its heartbeat is sent as the receiving device.
            AppUtils.udid = "device-chat-to";
            EventBus.getDefault().register(this);
            Robolectric.buildService(SocketManager.class).create();
            // the first heartbeat goes out 10 s after connecting
            TestServer.idleUntil(15, () -> !counters.isEmpty());
            // Exactly one Counter with the value 3 for the single chat sent.
            assertEquals(Collections.singletonList(3), counters);
        } finally {
            // Properties that had no value before are cleared, because System.setProperty rejects
            // null.
            for (Map.Entry<String, String> e : saved.entrySet())
                if (e.getValue() == null) System.clearProperty(e.getKey());
                else System.setProperty(e.getKey(), e.getValue());
        }
    }
}
