/*
 * Groups a Setup with two job lists. Only jobs has a setter, and every getter returns its stored
 * reference.
 */
package obvalin.tookantrack.model;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class JobsData {
    private Setup setup;
    private ArrayList<Job> jobs;

    private ArrayList<Job> routedJobs;

    public ArrayList<Job> getJobs() {
        return jobs;
    }

    public Setup getSetup() {
        return setup;
    }

    public ArrayList<Job> getRoutedJobs() {
        return routedJobs;
    }

    public void setJobs(ArrayList<Job> jobs) {
        this.jobs = jobs;
    }
}
