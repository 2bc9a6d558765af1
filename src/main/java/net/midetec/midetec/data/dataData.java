/*
 * Generic name and value pair, both strings.
 */
package net.midetec.midetec.data;

public class dataData {

    public String name;
    public String value;

}
