/*
 * A data holder for one list row: an id, a title, a numeric change time, a thumbnail string and a
 * numeric API version, filled by the full constructor or by setters.
 */
package classes;

/* ListItem represents an item in a ListView with all its associated information.
 */
public class ListItem  {
    private int id;
    private String form_title;
    /**
     * Numeric, so rows can be compared or sorted by change time without parsing; the unit is not
     * fixed by this class.
     */
    private long form_changed;
    private String company_img_thumbnail;
    /**
     * A double, so a version compares numerically; for example 2.10 is stored as 2.1.
     */
    private double api_version;

    public ListItem(){}

    /**
     * Assigns through the setters, so any setter logic also applies here.
     */
    public ListItem(int id, String form_title, long form_changed, String company_img_thumbnail, double api_version) {
        this.setId(id);
        this.setForm_title(form_title);
        this.setForm_changed(form_changed);
        this.setCompany_img_thumbnail(company_img_thumbnail);
        this.setApi_version(api_version);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getForm_title() {
        return form_title;
    }

    public void setForm_title(String form_title) {
        this.form_title = form_title;
    }

    public long getForm_changed() {
        return form_changed;
    }

    public void setForm_changed(long form_changed) {
        this.form_changed = form_changed;
    }

    public String getCompany_img_thumbnail() {
        return company_img_thumbnail;
    }

    public void setCompany_img_thumbnail(String company_img_thumbnail) {
        this.company_img_thumbnail = company_img_thumbnail;
    }

    public double getApi_version() {
        return api_version;
    }

    public void setApi_version(double api_version) {
        this.api_version = api_version;
    }
}
