/*
 * Holds one string, u_firebase, which is null until assigned.
 */
package net.midetec.midetec.data;

public class dataToken {

    public String u_firebase;

}
