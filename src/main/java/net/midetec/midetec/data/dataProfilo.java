/*
 * Serializable user profile that mixes integer counters and flags with string names, status,
 * points and access dates. Integer fields read 0 unless they are set.
 */
package net.midetec.midetec.data;

import java.io.Serializable;

public class dataProfilo implements Serializable {

    public int p_id;
    public String p_nome;
    public String p_cognome;
    public String p_username;
    public String p_ente;
    public String p_picture;
    public int p_adpayed;
    public int p_isAdmin;
    public int p_comments;
    public int p_topics;
    public int p_isBanned;
    public int f_type;
    public String f_status;
    public String p_points;
    public String p_laccesso;
    public String p_faccesso;
    /**
     * Unlike the other flags, u_showFriends starts at 1, so friends count as shown unless it is
     * cleared.
     */
    public int u_showFriends = 1;

}
