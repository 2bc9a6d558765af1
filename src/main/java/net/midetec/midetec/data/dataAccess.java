/*
 * Plain holder for a phone, a username and a version code.
 */
package net.midetec.midetec.data;

public class dataAccess {

    public String u_phone;
    public String u_username;
    public int u_verscode;

}
