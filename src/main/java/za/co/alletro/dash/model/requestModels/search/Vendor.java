package za.co.alletro.dash.model.requestModels.search;

/**
 * The vendor of a search hit. id is text and is parsed as a number by the callers.
 */
public class Vendor {
    /**
     * Starts empty rather than null when no id is set.
     */
    private String id = "";

    public String getId() {
        return id;
    }
}
