/*
 * Serializable news item with id, title, date, image, link, comment count, kind and text as
 * strings. Only type is set by the constructor.
 */
package net.midetec.midetec.data;

import java.io.Serializable;

public class dataNotizie implements Serializable {

    public String id;
    public String title;
    public String datona;
    public String nimage;
    public String nlink;
    public String comments;
    public String ntype;
    public String text;

    public String type;
    public dataNotizie(String type) {
        this.type = type;
    }

}
