/*
 * Friend list row with a friend's identity, admin flag, status, last access and time fields, all
 * strings.
 */
package net.midetec.midetec.data;

public class dataFriends {

    public String f_id;
    public String f_nome;
    public String f_cognome;
    public String f_ente;
    public String f_picture;
    public String f_isAdmin;
    public String f_status;
    public String f_laccesso;
    public String f_time;
    public String f_one;
    public String f_two;

    /**
     * Only type comes from the constructor, so callers must fill in the other fields themselves.
     */
    public String type;
    public dataFriends(String type) {
        this.type = type;
    }

}
