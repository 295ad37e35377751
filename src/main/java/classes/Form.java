/*
 * A plain data holder for one form record, with eight fields set through a constructor or
 * individual setters. The change time and API version are kept as strings here, while ListItem
 * stores them as long and double, so moving data between the two needs an explicit parse.
 */
package classes;

public class Form {

    private int form_id;
    private String form_title;
    /**
     * Kept as unparsed text; nothing in this class checks its format.
     */
    private String form_changed;
    private String company_name;
    private String company_img_thumbnail;
    /**
     * Numeric company reference, separate from the display name and thumbnail held in the two
     * fields above.
     */
    private int form_company;
    private int form_category;
    private String api_version;

    public Form() {
    }

    /**
     * Every argument goes through its setter rather than being assigned directly, so any check
     * later added to a setter also runs at construction.
     */
    public Form(int form_id, String form_title, String form_changed, String company_name, String company_img_thumbnail, int form_company, int form_category, String api_version) {
        this.setForm_id(form_id);
        this.setForm_title(form_title);
        this.setForm_changed(form_changed);
        this.setCompany_name(company_name);
        this.setCompany_img_thumbnail(company_img_thumbnail);
        this.setForm_company(form_company);
        this.setForm_category(form_category);
        this.setApi_version(api_version);
    }

    public String getForm_title() {
        return form_title;
    }

    public void setForm_title(String form_title) {
        this.form_title = form_title;
    }

    public String getCompany_img_thumbnail() {
        return company_img_thumbnail;
    }

    public void setCompany_img_thumbnail(String company_img_thumbnail) {
        this.company_img_thumbnail = company_img_thumbnail;
    }

    public int getForm_company() {
        return form_company;
    }

    public void setForm_company(int form_company) {
        this.form_company = form_company;
    }

    public int getForm_id() {
        return form_id;
    }

    public void setForm_id(int form_id) {
        this.form_id = form_id;
    }

    public int getForm_category() {
        return form_category;
    }

    public void setForm_category(int form_category) {
        this.form_category = form_category;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getForm_changed() {
        return form_changed;
    }

    public void setForm_changed(String form_changed) {
        this.form_changed = form_changed;
    }
}
