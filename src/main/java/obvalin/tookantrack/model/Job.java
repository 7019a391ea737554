/*
 * Holds one job and its assigned fleet member, with separate pickup and delivery coordinates and
 * addresses. getTaskType maps job_type to a TConstants.TaskType. Every location and address getter
 * and setter uses that value to choose a field pair: PICK_UP selects the job_pickup_ fields, and
 * any other type selects the job_ fields. job_type must already hold its final value before these
 * setters run, or the values land in the other pair.
 */
package obvalin.tookantrack.model;

import com.google.android.gms.maps.model.LatLng;

import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.utils.CommonUtils;

@SuppressWarnings("unused")
public class Job {
    private String fleet_longitude;
    private String fleet_latitude;
    private int job_id;
    private int job_status;
    private String fleet_name;
    private String fleet_thumb_image;
    private String fleet_phone;
    private String job_latitude, job_longitude, job_pickup_latitude, job_pickup_longitude;
    private String job_address, job_pickup_address;
    private int fleet_id;
    private String license;
    private int job_type;

    /**
     * Converts the numeric id to text, so 42 becomes "42", and an unset id gives "0".
     */
    public String getJobId() {
        return String.valueOf(job_id);
    }


    public String getLatitude() {
        return getTaskType() == TConstants.TaskType.PICK_UP ? job_pickup_latitude : job_latitude;
    }

    public String getLongitude() {
        return getTaskType() == TConstants.TaskType.PICK_UP ? job_pickup_longitude : job_longitude;
    }

    /**
     * Writes to the same field that getLatitude reads for the current task type.
     */
    public void setLatitude(String val) {
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            job_pickup_latitude = val;
        } else {
            job_latitude = val;
        }
    }

    public int getFleet_id() {
        return fleet_id;
    }


    public String getFleetLatitude() {
        return fleet_latitude;
    }

    public String getFleetLongitude() {
        return fleet_longitude;
    }

    public String getFleet_name() {
        return fleet_name;
    }


    public String getFleet_thumb_image() {
        return fleet_thumb_image;
    }

    public String getFleet_phone() {
        return fleet_phone;
    }

    public String getJobAddress() {
        return CommonUtils.assign(getTaskType() == TConstants.TaskType.PICK_UP ? job_pickup_address : job_address);
    }

    public void setJobAddress(String address) {
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            job_pickup_address = address;
        } else {
            job_address = address;
        }
    }

    public void setLongitude(String val) {
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            job_pickup_longitude = val;
        } else {
            job_longitude = val;
        }
    }

    public String getLicense() {
        return license;
    }

    public void setJobStatus(int job_status) {
        this.job_status = job_status;
    }

    public int getJob_status() {
        return job_status;
    }

    public void setFleet_name(String fleet_name) {
        this.fleet_name = fleet_name;
    }

    public void setFleet_longitude(String fleet_longitude) {
        this.fleet_longitude = fleet_longitude;
    }

    public void setFleet_latitude(String fleet_latitude) {
        this.fleet_latitude = fleet_latitude;
    }

    /**
     * Picks the same pair as getLatitude and getLongitude but parses both values to doubles. When
     * both parse to 0, it returns null rather than a point at 0,0, so callers must check for null.
     */
    public LatLng getLatLng() {
        String lat, lng;
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            lat = job_pickup_latitude;
            lng = job_pickup_longitude;
        } else {
            lat = job_latitude;
            lng = job_longitude;
        }
        double latDouble = CommonUtils.toDouble(lat);
        double lngDouble = CommonUtils.toDouble(lng);
        if (latDouble == 0 && lngDouble == 0) {
            return null;
        } else {
            return new LatLng(latDouble, lngDouble);
        }


    }

    public int getJob_type() {
        return job_type;
    }

    /**
     * Looked up again on each call from job_type, so every accessor follows the current job_type.
     */
    public TConstants.TaskType getTaskType() {
        return TConstants.TaskType.getTaskByValue(job_type);
    }
}
