/*
 * Holds a banner's image reference and target URL as strings.
 */
package net.midetec.midetec.data;

public class dataBanner {

    public String b_image;
    public String b_url;

}
