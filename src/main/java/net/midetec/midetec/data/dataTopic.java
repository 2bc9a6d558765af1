/*
 * Holds a single integer topic id, 0 until assigned.
 */
package net.midetec.midetec.data;

public class dataTopic {

    public int t_id;

}
