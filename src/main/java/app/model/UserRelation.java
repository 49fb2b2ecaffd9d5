/*
 * Holds one user's relation counters and settings toward another account in mutable fields. Most
 * fields are public and are also exposed through getter and setter pairs. The constructor sets
 * only username and account; the counters start at 0 and shield starts at a fixed default text.
 */
package app.model;

public class UserRelation {
    public int attention = 0;

    /**
     * Unlike the other fields this one is private, and it stays null until setThemeUrl is called.
     */
    private String themeUrl;

    public int obtainPhoto = 0;
    public int praise = 0;
    public String shield = "屏蔽";

    public String username;
    public String account;
    public int sendMsgCount = 0;

    public String getAccount() {
        return account;
    }

    public int getAttention() {
        return attention;
    }

    public int getObtainPhoto() {
        return obtainPhoto;
    }

    public int getPraise() {
        return praise;
    }

    public int getSendMsgCount() {
        return sendMsgCount;
    }

    public String getShield() {
        return shield;
    }

    public String getThemeUrl() {
        return themeUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAttention(int attention) {
        this.attention = attention;
    }

    public void setObtainPhoto(int obtain) {
        this.obtainPhoto = obtain;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public void setSendMsgCount(int sendmsg_count) {
        this.sendMsgCount = sendmsg_count;
    }

    public void setShield(String shield) {
        this.shield = shield;
    }

    public void setThemeUrl(String themeUrl) {
        this.themeUrl = themeUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public UserRelation(String username, String account) {
        this.username = username;
        this.account = account;
    }

    /**
     * Leaves out themeUrl and sendMsgCount, and prints obtainPhoto under the label obtain_photo.
     */
    @Override
    public String toString() {
        return "Relate [username=" + username + ", account=" + account
                + ", shield=" + shield + ", praise=" + praise + ", attention="
                + attention + ", obtain_photo=" + obtainPhoto + "]";
    }

}
