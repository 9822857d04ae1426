/*
 * Carries one flag saying whether a badge should be shown.
 */
package com.torvovex.torvovex.event;

public class BadgeEvent {
    private boolean show;

    public BadgeEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

}
