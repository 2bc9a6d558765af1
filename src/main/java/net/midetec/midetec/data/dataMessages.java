/*
 * Message record with sender, receiver, text, date and type ids. Unlike similar records, type has
 * no constructor here.
 */
package net.midetec.midetec.data;

public class dataMessages {

    public String m_id;
    public String m_sender_id;
    public String m_receiver_id;
    public String m_message;
    public String m_message_date;
    public String m_message_type_id;

    public String type;

}
