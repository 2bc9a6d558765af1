/*
 * String record of a contract: code, type, start and end dates, state and detail.
 */
package net.midetec.midetec.data;

public class dataContratti {

    public String codiceContratto;
    public String tipoContratto;
    public String contrattoDecorrenza;
    public String contrattoScadenza;
    public String contrattoStato;
    public String contrattoDettaglio;

}
