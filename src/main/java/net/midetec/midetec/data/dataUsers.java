/*
 * User list row with identity, admin flag and last access as strings. The constructor sets only
 * type.
 */
package net.midetec.midetec.data;

public class dataUsers {

    public String u_id;
    public String u_nome;
    public String u_cognome;
    public String u_ente;
    public String u_picture;
    public String u_isAdmin;
    public String u_laccesso;

    public String type;
    public dataUsers(String type) {
        this.type = type;
    }

}
