/*
 * Holds a single integer id, 0 until assigned.
 */
package net.midetec.midetec.data;

public class dataCommento {

    public int c_id;

}
