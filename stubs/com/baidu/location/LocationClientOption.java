// Stand-in for the Baidu location SDK (not served by any registry).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public void setOpenGps(boolean open) {
    }

    public void setCoorType(String type) {
    }

    public void setScanSpan(int millis) {
    }

    public void setAddrType(String type) {
    }

    public void setLocationMode(LocationMode mode) {
    }
}
