package app.model;

import java.util.List;

import org.json.JSONObject;

import app.config.AppConfig;

public class Article extends JsonRecord {

    /**
     * Field templates use {name} placeholders and single-quoted keys; TEMPLATE_FULL also has
     * repeating <attarray> and <parts> blocks for attachments and parts.
     */
    public static final String TEMPLATE_SHORT = "{'subject':'{subject}','subtitle':'{subtitle}','id':'{id}','totalreply':'{totalreply}','titleimage':'{titleimage}','description':'{description}'}";
    public static final String TEMPLATE_FULL = "{'subject':'{subject}','subtitle':'{subtitle}','shorttitle':'{shorttitle}','id':'{id}','dateline':'{dateline}','source':'{source}','atts':'<attarray>{\"tit\":\"{description}\",\"path\":\"{FilePath}\"},</attarray>','totalreply':'{totalreply}','parts':'<parts>{\"type\":\"{type}\",\"data\":\"{data}\"},</parts>'}";

    public static JsonParser<Article> creator() {
        return new JsonParser<Article>() {
            @Override
            public Article parse(JSONObject josn) {
                return new Article(josn);
            }
        };
    }

    public Article(String josn) {
        super(josn);
    }

    public String getDateline() {
        return getString("dateline");
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * The atts string is parsed again on every call, so a caller that reads the list several times
     * should keep the result.
     */
    public List<JsonItem> getAttachments() {
        return parseItems(getString("atts"));
    }

    public int getId() {
        return getInt("id");
    }

    public String getTitleImageUrl() {

        String image = getString("titleimage");

        if (image.length() > 0) {

            if (image.startsWith("http://")) {
                return getString("titleimage");
            } else {
                return AppConfig.UPLOAD_URL + getString("titleimage");
            }
        } else {
            return "";
        }
    }

    public List<JsonItem> getParts() {
        return parseItems(getString("parts"));
    }

    public String getShortTitle() {
        return getString("shorttitle");
    }

    public String getSource() {
        return getString("source");
    }

    public String getSubject() {
        return getString("subject");
    }

    public String getSubtitle() {
        return getString("subtitle");
    }

    public int getTotalReply() {
        return getInt("totalreply");
    }

    public Article(JSONObject obj) {
        super(obj);
    }
}
