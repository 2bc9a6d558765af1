/*
 * Serializable topic post with author, image, text, date, category name, color and id, and comment
 * count, all strings.
 */
package net.midetec.midetec.data;

import java.io.Serializable;

public class dataTopics implements Serializable {

    public String t_id;
    public String t_fromUserId;
    public String u_nome;
    public String u_cognome;
    public String u_picture;
    public String t_type;
    public String t_image;
    public String t_text;
    public String t_data;
    public String t_catNome;
    public String t_catColor;
    public String t_categoriaId;
    public String comments;

    /**
     * Unlike the other records, the constructor argument goes into t_type, not into a separate
     * type field.
     */
    public dataTopics(String type) {
        t_type = type;
    }

}
