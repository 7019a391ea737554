package za.co.alletro.dash.model.requestModels.profile;

/**
 * Marks an address as the default; mallID is the mall that serves it.
 */
public class MarkAddressAsDefaultRequest {
    /**
     * Both IDs are text and start empty, so a request with nothing set carries empty IDs.
     */
    private String addressID = "";
    private String mallID = "";

    public String getAddressID() {
        return addressID;
    }

    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }

    public String getMallID() {
        return mallID;
    }

    public void setMallID(String mallID) {
        this.mallID = mallID;
    }
}
