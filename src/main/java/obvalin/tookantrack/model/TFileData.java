/*
 * Plain public holder of a file's name, its string content and its FileType.
 */
package obvalin.tookantrack.model;

import obvalin.tookantrack.appdata.TConstants;

public class TFileData {
    public String name;
    public String content;
    public TConstants.FileType type;
}
