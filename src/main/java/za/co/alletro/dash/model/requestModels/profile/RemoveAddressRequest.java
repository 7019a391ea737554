/*
 * Holds the ID of the address to remove, which is an empty string until it is set.
 */
package za.co.alletro.dash.model.requestModels.profile;

public class RemoveAddressRequest {
    private String addressID = "";

    public String getAddressID() {
        return addressID;
    }

    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }
}
