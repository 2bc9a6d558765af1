/*
 * Two integer notification flags, for comments and friends, each 0 by default.
 */
package net.midetec.midetec.data;

public class dataNotifyStatus {

    public int u_commentnotify;
    public int u_friendnotify;

}
