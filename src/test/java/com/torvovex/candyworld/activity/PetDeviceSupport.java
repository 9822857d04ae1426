package com.torvovex.candyworld.activity;

import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.call;

import android.os.Looper;

import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.model.BaseResponse;

import java.util.function.BooleanSupplier;

import server.TestServer;

/** This device logged in on the server stand-in with a pet of its own, and waits on the main looper. */
final class PetDeviceSupport {
    private PetDeviceSupport() {
    }

    /** Logs in, creates the pet (once per mobile) and makes it the app's current pet. */
    static Pet login(String udid, String mobile, String petName) {
        TestServer.login(udid, mobile);
        call(BaseResponse.class, h -> CandyWorldApi.createPet(petName, 1, 3, 2, h));
        TorvoVexApplication.candyWorld = call(Pet.class, h -> CandyWorldApi.getPetInfo("", h));
        return TorvoVexApplication.candyWorld;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
