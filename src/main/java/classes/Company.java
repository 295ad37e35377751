package classes;

/**
 * One company as the server sends it. Gson fills the fields by name, so each field name is the
 * JSON key.
 */
public class Company {

    private int company_id;
    private String company_name;
    private String company_img_thumbnail;
    private String company_img;
    private String company_web;
    private String company_email;
    private String company_phone;
    private String company_address;
    private String company_description;
    private Integer[] category_ids;

    public Company() {
    }

    public Company(int company_id, String company_name, String company_img_thumbnail) {
        this.company_id = company_id;
        this.company_name = company_name;
        this.company_img_thumbnail = company_img_thumbnail;
    }

    public int getCompany_id() {
        return company_id;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_img_thumbnail() {
        return company_img_thumbnail;
    }

    public String getCompany_img() {
        return company_img;
    }

    public String getCompany_web() {
        return company_web;
    }

    public String getCompany_email() {
        return company_email;
    }

    public String getCompany_phone() {
        return company_phone;
    }

    public String getCompany_address() {
        return company_address;
    }

    public String getCompany_description() {
        return company_description;
    }

    public Integer[] getCategory_ids() {
        return category_ids;
    }
}
