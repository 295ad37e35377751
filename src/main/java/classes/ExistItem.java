package classes;

/**
 * A saved file of a form (draft, PDF or page image): the form id, the file name without
 * extension, the form's thumbnail URL and the absolute file path.
 */
public class ExistItem {

    private int id;
    private String name;
    private String imagePath;
    private String path;

    public ExistItem(int id, String name, String imagePath, String path) {
        this.id = id;
        this.name = name;
        this.imagePath = imagePath;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPath() {
        return path;
    }
}
