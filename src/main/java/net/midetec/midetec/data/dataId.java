/*
 * Wraps one string result id, null until assigned.
 */
package net.midetec.midetec.data;

public class dataId {

    public String id_result;

}
