/*
 * Serializable holder for one integer notifications-enabled flag, defaulting to 0.
 */
package net.midetec.midetec.data;

import java.io.Serializable;

public class dataNotifyUpdate implements Serializable {

    public int u_notifiche_enabled;

}
