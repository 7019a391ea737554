/*
 * Each profile field starts as an empty string, so its getter returns empty text rather than null
 * until the setter is called.
 */
package za.co.alletro.dash.model.requestModels.profile;

/**
 * Body of updateProfile. image_url carries the picked picture as Base64 JPEG text, or stays empty.
 */
public class UpdateProfileRequest {
    private String fname = "";
    private String sname = "";
    private String phone = "";
    private String image_url = "";

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage_url() {
        return image_url;
    }

    /**
     * Nothing checks the value, so any text, including null, replaces the current one.
     */
    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
