package model;

/**
 * Last place a device was seen, stored as the longitude and latitude columns of its row.
 */
public class AllBe1Location {
    private double longitude;
    private double latitude;

    public AllBe1Location() {
    }

    public AllBe1Location(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
