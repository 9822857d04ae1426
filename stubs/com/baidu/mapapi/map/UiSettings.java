// Stand-in for the Baidu map SDK's UiSettings. The stand-in map has no tilt gesture to switch.
package com.baidu.mapapi.map;

public class UiSettings {
    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
