/*
 * A plain holder that pairs an integer image value with an array of name strings; the getters
 * return the stored references and the setters replace them.
 */
package uk.dallalor.mars;

public class ZeusListItem {
    int image;
    String[] name;

    public ZeusListItem(int image, String[] name) {
        super();
        this.image = image;
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public String[] getName() {
        return name;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setName(String [] name) {
        this.name = name;
    }
}
