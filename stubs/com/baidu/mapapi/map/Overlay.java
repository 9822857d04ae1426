// Stand-in for the Baidu map SDK's Overlay: something shown on a BaiduMap until removed.
package com.baidu.mapapi.map;

public class Overlay {
    final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
