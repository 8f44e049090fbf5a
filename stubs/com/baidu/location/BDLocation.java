// Stand-in for the Baidu location SDK (not served by any registry): one location fix.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;

    double latitude, longitude;
    String province = "", city = "", cityCode = "", district = "", street = "", streetNumber = "", address = "";

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return 30f;
    }

    /**
     * Always GPS in this stub; the SDK's type tells how the fix was made, or that it failed.
     */
    public int getLocType() {
        return TypeGpsLocation;
    }

    public String getAddrStr() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }
}
