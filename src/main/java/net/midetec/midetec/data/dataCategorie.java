/*
 * Serializable category record whose name, color, id and topics are all strings.
 */
package net.midetec.midetec.data;

import java.io.Serializable;

public class dataCategorie implements Serializable {

    public String c_nome;
    public String c_color;
    public String c_id;
    public String c_topics;

}
