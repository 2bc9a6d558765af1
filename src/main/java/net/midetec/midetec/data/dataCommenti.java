/*
 * Comment record holding the item id, text, type, author details and creation time as strings.
 */
package net.midetec.midetec.data;

public class dataCommenti {

    public String id;
    public String itemId;
    public String comment;
    public String comment_type_id;
    public String fromUserId;
    public String fromUserName;
    public String fromUserCognome;
    public String fromUserPicture;
    public String createAt;

    /**
     * Only type is set at construction; the other fields stay null until assigned.
     */
    public String type;
    public dataCommenti(String type) {
        this.type = type;
    }

}
