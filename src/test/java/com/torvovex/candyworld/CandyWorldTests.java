package com.torvovex.candyworld;

import static server.TestServer.call;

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

import server.TestServer;

/** Shared steps of the CandyWorld tests, against the server stand-in. */
public final class CandyWorldTests {
    private static final AtomicInteger mobiles = new AtomicInteger((int) (System.nanoTime() % 10000000));

    private CandyWorldTests() {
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
        return pet(name);
    }

    /** Logs this device in by mobile and creates the pet (once per mobile), held as the application's pet. */
    public static Pet loginWithPet(String udid, String mobile, String name) {
        TestServer.start();
        TorvoVexApplication.user = TestServer.login(udid, mobile);
        return pet(name);
    }

    private static Pet pet(String name) {
        call(BaseResponse.class, h -> CandyWorldApi.createPet(name, 1, 1, 1, h));
        TorvoVexApplication.candyWorld = call(Pet.class, h -> CandyWorldApi.getPetInfo("", h));
        return TorvoVexApplication.candyWorld;
    }
}
