/*
 * Reads a user record from JsonRecord's string map and turns stored codes into display values.
 * Dictionary codes become names through an EnumDao, and region codes become full names through an
 * AreaDao. Bit-mask fields become lists or flags through hasFlag, and the birthday yields an age
 * and a zodiac name. The nested cond criteria are re-parsed on every call. Static helpers build
 * image URLs from AppConfig.IMG_URL. The alum field is a comma-joined object list that addAlum and
 * removeAlum edit and getAlum parses.
 */
package app.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.chatstore.AreaDao;
import app.chatstore.EnumDao;
import app.config.AppConfig;

import com.meta.chat.app.MsApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class UserProfile extends JsonRecord {
    public static final String[] ZODIAC_NAMES = {
            "水瓶座", "双鱼座", "牡羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座"};

    /**
     * Each entry is the first day of the sign at the same index within that month; a day earlier
     * than the entry belongs to the previous index.
     */
    public static final int[] ZODIAC_BOUNDARIES = {
            20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};

    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * UI selection state only; it is never read from or written to the JSON map.
     */
    public boolean checked = false;
    /**
     * Both lookups are built for each instance from the application context, and the getters
     * rebuild them if they have been set to null.
     */
    public AreaDao regionLookup = new AreaDao(MsApplication.getInstance().getApplicationContext());
    public EnumDao dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());

    public static JsonParser<UserProfile> parser() {
        return new JsonParser<UserProfile>() {
            public UserProfile parse(JSONObject josn) {
                return new UserProfile(josn);
            }
        };
    }

    public static String buildAvatarUrl(String id) {
        return AppConfig.IMG_URL + "?key=" + id + "&" + "imgsize=0&a=" + AppConfig.appId;
    }

    /**
     * Date.getMonth is 0-based. Example: a January birthday on day 15 is below 20, so month
     * becomes -1 and the last name is returned; day 25 gives index 0. A March birthday on day 10
     * is below 21 and gives index 1. Text that fails to parse also returns the last name.
     */
    public static String zodiacOf(String birthday) {
        try {
            final Date date = DATE_FORMAT.parse(birthday);
            int month = date.getMonth();

            if (date.getDate() < ZODIAC_BOUNDARIES[month]) {
                --month;
            }

            if (month >= 0)
                return ZODIAC_NAMES[month];

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ZODIAC_NAMES[ZODIAC_NAMES.length - 1];
    }

    public static String buildTypeOneUrl(String uid) {
        return AppConfig.IMG_URL + "?type=1&key=" + uid + "&a=" + AppConfig.appId;

    }

    public static String buildTypeOneUrlAlt(String uid) {
        return AppConfig.IMG_URL + "?type=1&key=" + uid + "&a=" + AppConfig.appId;

    }

    /**
     * Audio and video URLs come out the same, because the two helpers build the same string.
     */
    public static String buildVideoUrl(String uid) {
        return buildTypeOneUrl(uid);
    }

    public static String buildAudioUrl(String uid) {
        return buildTypeOneUrlAlt(uid);
    }

    public static String buildUrl(JsonItem uid) {
        return AppConfig.IMG_URL + "?key=" + uid;
    }

    /**
     * Counts calendar years only and ignores month and day, so a birthday late in December already
     * counts as a full year in January. Text that fails to parse gives 20; this includes a null,
     * which the concatenation turns into "null".
     */
    public static int calcAge(String bday) {
        int age = 20;
        try {
            Date date = DATE_FORMAT.parse("" + bday);
            age = new Date().getYear() - date.getYear();
        } catch (ParseException e) {
        }
        return age;
    }

    /**
     * Any username that contains "admin" has the app id appended before it becomes the key. A null
     * username throws NullPointerException.
     */
    public static String buildUserUrl(String uid, String username) {
        if (username.contains("admin")) {
            username += AppConfig.appId;
        }
        return AppConfig.IMG_URL + "?key=" + username + "&imgsize=0" + uidSuffix(uid);
    }

    public static String buildUserUrlNoSize(String uid, String username) {
        if (username.contains("admin")) {
            username += AppConfig.appId;
        }
        return AppConfig.IMG_URL + "?key=" + username + uidSuffix(uid);
    }

    /**
     * Unlike buildUserUrl, an admin name is replaced whole by "admin" plus the app id. The suffix
     * is chosen from "U" + username, so a username starting with "VU-" gets a=0.
     */
    public static String buildUsernameUrl(String username) {
        if (username.contains("admin")) {
            username = "admin" + AppConfig.appId;
        }
        String uid = "U" + username;
        return AppConfig.IMG_URL + "?key=" + "U" + username + "&" + "imgsize=0" + uidSuffix(uid);
    }

    private static String uidSuffix(String uid) {

        return uid.startsWith("UVU-") ? "&a=0" : "&a=" + AppConfig.appId;

    }

    /**
     * True when the field has every bit of flag set. An absent field reads -1 and fails the v >=
     * flag test for any positive flag. Example: hobby 5 (binary 101) matches flags 4 and 1 but not
     * 2. Flag 0 matches any non-negative value.
     */
    private Boolean hasFlag(String name, int flag) {
        int v = getInt(name);
        return v >= flag && (v & flag) == flag;
    }

    public UserProfile(String josn) {
        super(josn);
    }

    public UserProfile(JSONObject obj) {
        super(obj);
    }

    /**
     * Each cond getter builds a new JsonItem from the cond text, so cond is parsed once for every
     * criterion read.
     */
    public String getAge1() {
        return getCond().getString("age1");
    }

    public String getAge2() {
        return getCond().getString("age2");

    }

    public String getHei1() {
        return getCond().getString("hei1");

    }

    public String getHei2() {
        return getCond().getString("hei2");

    }

    public String getIncom() {
        return getCond().getString("incom");

    }

    public String getMar() {
        return getCond().getString("mar");
    }

    public String getProfile() {
        return getCond().getString("profile");
    }

    public int getRegion() {
        return getCond().getInt("region");
    }

    public String getTrade() {
        return getCond().getString("trade");
    }
    public int getNative(){
        return getCond().getInt("native");
    }
    public String getZodiac() {
        try {
            Date date = DATE_FORMAT.parse(getString("birthday"));
            int month = date.getMonth();

            if (date.getDate() < ZODIAC_BOUNDARIES[month]) {
                --month;
            }

            if (month >= 0)
                return ZODIAC_NAMES[month];

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ZODIAC_NAMES[ZODIAC_NAMES.length - 1];
    }

    /**
     * Falls back to a fixed placeholder text when mob is missing or empty.
     */
    public String getMobile() {
        if (!TextUtils.isEmpty(getString("mob"))) {
            return getString("mob");
        }
        return "未填写";
    }

    public JsonItem getCounterInfo() {
        return new JsonItem(this.getString("counter"));
    }

    /**
     * An absent edu reads -1, which is passed to the lookup unchanged; the other dictionary
     * getters behave the same way.
     */
    public String getEdu() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("edu"), EnumDao.kindEdu);
    }

    /**
     * gifts is kept as JSON text and parsed through parseArray on each call. An empty value
     * becomes "[]" and gives an empty list.
     */
    public List<Product> getGifts() {
        return JsonRecord.parseArray(getString("gifts"), Product.creator());
    }

    public int getGroupId() {
        return getInt("groupid");
    }

    public int getHeight() {
        return getInt("height");
    }

    public Boolean getChecked() {
        return checked;
    }

    /**
     * Scans every kindEight dictionary entry and keeps those whose id bits are all set in hobby.
     * Example: hobby 6 keeps ids 2, 4 and 6 if they exist.
     */
    public List<TypedNode> getHobbies() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        List<TypedNode> list = dictLookup.queryByType(EnumDao.kindEight);
        List<TypedNode> ret = new LinkedList<>();

        for (TypedNode node : list) {
            if (hasFlag("hobby", node.getId())) {
                ret.add(node);
            }
        }

        return ret;
    }

    public String getHouse() {
        // Only exactly 1 gives the marker. A 0, any other code, or an absent field (-1) gives an
        // empty string.
        int val = getInt("hous");
        final String house = "有";
        if (val == 1) {
            return house;
        } else {
            return "";
        }
    }

    public String getHousing() {
        return getHouse();
    }

    /**
     * Stored as a string through put; toString keeps returning the original JSON.
     */
    public void putInt(String key, int value) {
        put(key, value);
    }

    public String getIncome() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("incom"), EnumDao.kindIncome);
    }

    public Boolean isVip() {
        return getBoolean("isvip");
    }

    public String getLive() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("live"), EnumDao.kindLive);
    }

    /**
     * Re-formats logindate as yyyy-MM-dd. A missing or empty value, or one that fails to parse,
     * yields today's date instead.
     */
    public String getLoginDate() {
        Date date = new Date();
        try {
            if (!TextUtils.isEmpty(getString("logindate"))) {
                date = DATE_FORMAT.parse(getString("logindate"));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DATE_FORMAT.format(date);
    }

    public String getMarriage() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("mar"), EnumDao.kindMarriage);
    }

    public String getName() {
        return getString("name");
    }
    /**
     * Only 0 returns an empty string directly. An absent native field reads -1 and still goes to
     * the AreaDao lookup; getRegionName follows the same rule.
     */
    public String getNativeName() {
        if (this.getInt("native") == 0) {
            return "";
        }

        if (regionLookup == null) {
            regionLookup = new AreaDao(MsApplication.getInstance().getApplicationContext());
        }
        return regionLookup.getFullName(getInt("native"));
    }
    public String getPart() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("part"), EnumDao.kindPart);
    }

    public String getProfileRaw() {
        return getString("profile");
    }
    public int getProstate(){
        return getInt("prostate");
    }

    public String getRegionName() {
        if (this.getInt("region") == 0) {
            return "";
        }

        if (regionLookup == null) {
            regionLookup = new AreaDao(MsApplication.getInstance().getApplicationContext());
        }
        return regionLookup.getFullName(getInt("region"));
    }

    /**
     * getString lower-cases the name, so this reads the relate key.
     */
    public JsonItem getRelate() {
        return new JsonItem(getString("Relate"));
    }

    /**
     * Unlike the static builders, this URL has no a= parameter.
     */
    public String getUsernameUrl() {
        return AppConfig.IMG_URL + "?key=W" + getUsername();
    }

    public int getSex() {
        return getInt("sex");
    }

    public int getGender() {
        return getSex();
    }

    /**
     * Appends one {'item':'...'}, entry so the text stays in the form parseArray accepts. Example:
     * starting empty, adding p1 and then p2 gives {'item':'p1'},{'item':'p2'},.
     */
    public void addAlum(String item) {
        String alum = getString("alum");
        alum = alum + "{'item':'" + item + "'},";

        put("alum", alum);
    }

    public JsonItem getTags() {
        return new JsonItem(getString("tags"));
    }

    public String getTradeName() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("trade"), EnumDao.kindTrade);
    }

    public List<TypedNode> getTraits() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        List<TypedNode> list = dictLookup.queryByType(EnumDao.kindSeven);
        List<TypedNode> ret = new LinkedList<>();

        for (TypedNode node : list) {
            if (hasFlag("trait", node.getId())) {
                ret.add(node);
            }
        }

        return ret;
    }

    public int getUserId() {
        return getInt("userid");
    }

    public String getUsername() {
        return getString("username");
    }

    public List<JsonItem> getAlum() {
        return JsonRecord.parseItems(getString("alum"));
    }
    public String getUrl() {
        return buildUsernameUrl(getUsername());
    }

    public List<JsonItem> getAlumItems() {
        return JsonRecord.parseItems(getString("alum"));
    }

    /**
     * prostate is a bit mask in which bits 1, 2 and 8 are tested separately; isCertified is bit 1.
     */
    public Boolean isProstate2() {
        return hasFlag("prostate", 2);
    }
    public int getBalance(){
        return  getInt("balance");
    }
    public Boolean isProstate8() { return hasFlag("prostate", 8); }
    public Boolean isProstate1() { return hasFlag("prostate", 1); }
    public Boolean isCertified() { return isProstate1(); }
    public String getBlood() {
        if (dictLookup == null) {
            dictLookup = new EnumDao(MsApplication.getInstance().getApplicationContext());
        }

        return dictLookup.getNameByIdAndType(getInt("blood"), EnumDao.kindBlood);
    }

    public Boolean hasCard() {
        return getBoolean("hascard");
    }

    public String getCar() {
        int val = getInt("car");
        final String car = "有";
        if (val == 1) {
            return car;
        } else {
            return "";
        }
    }

    public JsonItem getCond() {
        return new JsonItem(getString("cond"));
    }





    /**
     * Splits on commas and re-joins the pieces that do not contain the item in single quotes, so
     * every matching entry is dropped. Example: {'item':'p1'},{'item':'p2'}, minus p1 gives
     * {'item':'p2'},. An empty alum becomes a single comma, which parseArray trims to an empty
     * list.
     */
    public void removeAlum(String item) {
        String alum = getString("alum");
        String lst = "";

        String[] array = alum.split(",");
        for (String s : array) {
            int pos = s.indexOf("'" + item + "'");
            if (pos < 0) {
                lst += s + ",";
            }
        }

        put("alum", lst);
    }
    public void setChecked(Boolean checked) {
        this.checked = checked;
    }


    /**
     * Returns the raw code from cond, not the dictionary name that getEdu returns.
     */
    public String getCondEdu() {
        return getCond().getString("edu");
    }

    public int getAge() {
        return calcAge(getString("birthday"));
    }

}
