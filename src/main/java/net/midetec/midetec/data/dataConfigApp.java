/*
 * Configuration record of integer switches and ad settings plus message strings and version info.
 * Unset ints read 0 and unset strings null.
 */
package net.midetec.midetec.data;

public class dataConfigApp {

    public int c_isConsentActive;
    public int c_activeNotizie;
    public int c_activeStipendiale;
    public int c_activeTopic;
    public int c_activeChat;
    public int c_adNative;
    public int c_adBanner;
    public int c_adInterstitial;
    public int c_adAfter;
    /**
     * Shares its name with the c_adVolume preference the application class reads, where 0 mutes
     * ads and values other than 1 are divided by 10.
     */
    public int c_adVolume;
    public int c_storePassword;
    public int c_storeSpid;
    public int c_storeToken;
    public int c_storeVideoError;
    public int c_storeAddress;
    public String c_stipendialeMessage;
    public String c_evidenzaTitle;
    public String c_evidenzaLink;
    public String c_message;
    public int c_versioncode;
    public String c_version;
    public int c_storeDownload;
    public int c_storeAccess;

}
