/*
 * String-only file record: name, paying administration and its code, sequence number, reference
 * year, index name and id.
 */
package net.midetec.midetec.data;

public class dataCertificazioni {

    public String nomeFile;
    public String ammTitolarePagamento;
    public String codAmmTitolarePagamento;
    public String progressivo;
    public String annoRif;
    public String indexName;
    public String id;

}
