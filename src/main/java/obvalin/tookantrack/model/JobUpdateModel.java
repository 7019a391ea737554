/*
 * Holds the job list in resp_obj, which getJobs returns directly.
 */
package obvalin.tookantrack.model;

import java.util.ArrayList;

public class JobUpdateModel {

    private int stringify;

    private int fleet_id;

    private ArrayList<Job> resp_obj;

    public ArrayList<Job> getJobs() {
        return resp_obj;
    }


}
