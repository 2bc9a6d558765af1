/*
 * Holds one boolean request outcome, false until set.
 */
package net.midetec.midetec.data;

public class dataResult {

    public boolean request_result;

}
