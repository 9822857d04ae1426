package com.torvovex.candyworld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.call;

import android.os.Looper;

import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.model.BaseResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.TestServer;

/** Shared steps of the CandyWorld part 1 tests, against the server stand-in. */
public final class CandyWorldTests {
    private static final AtomicInteger mobiles = new AtomicInteger((int) (System.nanoTime() % 10000000));

    private CandyWorldTests() {
    }

    /** Runs the main looper until done holds, while the HTTP client's threads answer. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        boolean held = false;
        for (int i = 0; i < 2000 && !(held = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(held);
    }

    /** Logs a new device and user in, as the app's login does; AppUtils.udid is that device. */
    public static String login() {
        TestServer.start();
        String udid = "cw1-" + UUID.randomUUID();
        TorvoVexApplication.user = TestServer.login(udid, String.format("139%08d", mobiles.incrementAndGet()));
        return udid;
    }

    /** A photo file, as the Unity scene's capture leaves one. */
    public static String photo() throws IOException {
        File file = File.createTempFile("capture", ".png");
        Files.copy(new File("stubs/server/art/pet1.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getAbsolutePath();
    }

    /** Logs a new user in and creates a pet, held as the application's pet, as WelcomeActivity does. */
    public static Pet loginWithPet(String name) {
        login();
        call(BaseResponse.class, h -> CandyWorldApi.createPet(name, 1, 1, 1, h));
        TorvoVexApplication.candyWorld = call(Pet.class, h -> CandyWorldApi.getPetInfo("", h));
        return TorvoVexApplication.candyWorld;
    }
}
