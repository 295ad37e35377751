package classes;

/**
 * One category as the server sends it. Gson fills the fields by name, so each field name is the
 * JSON key.
 */
public class Category {

    private int category_id;
    private String category_name;
    private String category_img_thumbnail;

    public int getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getCategory_img_thumbnail() {
        return category_img_thumbnail;
    }
}
