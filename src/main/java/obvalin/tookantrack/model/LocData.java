package obvalin.tookantrack.model;

import java.util.ArrayList;

/**
 * One MQTT message item: either agent locations or changed jobs.
 */
public class LocData {
    /**
     * Nothing initialises these lists, so check each one for null.
     */
    private ArrayList<LocDetails> location;
    private ArrayList<Job> jobs;

    public ArrayList<LocDetails> getLocation() {
        return location;
    }

    public ArrayList<Job> getJobs() {
        return jobs;
    }
}
