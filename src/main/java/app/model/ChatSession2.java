/*
 * Holds one conversation entry for a session list: the partner's username and name, the last
 * message and its time, an unread count and a gold value. Age, area, height and hasQa are filled
 * only through their setters. The three-argument constructor copies time, username, message and
 * name from a ChatMessage and takes the unread count and gold from its caller.
 */
package app.model;

public class ChatSession2 implements Comparable<ChatSession2> {
    private String age;
    private String area;
    private int gold = 0;
    private String height;
    private int hasQa;
    private String lastMsg;
    private String name;
    private long time;
    private int unread = 0;
    private String username;

    /**
     * A zero argument resets the counter to 0; any other value, negative included, is added to it.
     * Example: with unread at 3, addUnread(2) gives 5, then addUnread(-1) gives 4, then
     * addUnread(0) gives 0.
     */
    public void addUnread(int x) {
        if (x == 0) {
            this.unread = 0;
        } else {
            this.unread += x;
        }
    }

    public String getAge() {
        return this.age;
    }

    public String getArea() {
        return this.area;
    }

    public int getGold() {
        return this.gold;
    }

    public int getHasQa() {
        return this.hasQa;
    }

    public String getHeight() {
        return this.height;
    }

    public String getLastMsg() {
        return this.lastMsg;
    }

    public String getMessage() {
        return getLastMsg();
    }

    public String getName() {
        return this.name;
    }

    public long getTime() {
        return this.time;
    }

    public int getUnread() {
        return this.unread;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Ask-bottle sessions are keyed by username, which holds "B" + bottle id.
     */
    public String getId() {
        return getUsername();
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public void setHasQa(int hasqa) {
        this.hasQa = hasqa;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ChatSession2() {
    }

    /**
     * age, area, height and hasQa keep their defaults (null or 0). A null chat throws
     * NullPointerException at the first getter call.
     */
    public ChatSession2(ChatMessage chat, int gold, int unread) {
        setTime(chat.getTime());
        setUsername(chat.getUsername());
        setLastMsg(chat.getMessage());
        setUnread(unread);
        setName(chat.getName());
        setGold(gold);
    }

    @Override
    public int compareTo(ChatSession2 another) {
        return 0;
    }
}
