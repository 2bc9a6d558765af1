/*
 * Chat list row combining a user's identity fields with the latest message, its date and type, and
 * a status, all strings.
 */
package net.midetec.midetec.data;

public class dataChats {

    public String u_id;
    public String u_nome;
    public String u_cognome;
    public String u_ente;
    public String u_picture;
    public String u_isAdmin;
    public String m_message;
    public String m_message_date;
    public String message_type_id;
    public String f_status;

    /**
     * Only type is set by the constructor; every other field starts null.
     */
    public String type;
    public dataChats(String type) {
        this.type = type;
    }

}
