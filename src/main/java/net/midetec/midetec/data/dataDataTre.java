/*
 * Three-string row with voce, periodo and lordo, each null until assigned.
 */
package net.midetec.midetec.data;

public class dataDataTre {

    public String voce;
    public String periodo;
    public String lordo;

}
