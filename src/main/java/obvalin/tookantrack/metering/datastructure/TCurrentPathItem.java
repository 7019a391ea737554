/*
 * A plain holder for one path row: the constructor copies each of its 18 arguments into the public
 * field of the same name, in the same order, and does no checks.
 */
package obvalin.tookantrack.metering.datastructure;

/**
 * One row of the current path table in TDatabaseMM: a segment from (sLat, sLng) to (dLat, dLng)
 * with its displacement in metres and the device state when it was recorded.
 */
public class TCurrentPathItem {
    /**
     * TGpsDistanceCalculator.retrievePaths collects these ids to mark the counted rows
     * acknowledged.
     */
    public long id;
    public long parentId;
    public double sLat, sLng, dLat, dLng;
    /**
     * retrievePaths sums this over the rows not yet acknowledged and adds the sum to the stored
     * total distance.
     */
    public double disp;
    public int sectionIncomplete;
    public int googlePath;
    /**
     * retrievePaths passes 1 for the rows whose displacement it has already added.
     */
    public int acknowledged;
    public long timeStamp;
    public int isMock;
    public double accuracy;
    public int isHighAccuracy;
    public double speed;
    public double altitude;
    public int internetAvailable;
    public int batteryLevel;

    public TCurrentPathItem(long id, long parentId, double sLat, double sLng, double dLat, double dLng,
                            double disp, int sectionIncomplete, int googlePath, int acknowledged,
                            long timeStamp, int isMock, double accuracy, int isHighAccuracy,
                            double speed, double altitude, int internetAvailable, int batteryLevel) {
        this.id = id;
        this.parentId = parentId;
        this.sLat = sLat;
        this.sLng = sLng;
        this.dLat = dLat;
        this.dLng = dLng;
        this.disp = disp;
        this.sectionIncomplete = sectionIncomplete;
        this.googlePath = googlePath;
        this.acknowledged = acknowledged;
        this.timeStamp = timeStamp;
        this.isMock = isMock;
        this.accuracy = accuracy;
        this.isHighAccuracy = isHighAccuracy;
        this.speed = speed;
        this.altitude = altitude;
        this.internetAvailable = internetAvailable;
        this.batteryLevel = batteryLevel;
    }
}
