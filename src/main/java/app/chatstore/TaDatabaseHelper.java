/*
 * Builds and seeds a local SQLite database for chat, contact and profile data, using the Android
 * SQLiteOpenHelper lifecycle. The first time the helper's database is opened and no file exists,
 * onCreate creates twelve tables and then calls insertSeedData to fill the two lookup tables,
 * m_enum and m_area, with fixed rows. When a stored file is older than DATABASE_VERSION, onUpgrade
 * drops all twelve tables and runs onCreate again, so any version step discards every stored row
 * and reseeds the lookups. deleteDatabase removes the whole file, after which a fresh open goes
 * through onCreate from scratch. The only state is the file named by DATABASE_NAME.
 */
package app.chatstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Constructing this class is cheap. SQLiteOpenHelper opens the file lazily on the first
 * getReadableDatabase or getWritableDatabase, so table creation and seeding happen then, on
 * whatever thread makes that first call.
 */
public class TaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The schema version handed to SQLiteOpenHelper. Raising it makes the next open of an existing
     * file call onUpgrade, which here wipes and rebuilds everything. For example, a file stored at
     * 14 opened with 15 goes through onUpgrade(db, 14, 15), then every drop, then onCreate.
     * Lowering it below a stored version reaches the inherited onDowngrade, which throws, because
     * this class does not override it.
     */
    public static final int DATABASE_VERSION = 14;
	/**
	 * The constructor and deleteDatabase both use this name, so both address the same file. If the
	 * value changes, the helper starts a new empty file under the new name and the file under the
	 * old name stays on disk.
	 */
	public static final String DATABASE_NAME = "ta.db";

	/**
	 * A null cursor factory makes queries return the platform's default cursor type. The
	 * superclass uses the Context to locate the app's database directory.
	 */
	public TaDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Delegates to Context.deleteDatabase, which removes the named file together with its journal
	 * files. It returns true only if something was deleted. Calling it twice in a row gives true
	 * and then false, because the second call finds no file. This context is independent of the
	 * one passed to the constructor. Once the file is gone, a fresh open of the database finds no
	 * file and runs onCreate, which recreates and reseeds every table.
	 */
	public boolean deleteDatabase(Context context) {
		return context.deleteDatabase(DATABASE_NAME);
	}

	//创建数据库
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// m_relate has no primary key or unique index, so the same username and account pair can
    	// appear in many rows; nothing here keeps it to one row per pair. SQLite does not enforce
    	// the varchar lengths used throughout this schema. Those types only give the columns TEXT
    	// affinity, so a 30-character username still stores in a varchar(20) column.
    	db.execSQL("create table m_relate(username varchar(20) NOT NULL,account varchar(20) NOT NULL,shield varchar(10),praise integer,attention integer,obtain_photo integer,sendmsg_count integer,themeurl varchar(1000))");
    	// In m_ta, lastmsg is NOT NULL, so an insert that omits it or passes null fails with a
    	// constraint error, while an empty string is accepted. The declared type "long" matches
    	// none of the keywords in SQLite's affinity rules, so time gets NUMERIC affinity and
    	// integer timestamps stay integers that sort numerically. age, height and area are text
    	// columns, so comparisons on them are lexical, for example '9' sorts after '10'.
    	db.execSQL("create table m_ta (username varchar(20) NOT NULL,account varchar(20) NOT NULL,name varchar(20),lastmsg varchar(1000) NOT NULL,unread integer,time long,age varchar(20),height varchar(20),area varchar(20),hasqa integer)");
    	// m_ask repeats every m_ta column in the same order and adds gold at the end. A row copied
    	// from m_ta column by column therefore leaves gold null unless it is supplied separately.
    	// Like m_ta, this table has no key, so duplicates are allowed.
    	db.execSQL("create table m_ask (username varchar(20) NOT NULL,account varchar(20) NOT NULL,name varchar(20),lastmsg varchar(1000) NOT NULL,unread integer,time long,age varchar(20),height varchar(20),area varchar(20),hasqa integer,gold integer)");

    	// AUTOINCREMENT on id means SQLite never reuses an id, even after rows are deleted; it
    	// keeps the highest id issued in its sqlite_sequence table. dateline is a text column, so
    	// its ordering is lexical and matches time order only if every stored string has the same
    	// fixed-width layout.
    	db.execSQL("create table m_meet (id integer PRIMARY KEY AUTOINCREMENT,account varchar(20) NOT NULL,meetid integer,flag integer,state integer,dateline varchar(30),json varchar(1000))");
    	// m_visit has no message column, so only username and account are required. Every other
    	// column may be null.
    	db.execSQL("create table m_visit (username varchar(20) NOT NULL,account varchar(20) NOT NULL,name varchar(20),unread integer,time long,state integer)");
    	//创建缓存数据表
    	db.execSQL("create table m_cache (key  varchar(1000),account varchar(20) NOT NULL, josn text, time long)");
    	//创建聊天信息表
    	db.execSQL("create table m_chat (id integer PRIMARY KEY AUTOINCREMENT,account varchar(20) NOT NULL,username varchar(20) NOT NULL,msg varchar(1000) NOT NULL,tip varchar(1000),option varchar(1000) NOT NULL,time long,flag integer,type integer,tag integer,mediastatus integer)");

    	// m_chatroom requires four text columns: username, msg, option and parts; an insert
    	// missing any of them fails. chatroomid is a plain integer with no foreign key, so nothing
    	// ties a row to an existing room or stops orphaned ids.
    	db.execSQL("create table m_chatroom (id integer PRIMARY KEY AUTOINCREMENT,account varchar(20) NOT NULL,chatroomid integer,username varchar(20) NOT NULL,name varchar(20),msg varchar(1000) NOT NULL,tip varchar(1000),option varchar(1000) NOT NULL,parts varchar(1000) NOT NULL,time long,flag integer,type integer,tag integer,top integer,sex integer)");
    	// Unlike the other message tables, m_chatroom_msgs has no account column, so its rows
    	// cannot be filtered by account within this file.
    	db.execSQL("create table m_chatroom_msgs (id integer PRIMARY KEY AUTOINCREMENT,msg varchar(500) NOT NULL)");

    	//相关枚举表
    	db.execSQL("create table m_enum (id integer NOT NULL, name nvarchar(60) NULL,type integer NULL)");
    	// m_area and the m_enum table created just before it share one shape: an id that is NOT
    	// NULL but is not a key. In m_area the tree exists only through parent values that equal
    	// another row's id, with -1 marking a top-level row, and no constraint checks that the
    	// parent exists. m_enum repeats ids across types, so a lookup there needs id and type
    	// together.
    	db.execSQL("create table m_area (id integer NOT NULL, name nvarchar(60) NULL,parent integer NULL)");

    	// m_bottle has the same columns as m_chat plus name, and lacks option and mediastatus. So
    	// msg is the only required text beyond account and username, and id is AUTOINCREMENT as in
    	// the other message tables.
    	db.execSQL("create table m_bottle (id integer PRIMARY KEY AUTOINCREMENT,account varchar(20) NOT NULL,username varchar(20) NOT NULL,name varchar(20),msg varchar(1000) NOT NULL,tip varchar(1000),time long,flag integer,type integer,tag integer)");
    	// Seeding must come after the create statements, because its inserts need m_enum and
    	// m_area to exist. SQLiteOpenHelper runs onCreate inside a transaction. If any create or
    	// insert throws, everything rolls back, no version is recorded, and the next open tries
    	// onCreate again on an empty file. On the onUpgrade path the lookup tables have just been
    	// dropped, so each create inserts the seed rows exactly once.
    	insertSeedData(db);
    }

    /**
     * Issues one literal execSQL per row, all inside the caller's transaction, so the rows commit
     * together with the tables or not at all. No values are bound as parameters, so any added name
     * containing a single quote must write it doubled as '' or its statement fails and rolls back
     * the whole create.
     */
    private void insertSeedData(SQLiteDatabase db) {

    	// Type 0 has two rows. Types 0 to 6 and 9 draw from one shared range of ids that never
    	// overlap one another: 384-385, 477-480, 386-390, 391-395, 396-410, 411-413, 466-472 and
    	// 473-475. Only types 7 and 8 reuse small ids.
    	db.execSQL("insert into m_enum (id,name,type) values (384,'男',0)");
	    db.execSQL("insert into m_enum (id,name,type) values (385,'女',0)");
	    // Type 1 holds ids 477 to 480, the highest in the table, even though it is inserted
	    // second. Insertion order does not follow id order here, so a query that needs rows in id
	    // order must ask for it with ORDER BY.
	    db.execSQL("insert into m_enum (id,name,type) values (477,'A',1)");
	    db.execSQL("insert into m_enum (id,name,type) values (478,'B',1)");
	    db.execSQL("insert into m_enum (id,name,type) values (479,'AB',1)");
	    db.execSQL("insert into m_enum (id,name,type) values (480,'O',1)");

	    // The first type 2 row inserted has 390, the largest id in the group, and 386 to 389
	    // follow. For this group, sorting by id and reading in insertion order give different
	    // sequences.
	    db.execSQL("insert into m_enum (id,name,type) values (390,'初中及以下',2)");
	    db.execSQL("insert into m_enum (id,name,type) values (386,'高中及中专',2)");
	    db.execSQL("insert into m_enum (id,name,type) values (387,'大专',2)");
	    db.execSQL("insert into m_enum (id,name,type) values (388,'本科',2)");
	    db.execSQL("insert into m_enum (id,name,type) values (389,'硕士及以上',2)");

	    // Type 3 ids 391 to 395 rise in the order the rows are listed. The names are display text
	    // holding numeric ranges in a text column, so ordering or range checks on this group have
	    // to use the id, not the name.
	    db.execSQL("insert into m_enum (id,name,type) values (391,'低于1500',3)");
	    db.execSQL("insert into m_enum (id,name,type) values (392,'1500-2000',3)");
	    db.execSQL("insert into m_enum (id,name,type) values (393,'2000-5000',3)");
	    db.execSQL("insert into m_enum (id,name,type) values (394,'5000-8000',3)");
	    db.execSQL("insert into m_enum (id,name,type) values (395,'8000以上',3)");

		//外貌取向枚举
	    db.execSQL("insert into m_enum (id,name,type) values (396, '笑容',4)");
	    // Type 4 has fifteen rows, with ids running one by one from 396 in the row above to 410 at
	    // the end of the block.
	    db.execSQL("insert into m_enum (id,name,type) values (397, '眉毛',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (398, '眼睛',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (399, '头发',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (400, '鼻梁',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (401, '嘴唇',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (402, '牙齿',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (403, '颈部',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (404, '耳朵',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (405, '手',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (406, '胳膊',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (407, '胸部',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (408, '脚',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (409, '腿',4)");
	    db.execSQL("insert into m_enum (id,name,type) values (410, '臀部',4)");
		//婚姻状况
	    db.execSQL("insert into m_enum (id,name,type) values (413, '未婚',5)");
	    // In type 5, 413 is inserted before 411 and 412, the same out-of-order pattern as type 2.
	    // So id order and insertion order differ for this group as well.
	    db.execSQL("insert into m_enum (id,name,type) values (411, '离异',5)");
	    db.execSQL("insert into m_enum (id,name,type) values (412, '丧偶',5)");
	    //职业状况
	    db.execSQL("insert into m_enum (id,name,type) values (466, '在校学生',6)");
	    // Type 6 has seven rows with consecutive ids from 466 to 472. No seeded row uses ids 414
	    // to 465.
	    db.execSQL("insert into m_enum (id,name,type) values (467, '军人',6)");
	    db.execSQL("insert into m_enum (id,name,type) values (468, '私营业主',6)");
	    db.execSQL("insert into m_enum (id,name,type) values (469, '企业职工',6)");
	    db.execSQL("insert into m_enum (id,name,type) values (470, '农业劳动者',6)");
	    db.execSQL("insert into m_enum (id,name,type) values (471, '政府机关/事业单位工作者',6)");
	    db.execSQL("insert into m_enum (id,name,type) values (472, '其他',6)");
		//性格特点
	    db.execSQL("insert into m_enum (id,name,type) values (1, '感性',7)");
	    // Type 7 ids from 1 through 131072 are successive powers of two, each a single distinct
	    // bit. Types 0 to 6 and 9 use plain sequential numbers instead.
	    db.execSQL("insert into m_enum (id,name,type) values (2, '幽默',7)");
	    // Because each type 7 id is a single bit, any sum of distinct type 7 ids is unique and can
	    // be taken apart again. For example, 2 + 8 + 64 = 74; then 74 & 8 = 8 shows 8 is included,
	    // and 74 & 4 = 0 shows 4 is not. The largest is 131072 = 2^17, so all eighteen together
	    // sum to 262143 = 2^18 - 1, well within an int.
	    db.execSQL("insert into m_enum (id,name,type) values (4, '正直',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (8, '好强',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (16, '憨厚',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (32, '自我',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (64, '稳重',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (128, '孝顺',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (256, '勇敢',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (512, '体贴',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (1024, '冷静',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (2048, '义气',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (4096, '温柔',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (8192, '好动',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (16384, '随和',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (32768, '宅',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (65536, '闷骚',7)");
	    db.execSQL("insert into m_enum (id,name,type) values (131072, '有责任心',7)");
	    //兴趣
	    db.execSQL("insert into m_enum (id,name,type) values (1, '研究汽车',8)");
	    // Type 8 follows the same single-bit pattern with twenty rows, from 1 up to 524288 = 2^19,
	    // so all of them summed give 1048575 = 2^20 - 1. Types 7 and 8 share ids 1 through 131072,
	    // so a bare id such as 16 matches one row in each type, and only the type value tells them
	    // apart.
	    db.execSQL("insert into m_enum (id,name,type) values (2, '跳舞',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (4, '其他',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (8, '看电影',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (16, '摄影',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (32, '做手工艺',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (64, '绘画',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (128, '看展览',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (256, '读书',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (512, '玩电子游戏',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (1024, '上网',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (2048, '听音乐',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (4096, '做园艺',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (8192, '旅游',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (16384, '购物',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (32768, '做运动',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (65536, '研究计算机',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (131072, '养小动物',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (262144, '写作',8)");
	    db.execSQL("insert into m_enum (id,name,type) values (524288, '烹饪',8)");

	    // Type 9 holds ids 473 to 475, just below type 1's 477. Id 476 is not seeded in any type.
	    db.execSQL("insert into m_enum (id,name,type) values (473, '能',9)");
	    db.execSQL("insert into m_enum (id,name,type) values (474, '不能',9)");
	    db.execSQL("insert into m_enum (id,name,type) values (475, '看情况',9)");

	    //*******************地域枚举************************
	    //**************一级级地域枚举**************
	    db.execSQL("insert into m_area (id,name,parent) values (39, '北京',-1)");
        // Every top-level row has parent -1, but the ids are not one range. These first four, 39,
        // 111, 40 and 272, lie outside the 7 to 37 run that follows them, and 111 and 272 fall
        // inside the span used by second-level ids. An id alone therefore does not reveal its
        // level; only parent = -1 does.
        db.execSQL("insert into m_area (id,name,parent) values (111, '上海',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (40, '天津',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (272, '重庆',-1)");
        // The run of top-level ids from 7 to 37 skips 13 and 26. One more top-level row, id 383
        // with parent -1, is inserted at the very end of the method after all second-level rows.
        // Top-level rows are therefore not contiguous in insertion order either, and selecting
        // them needs the parent = -1 condition.
        db.execSQL("insert into m_area (id,name,parent) values (7, '河北',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (8, '山西',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (9, '内蒙古',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (10, '辽宁',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (11, '吉林',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (12, '黑龙江',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (14, '江苏',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (15, '浙江',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (16, '安徽',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (17, '福建',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (18, '江西',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (19, '山东',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (20, '河南',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (21, '湖北',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (22, '湖南',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (23, '广东',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (24, '广西壮族',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (25, '海南',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (27, '四川',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (28, '贵州',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (29, '云南',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (30, '西藏',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (31, '陕西',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (32, '甘肃',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (33, '青海',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (34, '宁夏回族',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (35, '新疆维吾尔',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (36, '香港特别行政区',-1)");
        db.execSQL("insert into m_area (id,name,parent) values (37, '澳门特别行政区',-1)");

        //*************二级地域枚举**************
        //*************北京二级枚举************
        //第2级的北京共 0个下属地域
        //*************上海二级枚举************
        //第2级的上海共 0个下属地域
        //*************天津二级枚举************
        //第2级的天津共 0个下属地域
        //*************重庆二级枚举************
        //第2级的重庆共 0个下属地域
        //*************河北二级枚举************

	    db.execSQL("insert into m_area (id,name,parent) values (41, '石家庄',7)");
	    // Each second-level row's parent equals the id of a top-level row inserted earlier; this
	    // block hangs off id 7. A two-step choice is therefore a query for parent = -1, then a
	    // query for parent = the chosen id. Across all blocks, child ids run consecutively from 41
	    // to 382, skipping only 111 and 272, which are top-level ids.
	    db.execSQL("insert into m_area (id,name,parent) values (42, '唐山',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (43, '秦皇岛',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (44, '邯郸',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (45, '邢台',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (46, '保定',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (47, '张家口',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (48, '承德',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (49, '沧州',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (50, '廊坊',7)");
	    db.execSQL("insert into m_area (id,name,parent) values (51, '衡水',7)");


	    //*************山西二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (52, '太原',8)");
	    // This block hangs off top-level id 8 and continues the child ids straight on from 51,
	    // where the previous block ended.
	    db.execSQL("insert into m_area (id,name,parent) values (53, '大同',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (54, '阳泉',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (55, '长治',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (56, '晋城',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (57, '朔州',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (58, '晋中',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (59, '运城',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (60, '忻州',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (61, '临汾',8)");
	    db.execSQL("insert into m_area (id,name,parent) values (62, '吕梁',8)");


	    //*************内蒙古二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (63, '呼和浩特',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (64, '包头',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (65, '乌海',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (66, '赤峰',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (67, '通辽',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (68, '鄂尔多斯',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (69, '呼伦贝尔',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (70, '巴彦淖尔',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (71, '乌兰察布',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (72, '兴安盟',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (73, '锡林郭勒盟',9)");
	    db.execSQL("insert into m_area (id,name,parent) values (74, '阿拉善盟',9)");


	    //*************辽宁二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (75, '沈阳',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (76, '大连',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (77, '鞍山',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (78, '抚顺',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (79, '本溪',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (80, '丹东',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (81, '锦州',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (82, '营口',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (83, '阜新',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (84, '辽阳',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (85, '盘锦',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (86, '铁岭',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (87, '朝阳',10)");
	    db.execSQL("insert into m_area (id,name,parent) values (88, '葫芦岛',10)");


	    //*************吉林二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (89, '长春',11)");
	    // Id 90 has the same name as its parent, id 11, so names in m_area are not unique across
	    // levels. The same holds for 381 and 382 against their parents 36 and 37, so lookups and
	    // stored references should use ids, not names.
	    db.execSQL("insert into m_area (id,name,parent) values (90, '吉林',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (91, '四平',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (92, '辽源',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (93, '通化',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (94, '白山',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (95, '松原',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (96, '白城',11)");
	    db.execSQL("insert into m_area (id,name,parent) values (97, '延边朝鲜族自治州',11)");



	    //*************黑龙江二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (98, '哈尔滨',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (99, '齐齐哈尔',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (100, '鸡西',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (101, '鹤岗',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (102, '双鸭山',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (103, '大庆',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (104, '伊春',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (105, '佳木斯',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (106, '七台河',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (107, '牡丹江',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (108, '黑河',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (109, '绥化',12)");
	    db.execSQL("insert into m_area (id,name,parent) values (110, '大兴安岭地区',12)");


	    //*************江苏二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (112, '南京',14)");
	    // This block starts at 112, directly after top-level id 111. This is the first of the two
	    // places where the child id run steps over a top-level id.
	    db.execSQL("insert into m_area (id,name,parent) values (113, '无锡',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (114, '徐州',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (115, '常州',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (116, '苏州',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (117, '南通',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (118, '连云港',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (119, '淮安',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (120, '盐城',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (121, '扬州',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (122, '镇江',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (123, '泰州',14)");
	    db.execSQL("insert into m_area (id,name,parent) values (124, '宿迁',14)");


	    //*************浙江二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (125, '杭州',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (126, '宁波',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (127, '温州',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (128, '嘉兴',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (129, '湖州',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (130, '绍兴',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (131, '金华',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (132, '衢州',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (133, '舟山',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (134, '台州',15)");
	    db.execSQL("insert into m_area (id,name,parent) values (135, '丽水',15)");


	    //*************安徽二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (136, '合肥',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (137, '芜湖',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (138, '蚌埠',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (139, '淮南',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (140, '马鞍山',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (141, '淮北',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (142, '铜陵',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (143, '安庆',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (144, '黄山',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (145, '滁州',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (146, '阜阳',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (147, '宿州',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (148, '巢湖',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (149, '六安',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (150, '亳州',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (151, '池州',16)");
	    db.execSQL("insert into m_area (id,name,parent) values (152, '宣城',16)");


	    //*************福建二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (153, '福州',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (154, '厦门',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (155, '莆田',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (156, '三明',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (157, '泉州',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (158, '漳州',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (159, '南平',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (160, '龙岩',17)");
	    db.execSQL("insert into m_area (id,name,parent) values (161, '宁德',17)");


	    //*************江西二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (162, '南昌',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (163, '景德镇',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (164, '萍乡',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (165, '九江',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (166, '新余',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (167, '鹰潭',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (168, '赣州',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (169, '吉安',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (170, '宜春',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (171, '抚州',18)");
	    db.execSQL("insert into m_area (id,name,parent) values (172, '上饶',18)");


	    //*************山东二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (173, '济南',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (174, '青岛',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (175, '淄博',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (176, '枣庄',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (177, '东营',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (178, '烟台',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (179, '潍坊',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (180, '济宁',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (181, '泰安',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (182, '威海',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (183, '日照',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (184, '莱芜',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (185, '临沂',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (186, '德州',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (187, '聊城',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (188, '滨州',19)");
	    db.execSQL("insert into m_area (id,name,parent) values (189, '荷泽',19)");


	    //*************河南二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (190, '郑州',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (191, '开封',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (192, '洛阳',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (193, '平顶山',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (194, '安阳',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (195, '鹤壁',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (196, '新乡',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (197, '焦作',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (198, '濮阳',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (199, '许昌',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (200, '漯河',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (201, '三门峡',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (202, '南阳',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (203, '商丘',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (204, '信阳',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (205, '周口',20)");
	    db.execSQL("insert into m_area (id,name,parent) values (206, '驻马店',20)");


	    //*************湖北二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (207, '武汉',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (208, '黄石',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (209, '十堰',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (210, '宜昌',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (211, '襄樊',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (212, '鄂州',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (213, '荆门',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (214, '孝感',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (215, '荆州',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (216, '黄冈',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (217, '咸宁',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (218, '随州',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (219, '恩施土家族苗族自治州',21)");
	    db.execSQL("insert into m_area (id,name,parent) values (220, '神农架',21)");


	    //*************湖南二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (221, '长沙',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (222, '株洲',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (223, '湘潭',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (224, '衡阳',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (225, '邵阳',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (226, '岳阳',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (227, '常德',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (228, '张家界',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (229, '益阳',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (230, '郴州',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (231, '永州',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (232, '怀化',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (233, '娄底',22)");
	    db.execSQL("insert into m_area (id,name,parent) values (234, '湘西土家族苗族自治州',22)");


	    //*************广东二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (235, '广州',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (236, '韶关',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (237, '深圳',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (238, '珠海',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (239, '汕头',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (240, '佛山',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (241, '江门',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (242, '湛江',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (243, '茂名',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (244, '肇庆',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (245, '惠州',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (246, '梅州',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (247, '汕尾',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (248, '河源',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (249, '阳江',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (250, '清远',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (251, '东莞',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (252, '中山',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (253, '潮州',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (254, '揭阳',23)");
	    db.execSQL("insert into m_area (id,name,parent) values (255, '云浮',23)");


	    //*************广西壮族二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (256, '南宁',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (257, '柳州',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (258, '桂林',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (259, '梧州',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (260, '北海',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (261, '防城港',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (262, '钦州',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (263, '贵港',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (264, '玉林',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (265, '百色',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (266, '贺州',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (267, '河池',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (268, '来宾',24)");
	    db.execSQL("insert into m_area (id,name,parent) values (269, '崇左',24)");


	    //*************海南二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (270, '海口',25)");
	    // The block with parent 25 holds only ids 270 and 271. The next block starts at 273
	    // because 272 is the top-level row inserted near the top of the method.
	    db.execSQL("insert into m_area (id,name,parent) values (271, '三亚',25)");


	    //*************四川二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (273, '成都',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (274, '自贡',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (275, '攀枝花',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (276, '泸州',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (277, '德阳',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (278, '绵阳',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (279, '广元',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (280, '遂宁',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (281, '内江',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (282, '乐山',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (283, '南充',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (284, '眉山',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (285, '宜宾',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (286, '广安',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (287, '达州',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (288, '雅安',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (289, '巴中',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (290, '资阳',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (291, '阿坝藏族羌族自治州',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (292, '甘孜藏族自治州',27)");
	    db.execSQL("insert into m_area (id,name,parent) values (293, '凉山彝族自治州',27)");


	    //*************贵州二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (294, '贵阳',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (295, '六盘水',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (296, '遵义',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (297, '安顺',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (298, '铜仁地区',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (299, '黔西南布依族苗族自治州',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (300, '毕节地区',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (301, '黔东南苗族侗族自治州',28)");
	    db.execSQL("insert into m_area (id,name,parent) values (302, '黔南布依族苗族自治州',28)");


	    //*************云南二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (303, '昆明',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (304, '曲靖',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (305, '玉溪',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (306, '保山',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (307, '昭通',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (308, '丽江',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (309, '思茅',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (310, '临沧',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (311, '楚雄彝族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (312, '红河哈尼族彝族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (313, '文山壮族苗族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (314, '西双版纳傣族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (315, '大理白族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (316, '德宏傣族景颇族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (317, '怒江傈僳族自治州',29)");
	    db.execSQL("insert into m_area (id,name,parent) values (318, '迪庆藏族自治州',29)");


	    //*************西藏二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (319, '拉萨',30)");
	    db.execSQL("insert into m_area (id,name,parent) values (320, '昌都地区',30)");
	    db.execSQL("insert into m_area (id,name,parent) values (321, '山南地区',30)");
	    db.execSQL("insert into m_area (id,name,parent) values (322, '日喀则地区',30)");
	    db.execSQL("insert into m_area (id,name,parent) values (323, '那曲地区',30)");
	    db.execSQL("insert into m_area (id,name,parent) values (324, '阿里地区',30)");
	    db.execSQL("insert into m_area (id,name,parent) values (325, '林芝地区',30)");


	    //*************陕西二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (326, '西安',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (327, '铜川',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (328, '宝鸡',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (329, '咸阳',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (330, '渭南',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (331, '延安',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (332, '汉中',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (333, '榆林',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (334, '安康',31)");
	    db.execSQL("insert into m_area (id,name,parent) values (335, '商洛',31)");


	    //*************甘肃二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (336, '兰州',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (337, '嘉峪关',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (338, '金昌',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (339, '白银',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (340, '天水',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (341, '武威',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (342, '张掖',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (343, '平凉',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (344, '酒泉',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (345, '庆阳',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (346, '定西',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (347, '陇南',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (348, '临夏回族自治州',32)");
	    db.execSQL("insert into m_area (id,name,parent) values (349, '甘南藏族自治州',32)");


	    //*************青海二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (350, '西宁',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (351, '海东地区',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (352, '海北藏族自治州',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (353, '黄南藏族自治州',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (354, '海南藏族自治州',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (355, '果洛藏族自治州',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (356, '玉树藏族自治州',33)");
	    db.execSQL("insert into m_area (id,name,parent) values (357, '海西蒙古族藏族自治州',33)");


	    //*************宁夏回族二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (358, '银川',34)");
	    db.execSQL("insert into m_area (id,name,parent) values (359, '石嘴山',34)");
	    db.execSQL("insert into m_area (id,name,parent) values (360, '吴忠',34)");
	    db.execSQL("insert into m_area (id,name,parent) values (361, '固原',34)");
	    db.execSQL("insert into m_area (id,name,parent) values (362, '中卫',34)");


	    //*************新疆维吾尔二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (363, '乌鲁木齐',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (364, '克拉玛依',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (365, '吐鲁番地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (366, '哈密地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (367, '昌吉回族自治州',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (368, '博尔塔拉蒙古自治州',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (369, '巴音郭楞蒙古自治州',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (370, '阿克苏地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (371, '克孜勒苏柯尔克孜自治州',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (372, '喀什地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (373, '和田地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (374, '伊犁哈萨克自治州',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (375, '塔城地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (376, '阿勒泰地区',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (377, '石河子',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (378, '阿拉尔',35)");
	    db.execSQL("insert into m_area (id,name,parent) values (379, '图木舒克',35)");
	    // This block ends at 380. The remaining children, 381 and 382, are each the only child of
	    // parent 36 or 37, so choosing either of those top-level rows offers exactly one
	    // second-level row. The final top-level row, 383, gets no children.
	    db.execSQL("insert into m_area (id,name,parent) values (380, '五家渠',35)");


	    //*************香港特别行政区二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (381, '香港特别行政区',36)");
	    //*************澳门特别行政区二级枚举************
	    db.execSQL("insert into m_area (id,name,parent) values (382, '澳门特别行政区',37)");
	    //**************台湾地域枚举**************
	    db.execSQL("insert into m_area (id,name,parent) values (383, '台湾',-1)");


	    //*************台湾二级枚举************
	    //第2级的台湾共 0个下属地域
    }



    /**
     * onUpgrade ignores oldVersion and newVersion. A jump from 1 to 14 and a step from 13 to 14
     * take the same path, so chat, cache and every other stored row is discarded, not carried
     * over. It runs inside the helper's transaction, so an exception partway through rolls back
     * the drops as well, and the old version stays recorded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop list names the same twelve tables that onCreate creates, and the match matters.
        // onCreate uses plain "create table" without "if not exists", so a table left undropped
        // makes its create throw and rolls back the whole upgrade; a table added to onCreate needs
        // a drop here too. "if exists" turns each drop into a no-op when a table is absent from
        // the file.
        db.execSQL("drop table if exists m_relate");
        db.execSQL("drop table if exists m_chat");
        db.execSQL("drop table if exists m_chatroom");
        db.execSQL("drop table if exists m_ta");
        db.execSQL("drop table if exists m_meet");
        db.execSQL("drop table if exists m_cache");
        db.execSQL("drop table if exists m_enum");
        db.execSQL("drop table if exists m_area");
        db.execSQL("drop table if exists m_visit");
        db.execSQL("drop table if exists m_chatroom_msgs");
        db.execSQL("drop table if exists m_bottle");
        db.execSQL("drop table if exists m_ask");
        // Rebuilding through onCreate follows the same create and seed path as a first install, so
        // an upgraded file ends up with the same tables and seed rows as a new one.
        // SQLiteOpenHelper records newVersion only after this method returns without throwing.
        onCreate(db);
    }

}
