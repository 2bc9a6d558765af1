/*
 * String record of one payment: emission, enrollment, installment and competence, cheque state,
 * emission sequence and amount.
 */
package net.midetec.midetec.data;

public class dataPagamenti {

    public String emissione;
    public String iscrizione;
    public String getCono;
    public String rata;
    public String ratacompetenza;
    public String statoassegno;
    public String rataemissione;
    public String prgEmissione;
    public String importo;

}
