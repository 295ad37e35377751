/*
 * Holds one tab's id, name, on/off status and list of Structure views; the three-argument
 * constructor sets all of these except the view list, which stays null until setTabviews is
 * called.
 */
package classes;

import java.util.ArrayList;

public class Tabs {
    private String name;
    private Boolean status;
    private int tabid;
    private ArrayList<Structure> tabviews;


    public Tabs(){

    }

    public Tabs(int id, String name, Boolean status){
        setTabid(id);
        setName(name);
        setStatus(status);
    }

    /**
     * After the no-argument constructor this returns null, because the Boolean is never given a
     * default.
     */
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public int getTabid() {
        return tabid;
    }

    public void setTabid(int tabid) {
        this.tabid = tabid;
    }


    public ArrayList<Structure> getTabviews() {
        return tabviews;
    }

    /**
     * The list reference is stored as given, so changes the caller makes to it show up through
     * getTabviews.
     */
    public void setTabviews(ArrayList<Structure> tabviews) {
        this.tabviews = tabviews;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
