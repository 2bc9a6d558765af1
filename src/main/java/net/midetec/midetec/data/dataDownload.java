/*
 * Downloadable document record with id, icon, descriptions, type, modification date and PDF link.
 */
package net.midetec.midetec.data;

public class dataDownload {

    public String _id;
    public String fileIcon;
    public String descrRata;
    public String descTipologiaEmissione;
    public String type;
    public String lastModDate;
    public String pdfLink;

}
