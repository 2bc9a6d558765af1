/*
 * Serializable user account record. u_adpayed and u_adprice share names with the login preferences
 * that decide whether ads are initialized.
 */
package net.midetec.midetec.data;

import java.io.Serializable;

public class dataConfigUser implements Serializable {

    public String u_id;
    public String u_username;
    public String u_password;
    public String u_nome;
    public String u_cognome;
    public String u_ente;
    public int u_commentnotify;
    public String u_picture;
    public int u_isadmin;
    public int u_adpayed;
    public int u_adprice;
    public int u_isBanned;

}
