package za.co.alletro.dash.model.requestModels.search;

/**
 * One entry of a search hit's pricing array: a store and the product's price there.
 */
public class Pricing {
    private String storeId = "";
    /**
     * The price is a primitive, so a missing price reads as 0.0 and never as null.
     */
    private double originalPrice;

    public String getStoreId() {
        return storeId;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }
}
