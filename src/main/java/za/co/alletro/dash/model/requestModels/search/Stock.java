package za.co.alletro.dash.model.requestModels.search;

/**
 * One entry of a search hit's stock array: a store and the quantity it holds.
 */
public class Stock {
    private String storeId = "";
    private double quantity;

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
