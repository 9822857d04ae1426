// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
    }
}
