/*
 * Wraps a record that holds nested quest and state objects. The JsonRecord constructor first
 * stores both as JSON text, then loadParts re-parses each one into a JsonItem. The getters read
 * their fields from those two parts.
 */
package app.model;

import org.json.JSONObject;

public class QuestInfo extends JsonRecord {
    public static JsonParser<QuestInfo> parser() {
        return new JsonParser<QuestInfo>() {
            @Override
            public QuestInfo parse(JSONObject josn) {
                return new QuestInfo(josn);
            }
        };
    }

    /**
     * These are public and are replaced on each loadParts call; the getters read them, not the
     * outer map.
     */
    public JsonItem state;
    public JsonItem quest;

    public int getQuestAmount() {
        return this.quest.getInt("amount");
    }

    public int getQuestCount() {
        return this.quest.getInt("count");
    }

    public String getQuestDescription() {
        return this.quest.getString("description");
    }

    public int getQuestFactor() {
        return this.quest.getInt("factor");
    }

    public String getQuestFun() {
        return this.quest.getString("fun");
    }

    public int getQuestId() {
        return this.quest.getInt("id");
    }

    public int getQuestMax() {
        return this.quest.getInt("max");
    }

    public int getStateAmount() {
        return this.state.getInt("amount");

    }

    public int getStateCount() {
        return this.state.getInt("count");
    }

    public int getStateDays() {
        return this.state.getInt("days");
    }

    public int getStateLastDay() {
        return this.state.getInt("lastday");
    }

    public String getQuestTitle() {
        return this.quest.getString("title");
    }
    /**
     * Both constructors call this after super has filled the map. When quest or state is missing,
     * the outer getString returns an empty string, and that empty string is what JsonItem
     * receives.
     */
    public void loadParts(){
        this.quest = new JsonItem(this.getString("quest"));
        this.state = new JsonItem(this.getString("state"));
    }

    public QuestInfo(String josn) {
        super(josn);
        loadParts();
    }

    public QuestInfo(JSONObject obj) {
        super(obj);
        loadParts();
    }
}
