/*
 * Record of one entry with production date, net amount, emission type, paying administration,
 * messages and reference month, every field a string.
 */
package net.midetec.midetec.data;

public class dataCedolini {

    public String index;
    public String idMessaggiList;
    public String id;
    public String dataProduzione;
    public String importoNetto;
    public String tipologiaEmissione;
    public String amministrazioneTitolarePagamento;
    public String messaggi;
    public String mensilitaRiferimento;

}
