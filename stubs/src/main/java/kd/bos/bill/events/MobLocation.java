/* Stand-in for the Kingdee Cosmic platform: a location found by the phone, written from the callers. */
package kd.bos.bill.events;

public class MobLocation {
    private Float longitude;
    private Float latitude;
    private String addressdetail;

    public Float getLongitude() { return longitude; }
    public void setLongitude(Float longitude) { this.longitude = longitude; }
    public Float getLatitude() { return latitude; }
    public void setLatitude(Float latitude) { this.latitude = latitude; }
    public String getAddressdetail() { return addressdetail; }
    public void setAddressdetail(String addressdetail) { this.addressdetail = addressdetail; }
}
