package za.co.alletro.dash.model.requestModels.search;

/**
 * One entry of a search hit's stock array: a store and the quantity it holds.
 */
public class Stock {
    private String storeId = "";
    /**
     * The quantity is a double, so a missing value reads as 0.0 and never as null.
     */
    private double quantity;

    public String getStoreId() {
        return storeId;
    }

    public double getQuantity() {
        return quantity;
    }
}
