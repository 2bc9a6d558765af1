/*
 * String record of one installment: enrollment, rate, amount, emission, processing state and
 * sequence.
 */
package net.midetec.midetec.data;

public class dataRate {

    public String iscrizione;
    public String rata;
    public String importo;
    public String rataemissione;
    public String statoLavorazione;
    public String prgEmissione;

}
