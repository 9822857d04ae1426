/*
 * Robolectric tests of the Go button on WelcomeActivity. The helper go builds the screen, clicks
 * Go, and waits until the screen either starts another activity or shows a dialog. The first test
 * walks through three outcomes against the shared test server as the user state grows: not logged
 * in, logged in without a pet, then logged in with a created pet. The second test points the API
 * base-URL property at a local HTTP server that answers every request with a fail body, and checks
 * that a dialog appears instead of a new screen.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;

import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.UnityPlayerActivity;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.PhoneLoginActivity;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.UserInfo;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import server.TestServer;

/** The Go button of the CandyWorld entry screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Returns the intent that was started, or null when a dialog came first. The one-element array
     * lets the lambda keep the intent it polled, because a lambda cannot assign a local variable.
     */
    private static Intent go() throws InterruptedException {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.activity_welcome_go).performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is stored inside the
        // condition rather than fetched again afterwards.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || ShadowDialog.getLatestDialog() != null);
        return next[0];
    }

    @Test
    public void goOpensLoginThenPetCreationThenTheWorld() throws Exception {
        TestServer.start();
        // A fresh UserInfo with no login data makes Go lead to phone login.
        TorvoVexApplication.user = new UserInfo();
        assertEquals(PhoneLoginActivity.class.getName(), go().getComponent().getClassName());

        CandyWorldTests.login();
        assertEquals(NewuserActivity.class.getName(), go().getComponent().getClassName());

        // Creating a pet through the API moves the next Go press from NewuserActivity to the
        // world; the numeric arguments are passed as they stand.
        TestServer.call(BaseResponse.class, h -> CandyWorldApi.createPet("小糖", 2, 3, 2, h));
        assertEquals(UnityPlayerActivity.class.getName(), go().getComponent().getClassName());
        // Going into the world also leaves the created pet in TorvoVexApplication.candyWorld, with
        // the nickname just given.
        assertEquals("小糖", TorvoVexApplication.candyWorld.getNickname());
    }

    @Test
    public void maintenanceAnswerShowsTheSystemMessage() throws Exception {
        CandyWorldTests.login();
        // Port 0 lets the OS choose a free port, which is read back below to build the base URL.
        HttpServer maintenance = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        maintenance.createContext("/", exchange -> {
            byte[] body = "{\"ret\":\"fail\",\"error\":\"系统维护中, 请稍后再来\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        maintenance.start();
        // The old value is kept and restored in finally, so later tests reach the shared server
        // again.
        String api = System.getProperty("torvovex.api");
        System.setProperty("torvovex.api", "http://127.0.0.1:" + maintenance.getAddress().getPort());
        try {
            // go returns null because the fail reply leads to a dialog, not to an activity start.
            assertNull(go());
        } finally {
            System.setProperty("torvovex.api", api);
            maintenance.stop(0);
        }
        // The dialog was created during go and is still showing after the server stops.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
