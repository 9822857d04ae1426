package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view (the engine is not rebuilt). It is a plain
 * ViewGroup that shows the views added to it, takes the lifecycle calls the host activity makes,
 * and records each UnitySendMessage call in {@link #sentMessages} as "target|function|argument".
 */
public class UnityPlayer extends FrameLayout {

    public static final List<String> sentMessages = new ArrayList<>();

    public UnityPlayer(ContextWrapper context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String target, String function, String argument) {
        sentMessages.add(target + "|" + function + "|" + argument);
    }

    protected void kill() {
    }

    public void quit() {
        kill();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void lowMemory() {
    }

    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
