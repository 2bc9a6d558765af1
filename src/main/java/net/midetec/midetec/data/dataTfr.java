/*
 * String record linked to a contract code that describes one tfr entry: cause, dates, state,
 * model, detail and case status.
 */
package net.midetec.midetec.data;

public class dataTfr {

    public String codiceContratto;
    public String idTfr;
    public String tfrCausa;
    public String tfrDecorrenza;
    public String tfrScadenza;
    public String tfrStato;
    public String tfrModello;
    public String tfrDettaglio;
    public String tfrPratica;
    public String tfrStatoPratica;

}
