/*
 * Keeps one SQLite database file per account and defines every table the app stores locally.
 * onCreate builds the flat tables from literal SQL, then hands off to the nested table classes,
 * which hold column-name constants and private create and drop methods. onUpgrade is destructive
 * rather than migrating: it clears app data through DataCleanManager, drops the tables, rebuilds
 * them through onCreate, and clears the "shangtan_cn" preferences while carrying three login
 * values across. Drops must come before onCreate, because the nested classes use plain CREATE
 * TABLE. Outside code gets a helper only through createInstance.
 */
package com.daltavex.sns.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.util.DataCleanManager;

import java.util.Map;

/**
 * Any change to a CREATE statement reaches an existing install only when VERSION goes up. An
 * existing file then goes through onUpgrade and loses its local data.
 */
public class DBOpenHelper extends SQLiteOpenHelper{

	/**
	 * Primary-key column name used by the tables of the nested classes. The flat tables in
	 * onCreate name their key "id" instead, so queries must use the right name for each table.
	 */
	public static final String ID = "_id";
	/**
	 * The name is built once, when the class is initialized, so each account gets its own file.
	 * For example, account "u1" gives "u1_DaltavexSns.db", and a null curAccount gives
	 * "null_DaltavexSns.db". The constructor reads the current value, so reassigning DBNAME affects
	 * only helpers created afterwards.
	 */
	public static String DBNAME = QyesApp.curAccount + "_DaltavexSns.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade when the stored one is lower. A file with a higher stored version goes to
	 * onDowngrade, which this class does not override, so the framework default applies.
	 */
	private static int VERSION = 349;
	private static DBOpenHelper INSTANCE = null;
	/**
	 * Kept for onUpgrade, which needs a Context to clean data and to open the preferences file.
	 */
	private Context context;
	/**
	 * The constructor is private, so createInstance is the only way in from outside. DBNAME is
	 * read at this moment, and the null argument selects the default cursor factory.
	 */
	private DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
		this.context = context;
	}

	/**
	 * SQLiteOpenHelper calls this when the file has no stored version, and onUpgrade calls it
	 * again after its drops. The flat tables use IF NOT EXISTS, so repeating them is harmless. The
	 * nested createTable calls at the end use plain CREATE TABLE and fail if their table already
	 * exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Same column list as news below; a schema change to one usually needs the same change in
		// the other. rootid has no unique constraint here, so two rows may share a rootid. SQLite
		// does not enforce varchar(n) lengths, so every such column in this class behaves as
		// unbounded TEXT.
		String sql = "CREATE TABLE IF NOT EXISTS news_history (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) , external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',handle_status varchar(2),summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),msgHandleStatus varchar(100),username varchar(100))";
		db.execSQL(sql); 
		// Column list matches the shangquan table created further down. In both, text columns
		// default to '' and msgFiles to '[]', so a row inserted without them reads back as an
		// empty string or an empty JSON array, not null.
		sql = "CREATE TABLE IF NOT EXISTS shangquan_history (id integer primary key autoincrement, companyId varchar(100), summary text default '',"+
				"createCompanyCode varchar(100), praiseCount varchar(100) default '0',praised varchar(100) default 'false', content text default '', " +
			"linked_produt text, linked_text text, avatar_ver varchar(100), modifyTime varchar(100), companyName text default '', msgFiles text default '[]', " +
			"createUserName varchar(100), msgId varchar(100), createCompanyName varchar(100) default '', fromType varchar(100), companyCode varchar(100), " +
			"article text default '', createTime varchar(100), location text default '', createUser varchar(100), attachArticle text, " +
			"newReplyCount varchar(100) default '0', spName varchar(100) default '', pteamNo text , pteamName text , bindData text , bindType varchar(100) default '', name_ver varchar(100))";

		db.execSQL(sql);
		// Declares no key column, so rows are told apart only by SQLite's implicit rowid, and the
		// same code can be inserted more than once.
		sql = "CREATE TABLE IF NOT EXISTS t_mainindustry (code varchar(100), name varchar(255),level varchar(100))";
		
		db.execSQL(sql);
		
		//名片表
		sql = "CREATE TABLE IF NOT EXISTS biscard (id integer primary key autoincrement, loginId varchar(100), name varchar(100),"+
			"pyszm varchar(100),name_ver text default '0',avatar_ver text default '0',qyescode varchar(100))";
		// name_ver and avatar_ver default to '0' here, as in most tables that carry them. A row
		// inserted without versions therefore starts at '0', not null.
		db.execSQL(sql);
		
		//通讯录列表缓存
		sql = "CREATE TABLE IF NOT EXISTS friend (id integer primary key autoincrement, tLoginId varchar(100), tQyescode varchar(100), " +
				"loginId varchar(100), qyescode varchar(100),name varchar(100),deptId varchar(100),type varchar(2),pyszm varchar(2),orgId varchar(100)," +
				"usedTime varchar(100)  default '0',position varchar(2))";
		// usedTime defaults to '0', so a contact that was never used has a value that still sorts
		// and compares.
		db.execSQL(sql);
		
		//最近联系人表
		sql = "CREATE TABLE IF NOT EXISTS recent_contact (id integer primary key autoincrement, tLoginId varchar(100), tQyescode varchar(100), " +
				"loginId varchar(100), qyescode varchar(100),name varchar(100),deptId varchar(100),type varchar(2)," +
				"pyszm varchar(2),orgId varchar(100),position varchar(2))";
		// Same columns as friend, except that there is no usedTime.
		db.execSQL(sql);
		
		//表单表
		sql = "CREATE TABLE IF NOT EXISTS news (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) , external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',handle_status varchar(2),summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),msgHandleStatus varchar(100),username varchar(100))";
		// Same column list as news_history. As there, rootid is not unique, so repeated rootids
		// are kept as separate rows.
		db.execSQL(sql); 
		//表单新闻表
		sql = "CREATE TABLE IF NOT EXISTS form_news (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',handle_status varchar(2),summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),typecode varchar(100),type varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),msgHandleStatus varchar(100) default '0',username varchar(100))";
		// rootid is unique here, so a plain insert of a second row with an existing rootid fails
		// with a constraint error. Callers that refresh a row must update it or use a replace
		// conflict mode. msgHandleStatus defaults to '0' here, while news leaves it null.
		db.execSQL(sql); 
		//信息表
		sql = "CREATE TABLE IF NOT EXISTS msg (id integer primary key autoincrement, rootid varchar(100),cpcode varchar(100),fromType varchar(100),createTime varchar(100),username varchar(100),status varchar(100) default 'sent',summary text,location varchar(100),formId varchar(100),content text,messageId text,meetingId varchar(50),formdata text,bizType varchar(100) default '业务表单',fid varchar(100) default '-1',info varchar(100) default 'normal',lock varchar(100) default 'false',createUser varchar(100),favorite varchar(100),receiverInfo text,fileids text,sendStatus text,filepathes text,current text,chooseEmpsStr text,title text ,article text,sessionId varchar(100)  default '',companyName varchar(100) ,mobileSummary varchar(100) ,formModifyTime varchar(100) default '0',modifyTimestamp varchar(100) default '0',isLock varchar(10)  default '0',attachment_localpathes text ,keepAttachment text ,attachment4edit text ,alarm text ,praiseListStr text, msghandle varchar(100) default 'msgunhandle', scene varchar(100) default '', createCpcode varchar(100),postStatus varchar(10)  default '0',sessions text,thingTag text,allowShare varchar(10)  default '0',attachment text)";
		// status defaults to 'sent', fid to '-1', and the flag-like columns isLock, postStatus and
		// allowShare to '0'. Rows inserted without these fields therefore read back with those
		// values rather than null.
		db.execSQL(sql);
		//评论表
		sql = "CREATE TABLE IF NOT EXISTS cmt (id integer primary key autoincrement, rootMId varchar(100),sessionId varchar(100),scene varchar(30),cpcode varchar(100), agree varchar(100), timeLong varchar(100), createUser varchar(100),mid bigint default -1,summary text,location text,fromType text,cmtType varchar(100),username varchar(100),createTime varchar(100),localFilePath text,article text,name_ver text default '0',avatar_ver text default '0',status varchar(100) default 'sent',cmtIdentity varchar(100) default '',videoMeeting text default '',attachment text)";
		// mid is the only numeric message id in these flat tables and defaults to -1 when no id is
		// given. status defaults to 'sent', as in msg.
		db.execSQL(sql);
		//我的表单表
		sql = "CREATE TABLE IF NOT EXISTS mynews (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,summary text,sendStatus text,status varchar(100) default 'saved',handle_status varchar(2),cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),msgHandleStatus varchar(100),username varchar(100))";
		// rootid is unique, as in form_news, so inserting a duplicate rootid fails unless the
		// caller replaces the row.
		db.execSQL(sql);
		//表单列表
		sql = "CREATE TABLE IF NOT EXISTS bisform (id integer primary key autoincrement, name varchar(100), fid varchar(100), type varchar(100), flag varchar(1), updateTime varchar(100), orgId varchar(100) , qyescode varchar(100) , recent text,sourcecode varchar(100), pinyin varchar(100),typecode varchar(100),systemcode varchar(100),formPermission varchar(5),isMsg varchar(5),iscolumns varchar(5) default '0' ,batchno varchar(20))";
		// iscolumns defaults to '0'; the other flag columns have no default and stay null when not
		// given.
		db.execSQL(sql);
		//表单定义
		sql = "CREATE TABLE IF NOT EXISTS form_define (id integer primary key autoincrement, fid varchar(100), fieldid varchar(100) unique, type varchar(100), islocation varchar(100), isrequired varchar(100), current_node varchar(100), buttons varchar(100), chooseEmpsStr varchar(100), orgId varchar(100), qyescode varchar(100) , formPermission varchar(5),topictype text,thingTag text,components text)";
		// The unique constraint is on fieldid alone, not on the pair with fid. The same fieldid
		// therefore cannot be stored under two different forms.
		db.execSQL(sql);
		//同步队列
		sql = "CREATE TABLE IF NOT EXISTS syncqueue (id integer primary key autoincrement, msgId varchar(100), cmtId varchar(100), type varchar(100), status varchar(100) default 'unhandled')";
		// New queue entries start with status 'unhandled' unless the insert sets another value.
		db.execSQL(sql);
		
		//联系人信息表
		sql = "create table if not exists bizcard_info(id integer primary key autoincrement,qyescode varchar(50),idNum varchar(50),"+
			"loginId varchar(50),name varchar(30),gender varchar(4),address varchar(100),mobile_phone varchar(30),tel_phone varchar(30),"+
			"qq varchar(20),mail varchar(50),name_ver text default '0',company text ,album text ,avatar_ver text default '0',"+
			"inSameCompany varchar(50),canSeePhone varchar(50) default '0',status varchar(50),mainCompany varchar(150) default '',"+
			"signature    text default '',isDoctor     varchar(100),diseaseName     varchar(100),diseaseId     varchar(100),"+
			"diagnoseDate    varchar(100),hospitalCode    varchar(100),mainDoctor    varchar(100),mainDoctorName    varchar(100),"+
			"companyName    varchar(100),birthday    varchar(100),age    varchar(100),hasShop    varchar(10),"+
			"zhuGongZhongHao    varchar(100),diseaseInfos text default '[]',website varchar(100))";
		// canSeePhone defaults to '0', and diseaseInfos defaults to '[]', so it always holds a
		// JSON array string when not given.
		db.execSQL(sql);
		
		//联系人部门职位信息表
		sql = "create table if not exists bizcard_info_org(id integer primary key autoincrement,tQyescode varchar(50),tLoginId varchar(50),"+
			"loginId varchar(50),deptName varchar(30),deptId varchar(30),position varchar(30),isCompanyAdmin varchar(30) default '0',"+
			"isAdmin varchar(30) default '0')";
		// isCompanyAdmin and isAdmin default to '0' when the insert omits them.
		db.execSQL(sql);
		
		sql = "create table if not exists contact_temp(id integer primary key autoincrement,mobile_num varchar(40),mobile_name varchar(40),create_time varchar(30))";
		// contact_temp has no defaults; every column other than id stays null unless given.
		db.execSQL(sql);
		//闹钟表
		sql = "CREATE TABLE IF NOT EXISTS alarm (id integer primary key autoincrement, content text, time varchar(100), rootid varchar(100),createUserName varchar(100),uuid varchar(100))";
		// Each alarm row links to a message only through rootid and uuid; nothing here enforces
		// that the message exists.
		db.execSQL(sql);
		//新好友列表
		sql = "CREATE TABLE IF NOT EXISTS newFriends (id integer primary key autoincrement, type varchar(10), name varchar(200), extra varchar(200),fLoginId varchar(200),fQyescode varchar(200),cQyescode varchar(200),status varchar(10), name_ver text default '0',avatar_ver text default '0',time varchar(100))";
		// name_ver and avatar_ver default to '0', as in biscard.
		db.execSQL(sql);
		//头像名称缓存
		sql = "CREATE TABLE IF NOT EXISTS cache (id integer primary key autoincrement, loginId varchar(100), name varchar(100), name_ver text,avatar_ver text)";
		// Unlike the other tables, name_ver and avatar_ver have no default here, so a cache row
		// inserted without them holds null rather than '0'.
		db.execSQL(sql);
		//最近访问栏目表
		sql = "CREATE TABLE IF NOT EXISTS latest_columns (id integer primary key autoincrement, name text, spId varchar(100),last_time text default '0', permission varchar(100),type varchar(100), qyescode varchar(100))";
		// last_time defaults to '0', so a column that was never visited sorts before any visited
		// one in an ascending sort on this field.
		db.execSQL(sql);
		//商圈
		sql = "CREATE TABLE IF NOT EXISTS shangquan (id integer primary key autoincrement, companyId varchar(100), summary text default '',"+
			"createCompanyCode varchar(100), praiseCount varchar(100) default '0',praised varchar(100) default 'false', content text default '', " +
			"linked_produt text, linked_text text, avatar_ver varchar(100), modifyTime varchar(100), companyName text default '', msgFiles text default '[]', " +
			"createUserName varchar(100), msgId varchar(100), createCompanyName varchar(100) default '', fromType varchar(100), companyCode varchar(100), " +
			"article text default '', createTime varchar(100), location text default '', createUser varchar(100), attachArticle text, " +
			"newReplyCount varchar(100) default '0', spName varchar(100) default '', pteamNo text , pteamName text , bindData text , bindType varchar(100) default '', name_ver varchar(100))";

		// Runs the shangquan statement built just above, which has the same columns as
		// shangquan_history.
		db.execSQL(sql);
		//备忘录
		sql = "CREATE TABLE IF NOT EXISTS memo (id integer primary key autoincrement, loginId varchar(100), memo text)";
		// One free-text memo per row, keyed only by loginId with no unique constraint.
		db.execSQL(sql);
		//商谈类型表
		sql = "CREATE TABLE IF NOT EXISTS shangtan_types (id integer primary key autoincrement, count varchar(100), qyescode varchar(100) default '', " +
			"name varchar(100), sourcecode varchar(100), typecode varchar(100), " +
			"formstyle varchar(10), fid varchar(100), isFlow varchar(10), unread varchar(100), " +
			"rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', " +
			"reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),username varchar(100),handle_status varchar(100),msgHandleStatus varchar(100) default '0',type varchar(100))";
		// Combines type metadata with the full set of news-style columns. rootid is unique, so
		// only one row can hold a given rootid.
		db.execSQL(sql);
		//所在企业表
		sql = "CREATE TABLE IF NOT EXISTS companyList (id integer primary key autoincrement, name varchar(100), orgType varchar(100), qyescode varchar(100))";
		// No unique constraint, so reloading the company list needs a delete first, or rows are
		// duplicated.
		db.execSQL(sql);
		//订阅号栏目表
		sql = "CREATE TABLE IF NOT EXISTS subscription_columns (id integer primary key autoincrement, name varchar(100), isAdmin varchar(100),sps text, last_time text default '0', qyescode varchar(100))";
		// last_time defaults to '0', the same way as latest_columns.
		db.execSQL(sql);
		
		//商圈会话表
		sql = "CREATE TABLE IF NOT EXISTS shangquan_session (id integer primary key autoincrement, " +
				"sessionId varchar(100), serverCode varchar(100),lastUser varchar(100),createTime varchar(100)," +
				"msgId varchar(100),lastUserName text , receiverInfo text , lastContent text)";
		// Columns hold the latest state of each session: last user, last content and receivers.
		db.execSQL(sql);
		
		//子表单表
		sql = "CREATE TABLE IF NOT EXISTS childform (id integer primary key autoincrement, childid varchar(100),cpcode varchar(100),fromType varchar(100),createTime varchar(100),username varchar(100),status varchar(100) default 'sent',summary text,location varchar(100),formId varchar(100),content text,messageId text,meetingId varchar(50),formdata text,bizType varchar(100) default '业务表单',fid varchar(100) default '-1',info varchar(100) default 'normal',lock varchar(100) default 'false',createUser varchar(100),favorite varchar(100),receiverInfo text,fileids text,sendStatus text,filepathes text,current text,chooseEmpsStr text,title text ,article text,sessionId varchar(100)  default '',companyName varchar(100) ,mobileSummary varchar(100) ,formModifyTime varchar(100) default '0',modifyTimestamp varchar(100) default '0',isLock varchar(10)  default '0',attachment_localpathes text ,keepAttachment text ,attachment4edit text ,alarm text ,praiseListStr text, msghandle varchar(100) default 'msgunhandle', scene varchar(100) default '', createCpcode varchar(100),postStatus varchar(10)  default '0',sessions text,thingTag text,allowShare varchar(10)  default '0',attachment text)";
		// Same column list as msg, with childid in place of rootid. The defaults for status, fid,
		// isLock and the other flags match msg.
		db.execSQL(sql);
		// 创建机构表
		TOrganization.createTable(db);
		// 创建部门表
		TDepartment.createTable(db);
		// 创建组织人员表
		TOrgMember.createTable(db);
		// 创建企业加入信息表
		TOrgApply.createTable(db);
		// These nested calls use plain CREATE TABLE, so they succeed only when the tables are
		// absent, as on a new file or after onUpgrade's drops. SQLiteOpenHelper runs onCreate
		// inside a transaction, so a failure here rolls the whole schema back.
		TTeam.createTable(db);
		TTeamMember.createTable(db);
	}

	/**
	 * Every version step takes the same path: wipe, drop, recreate. Nothing is migrated, so all
	 * local rows are lost whatever oldVersion and newVersion are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any exception from the cleanup is swallowed, so a failed file cleanup never stops the
		// schema rebuild below.
		try {
			DataCleanManager.cleanAllData(context);
		} catch (Exception e) {
		}
		// Only tables named in these statements are dropped. news_history, shangquan_history,
		// cache and latest_columns are not dropped here, so onCreate's IF NOT EXISTS leaves any
		// existing copy of them with its current columns.
		String sql = "DROP TABLE IF EXISTS friend";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS news";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS mynews";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS msg";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS cmt";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS bisform";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS form_define";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS syncqueue";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS alarm";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS recent_contact";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS bizcard_info";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS contact_temp";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS bizcard_info_org";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS newFriends";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS biscard";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS shangquan";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS memo";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS shangtan_types";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS companyList";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS form_news";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS subscription_columns";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS shangquan_session";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS t_mainindustry";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS childform";
		db.execSQL(sql);
		
		// 删除机构表
		TOrganization.upgradeTable(db);
		// 删除部门表
		TDepartment.upgradeTable(db);
		// 删除组织人员表
		TOrgMember.upgradeTable(db);
		// 删除企业加入信息表
		TOrgApply.upgradeTable(db);
		// The nested drops must run before onCreate, because their create statements have no IF
		// NOT EXISTS.
		TTeam.upgradeTable(db);
		TTeamMember.upgradeTable(db);
		// Rebuilds the schema with the current definitions after all drops are done.
		onCreate(db);
		// Reads the three login values before the clear below, since they could not be read back
		// afterwards.
		SharedPreferences sharedPref = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		String loginname = sharedPref.getString("account", null);
		String  password = sharedPref.getString("password", null);
		String userLoginMobileOrMail = sharedPref.getString("userLoginMobileOrMail", null);
		
		// 清空偏好设置，只保留登录信息
		sharedPref.edit().clear().commit();
		// Runs after clear().commit() has written an empty preferences file.
		Log.e(">>>>>>>>>>>", "清除sharedPref");
		// Writes the saved values back. putString with a null value removes the key, so a value
		// that was missing before the clear stays missing afterwards.
		sharedPref.edit().putString("account", loginname).putString("password", password)
			.putString("userLoginMobileOrMail", userLoginMobileOrMail).commit();
		Log.e(">>>>>>>>>>>", "保存account和password");
		// Reads back the preferences after the rewrite; the loop below logs each remaining key.
		Map<String, Object> map =(Map<String, Object>) sharedPref.getAll();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Log.e(">>>>>>>>>>>", entry.getKey());
		}
		
	}
	
	/**
	 * Each call builds a new helper and reads DBNAME as it is at that moment. Nothing here caches
	 * the result, so the caller decides how many helpers exist.
	 */
	public static DBOpenHelper createInstance(QYESApplication ctx){
		return new DBOpenHelper(ctx);
	}
	
	//数据表之组织
		public static class TOrganization {
			//表名称
			public static final String TABLE_NAME = "table_organization";
			/**
			 * Takes the same columns as table_organization, and both are created and dropped
			 * together. The one difference is that companyid may be null here, where the
			 * organization table requires it.
			 */
			public static final String TABLE_PTEAM = "table_pteam";
			/**Organization的qyescode字段对应本地名**/
			public static final String QYESCODE = "qyescode";
			/**Organization的orgName字段对应本地名**/
			public static final String ORGNAME = "orgName";
			/**Organization的orgshortName字段对应本地名**/
			public static final String ORGSHORTNAME = "orgshortName";
			/**Organization的brmurl字段对应本地名**/
			public static final String BRMURL = "brmurl";
			/**Organization的brmfileurl字段对应本地名**/
			public static final String BRMFILEURL = "brmfileurl";
			/**Organization的companyid字段对应本地名**/
			public static final String COMPANYID = "companyid";
			/**Organization的pinyin字段对应本地名**/
			public static final String PINYIN = "pinyin";
			/**Organization的province字段对应本地名**/
			public static final String PROVINCE = "province";
			/**Organization的city字段对应本地名**/
			public static final String CITY = "city";
			/**Organization的address字段对应本地名**/
			public static final String ADDRESS = "address";
			/**Organization的mainindustry字段对应本地名**/
			public static final String MAININDUSTRY = "mainindustry";
			/**Organization的subindustry字段对应本地名**/
			public static final String SUBINDUSTRY = "subindustry";
			/**Organization的createdata字段对应本地名**/
			public static final String CREATEDATA = "createdata";
			/**Organization的modifydata字段对应本地名**/
			public static final String MODIFYDATA = "modifydata";
			/**Organization的inviteAuthority字段对应本地名**/
			public static final String INVITEAUTHORITY = "inviteAuthority";
			/**Organization的loginId字段对应本地名**/
			public static final String LOGINID = "loginId";
			/**Organization的isManager字段对应本地名**/
			public static final String ISMANAGER = "isManager";
			/**Organization的isSubscriber字段对应本地名**/
			public static final String ISSUBSCRIBER = "isSubscriber";
			/**Organization的isSuperManager字段对应本地名**/
			public static final String ISSUPERMANAGER = "isSuperManager";
			/**Organization的isEc字段对应本地名**/
			public static final String IS_EC = "isEc";
			/**Organization的allowSeePhone字段对应本地名**/
			public static final String ALLOWSEEPHONE = "allowSeePhone";
			/**Organization的allowSeeMember字段对应本地名**/
			public static final String ALLOWSEEMEMBER = "allowSeeMember";
			/**Organization的orgType字段对应本地名**/
			public static final String ORGTYPE = "orgType";
			//所在圈组序号
			public static final String PTEAMNO = "pteamno";
			//所在圈组名
			public static final String PTEAMNAME = "pteamname";
			//简介
			public static final String SUMMARY = "summary";
			/**
			 * 创建表
			 * 
			 * @param db
			 */
			 private static void createTable(SQLiteDatabase db) {
				// The column list ends with ISSUBSCRIBER and no trailing comma; a new column goes
				// before it with a comma, or at the end with a comma added after ISSUBSCRIBER's
				// type. qyescode and companyid are NOT NULL, so an insert without them fails.
				String sqlCreateTable = "CREATE TABLE "
						+ TABLE_NAME
						+ "(" 
						+ DBOpenHelper.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ QYESCODE+ " TEXT NOT NULL,"
						+ ORGNAME+ " TEXT,"
						+ ORGSHORTNAME+ " TEXT,"
						+ BRMURL+ " TEXT,"
						+ BRMFILEURL+ " TEXT,"
						+ COMPANYID+ " TEXT NOT NULL,"
						+ PINYIN+ " TEXT,"
						+ PROVINCE + " TEXT,"
						+ CITY+ " TEXT,"
						+ ADDRESS+ " TEXT,"
						+ MAININDUSTRY+ " TEXT,"
						+ SUBINDUSTRY+ " TEXT,"
						+ CREATEDATA+ " INTEGER,"
						+ MODIFYDATA+ " INTEGER,"
						+ LOGINID+ " TEXT,"
						+ INVITEAUTHORITY+ " TEXT,"
						+ ISSUPERMANAGER+ " INTEGER,"
						+ ALLOWSEEPHONE+ " varchar(5),"
						+ ALLOWSEEMEMBER+ " varchar(5),"
						+ ORGTYPE+ " varchar(5),"
						+ IS_EC+ " varchar(5) default '0',"
						+ ISMANAGER+ " INTEGER ,"
						+ PTEAMNO + " TEXT ,"
						+ PTEAMNAME + " TEXT ,"
						+ SUMMARY + " TEXT, "
						+ ISSUBSCRIBER
						+ " varchar(10) "
						+ ")";
				db.execSQL(sqlCreateTable);
				// Reuses the same variable for the pteam table; the first statement has already
				// run by this point.
				sqlCreateTable = "CREATE TABLE "
						+ TABLE_PTEAM
						+ "(" 
						+ DBOpenHelper.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ QYESCODE+ " TEXT NOT NULL,"
						+ ORGNAME+ " TEXT,"
						+ ORGSHORTNAME+ " TEXT,"
						+ BRMURL+ " TEXT,"
						+ BRMFILEURL+ " TEXT,"
						+ COMPANYID+ " TEXT ,"
						+ PINYIN+ " TEXT,"
						+ PROVINCE + " TEXT,"
						+ CITY+ " TEXT,"
						+ ADDRESS+ " TEXT,"
						+ MAININDUSTRY+ " TEXT,"
						+ SUBINDUSTRY+ " TEXT,"
						+ CREATEDATA+ " INTEGER,"
						+ MODIFYDATA+ " INTEGER,"
						+ LOGINID+ " TEXT,"
						+ INVITEAUTHORITY+ " TEXT,"
						+ ISSUPERMANAGER+ " INTEGER,"
						+ ALLOWSEEPHONE+ " varchar(5),"
						+ ALLOWSEEMEMBER+ " varchar(5),"
						+ ORGTYPE+ " varchar(5),"
						+ IS_EC+ " varchar(5) default '0',"
						+ ISMANAGER+ " INTEGER ,"
						+ PTEAMNO + " TEXT ,"
						+ PTEAMNAME + " TEXT ,"
						+ SUMMARY + " TEXT, "
						+ ISSUBSCRIBER
						+ " varchar(10))";
				db.execSQL(sqlCreateTable);
			}

			/**
			 * 删除机构表和圈组表，在SQLiteOpenHelper.onUpgrade里调用
			 * 
			 * @param db
			 */

			private static void upgradeTable(SQLiteDatabase db) {
				// Drops both tables that createTable makes, so the next createTable starts from
				// nothing.
				String sqlDropTable = "DROP TABLE  IF EXISTS " + TABLE_NAME;
				db.execSQL(sqlDropTable);
				sqlDropTable = "DROP TABLE  IF EXISTS " + TABLE_PTEAM;
				db.execSQL(sqlDropTable);
			} 
			
		}
		// 数据表之部门
		public static class TDepartment {
			// 表名称
			public static final String TABLE_NAME = "table_department";
			/** Department的departmentid字段对应本地名 **/
			public static final String DEPARTMENTID = "departmentid";
			/** Department的parentorgid字段对应本地名 **/
			public static final String PARENTORGID = "parentorgid";
			/** Department的qyescode字段对应本地名 **/
			public static final String QYESCODE = "qyescode";
			/** Department的departmentname字段对应本地名 **/
			public static final String DEPARTMENTNAME = "departmentname";

			/** Department的number字段对应本地名 **/
			public static final String NUMBER = "number";

			/** Department的pinyin字段对应本地名 **/
			public static final String PINYIN = "pinyin";

			/**
			 * 创建表
			 * 
			 * @param db
			 */
			private static void createTable(SQLiteDatabase db) {
				// departmentid and qyescode are NOT NULL, so every department row must name both.
				// Department ids are stored as TEXT, not in the _id key.
				String sqlCreateTable = "CREATE TABLE "
						+ TABLE_NAME
						+ "(" 
						+ DBOpenHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ DEPARTMENTID + " TEXT NOT NULL,"
						+ PARENTORGID + " TEXT,"
						+ QYESCODE + " TEXT NOT NULL,"
						+ DEPARTMENTNAME + " TEXT,"
						+ NUMBER + " INTEGER,"
						+ PINYIN
						+ " TEXT" 
						+ ")";
				db.execSQL(sqlCreateTable);
			}

			/**
			 * 删除部门表，在SQLiteOpenHelper.onUpgrade里调用
			 * 
			 * @param db
			 */

			private static void upgradeTable(SQLiteDatabase db) {
				// Drops the department table so createTable can recreate it without a conflict.
				String sqlDropTable = "DROP TABLE  IF EXISTS " + TABLE_NAME;
				db.execSQL(sqlDropTable);
			}

		}

		
		// 数据表之组织人员
		public static class TOrgMember {

			// 表名称
			public static final String TABLE_NAME = "table_orgmember";
			/** ORGMEMBER的tqyescode字段对应本地名 **/
			public static final String TQYESCODE = "tqyescode";
			/** ORGMEMBER的tloginid字段对应本地名 **/
			public static final String TLOGINID = "tloginid";
			/** ORGMEMBER的qyescode字段对应本地名 **/
			public static final String QYESCODE = "qyescode";
			/** ORGMEMBER的loginid字段对应本地名 **/
			public static final String LOGINID = "loginid";
			/** ORGMEMBER的departmentid(部门id)字段对应本地名 **/
			public static final String DEPARTMENTID = "departmentid";
			/** ORGMEMBER的membername字段对应本地名 **/
			public static final String MEMBERNAME = "membername";
			/** ORGMEMBER的department字段对应本地名 **/
			public static final String DEPARTMENT = "department";
			/** ORGMEMBER的position字段对应本地名 **/
			public static final String POSITION = "position";
			/** ORGMEMBER的status字段对应本地名 **/
			public static final String STATUS = "status";

			/** ORGMEMBER的pinyin字段对应本地名 **/
			public static final String PINYIN = "pinyin";

			/** ORGMEMBER的name_ver字段对应本地名 **/
			public static final String NAME_VER = "name_ver";

			/** ORGMEMBER的avatar_ver字段对应本地名 **/
			public static final String AVATAR_VER = "avatar_ver";
			/** ORGMEMBER的rank字段对应本地名 **/
			public static final String RANK = "rank";

			/**
			 * 创建表
			 * 
			 * @param db
			 */
			private static void createTable(SQLiteDatabase db) {
				// Four columns are NOT NULL: tloginid, tqyescode, loginid and qyescode. An insert
				// missing any of them fails. name_ver and avatar_ver default to '0', as in the
				// flat tables.
				String sqlCreateTable = "CREATE TABLE "
						+ TABLE_NAME
						+ "(" 
						+ DBOpenHelper.ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ TLOGINID + " TEXT NOT NULL,"
						+ TQYESCODE + " TEXT NOT NULL,"
						+ LOGINID + " TEXT NOT NULL,"
						+ QYESCODE + " TEXT NOT NULL,"
						+ DEPARTMENTID + " TEXT,"
						+ MEMBERNAME + " TEXT,"
						+ DEPARTMENT + " TEXT," 
						+ POSITION + " TEXT,"
						+ STATUS + " INTEGER,"
						+ PINYIN + " TEXT,"
						+ NAME_VER + " TEXT default '0',"
						+ AVATAR_VER + " TEXT default '0'," + RANK + " INTEGER)";
				db.execSQL(sqlCreateTable);
			}

			/**
			 * 删除组织人员表，在SQLiteOpenHelper.onUpgrade里调用
			 * 
			 * @param db
			 */

			private static void upgradeTable(SQLiteDatabase db) {
				// Drops the org member table ahead of onCreate's rebuild.
				String sqlDropTable = "DROP TABLE  IF EXISTS " + TABLE_NAME;
				db.execSQL(sqlDropTable);
			}

		}

		
		
		// 数据表之企业加入
		public static class TOrgApply {

			// 表名称
			public static final String TABLE_NAME = "orgapply";

			/** ORGAPPLY的qyescode字段对应本地名 **/
			public static final String QYESCODE = "qyescode";
			/** ORGAPPLY的orginfo字段对应本地名 **/
			public static final String ORGINFO = "orginfo";

			/**
			 * 创建表
			 * 
			 * @param db
			 */
			private static void createTable(SQLiteDatabase db) {
				// qyescode is declared INTEGER here, while every other table stores it as TEXT.
				// Under SQLite's INTEGER affinity, a value that looks like a whole number, such as
				// "007", is stored as the integer 7, and comparisons against the text form then
				// differ.
				String sqlCreateTable = "CREATE TABLE "
						+ TABLE_NAME
						+ "(" 
						+ DBOpenHelper.ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
						+ QYESCODE + " INTEGER NOT NULL," 
						+ ORGINFO
						+ " TEXT" 
						+ ")";
				db.execSQL(sqlCreateTable);
			}

			/**
			 * 删除企业加入信息表，在SQLiteOpenHelper.onUpgrade里调用
			 * 
			 * @param db
			 */

			private static void upgradeTable(SQLiteDatabase db) {
				// Drops the orgapply table ahead of onCreate's rebuild.
				String sqlDropTable = "DROP TABLE  IF EXISTS " + TABLE_NAME;
				db.execSQL(sqlDropTable);
			}
		}

		
		
		// 数据表之圈组
		public static class TTeam {

			// 表名称
			public static final String TABLE_NAME = "table_team";
			/** Team的tqyescode字段对应本地名 **/
			public static final String TQYESCODE = "tqyescode";
			/** Team的teamid字段对应本地名 **/
			public static final String TEAMID = "teamid";
			/** Team的teamname字段对应本地名 **/
			public static final String TEAMNAME = "teamname";
			/** Team的number字段对应本地名 **/
			public static final String NUMBER = "number";

			/**
			 * 创建表
			 * 
			 * @param db
			 */
			private static void createTable(SQLiteDatabase db) {
				// teamid, tqyescode and teamname are all NOT NULL, so a team row needs a name as
				// well as its ids. number is the only optional column.
				String sqlCreateTable = "CREATE TABLE "
						+ TABLE_NAME
						+ "(" 
						+ DBOpenHelper.ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ TEAMID + " TEXT NOT NULL,"
						+ TQYESCODE + " TEXT NOT NULL,"
						+ TEAMNAME + " TEXT NOT NULL,"
						+ NUMBER + " INTEGER)";
				db.execSQL(sqlCreateTable);
			}

			/**
			 * 删除圈组表，在SQLiteOpenHelper.onUpgrade里调用
			 * 
			 * @param db
			 */

			private static void upgradeTable(SQLiteDatabase db) {
				// Drops the team table ahead of onCreate's rebuild.
				String sqlDropTable = "DROP TABLE  IF EXISTS " + TABLE_NAME;
				db.execSQL(sqlDropTable);
			}

		}


		// 数据表之圈组人员
		public static class TTeamMember {

			// 表名称
			public static final String TABLE_NAME = "table_teammember";
			/** TEAMMEMBER的tqyescode字段对应本地名 **/
			public static final String TQYESCODE = "tqyescode";
			/** TEAMMEMBER的tloginid字段对应本地名 **/
			public static final String TLOGINID = "tloginid";
			/** TEAMMEMBER的teamid 字段对应本地名 **/
			public static final String TEAMID = "teamid";

			/**
			 * 创建表
			 * 
			 * @param db
			 */
			private static void createTable(SQLiteDatabase db) {
				// Each row links one login to one team within one company code; all three columns
				// are required, and nothing stops the same link being inserted twice.
				String sqlCreateTable = "CREATE TABLE "
						+ TABLE_NAME
						+ "(" 
						+ DBOpenHelper.ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ TLOGINID + " TEXT NOT NULL,"
						+ TEAMID + " TEXT NOT NULL,"
						+ TQYESCODE + " TEXT NOT NULL)";
				db.execSQL(sqlCreateTable);
			}

			/**
			 * 删除圈组人员表，在SQLiteOpenHelper.onUpgrade里调用
			 * 
			 * @param db
			 */

			private static void upgradeTable(SQLiteDatabase db) {
				// Drops the team member table ahead of onCreate's rebuild.
				String sqlDropTable = "DROP TABLE  IF EXISTS  " +TABLE_NAME;
				db.execSQL(sqlDropTable);
			}

		}		
	
}
