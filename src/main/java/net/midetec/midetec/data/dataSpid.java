/*
 * Three strings, u_spid_usn, u_spid_prd and u_spid_pwd, each null until assigned.
 */
package net.midetec.midetec.data;

public class dataSpid {

    public String u_spid_usn;
    public String u_spid_prd;
    public String u_spid_pwd;

}
