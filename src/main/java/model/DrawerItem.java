/*
 * An immutable pair of a title and an Android icon resource id, fixed at construction.
 */
package model;

/**
 * An entry of the navigation drawer: its title and icon resource.
 */
public class DrawerItem {

    private final String title;
    private final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
