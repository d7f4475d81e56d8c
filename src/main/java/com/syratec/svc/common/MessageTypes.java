/*
 * Holds the integer codes for media sources, item score levels and the message kinds used for
 * agent, chat, supervisor, preview and acd traffic. Every field is a static final int set from a
 * literal, which makes it a compile-time constant that the compiler copies into each class reading
 * it. After changing a value, every dependent class must be recompiled, or it keeps the old
 * number. Codes are grouped by numeric range and not by declaration order. A few values belong to
 * two names, so looking up a name by its value is not always unique.
 */
package com.syratec.svc.common;

public class MessageTypes
{
	//social media types
	public static final int MEDIA_BEDO_MEDIA_TYPE = 1;
  /**
   * Media type codes run from 1 to 28 without gaps, starting with the line above. No media
   * constant has the values 29, 30 or 32 to 42.
   */
  public static final int MEDIA_BLOGGER_MEDIA_TYPE = 2;
  public static final int MEDIA_DELICIOUS_MEDIA_TYPE = 3;
  public static final int MEDIA_DEVIANART_MEDIA_TYPE = 4;
  public static final int MEDIA_DIGG_MEDIA_TYPE = 5;
  public static final int MEDIA_EMAIL_MEDIA_TYPE = 6;
  public static final int MEDIA_FACEBOOK_MEDIA_TYPE = 7;
  public static final int MEDIA_FLICKR_MEDIA_TYPE = 8;
  public static final int MEDIA_FRIENDFEED_MEDIA_TYPE = 9;
  public static final int MEDIA_GOOGLEPLUS_MEDIA_TYPE = 10;
  public static final int MEDIA_GOOGLE_MEDIA_TYPE = 11;
  public static final int MEDIA_LASTFM_MEDIA_TYPE = 12;
  public static final int MEDIA_LINKEDIN_MEDIA_TYPE = 13;
  public static final int MEDIA_MYSPACE_MEDIA_TYPE = 14;
  public static final int MEDIA_NEWSVINE_MEDIA_TYPE = 15;
  public static final int MEDIA_NING_MEDIA_TYPE = 16;
  public static final int MEDIA_ORKUT_MEDIA_TYPE = 17;
  public static final int MEDIA_PINTEREST_MEDIA_TYPE = 18;
  public static final int MEDIA_REDDIT_MEDIA_TYPE = 19;
  public static final int MEDIA_RSS_MEDIA_TYPE = 20;
  public static final int MEDIA_STUMBLEUPON_MEDIA_TYPE = 21;
  public static final int MEDIA_TECHNORATI_MEDIA_TYPE = 22;
  public static final int MEDIA_TUMBLR_MEDIA_TYPE = 23;
  public static final int MEDIA_TWITTER_MEDIA_TYPE = 24;
  public static final int MEDIA_VIMEO_MEDIA_TYPE = 25;
  public static final int MEDIA_WORDPRESS_MEDIA_TYPE = 26;
  public static final int MEDIA_YAHOO_MEDIA_TYPE = 27;
  public static final int MEDIA_YOUTUBE_MEDIA_TYPE = 28;
  public static final int MEDIA_TWITTER_DIRECT  = 31;
  
  /**
   * This block is declared out of order: 45 comes before 43 and 44, though together the lines
   * cover 43 through 47.
   */
  public static final int MEDIA_TELLIGENT_WIKI = 45;
  public static final int MEDIA_TELLIGENT_BLOG = 43;
  public static final int MEDIA_TELLIGENT_FORUM = 44;
  public static final int MEDIA_TELLIGENT_STATUS = 46;
  public static final int MEDIA_FACEBOOK_DM = 47;

  /**
   * This value is different from MEDIA_EMAIL_MEDIA_TYPE, which is 6, so a check against one never
   * matches the other. It is also the same 2000 used by MSG_PRIVATE_MESSAGES.
   */
  public static final int MEDIA_EMAIL = 2000;
  
  //	agent session
  public static final int MSG_AGENT_LOGIN = 1000;
  /**
   * The session codes run from 1000 to 1011, and 1002 and 1006 to 1009 have no name.
   */
  public static final int MSG_AGENT_LOGOUT = 1001;
  public static final int MSG_AGENT_GET_SETTINGS = 1003;
  public static final int MSG_AGENT_SET_SETTINGS = 1004;
  public static final int MSG_AGENT_SET_EXTERNAL_USERID = 1005;
  public static final int MSG_AGENT_REMOVE_SKILL = 1010;
  public static final int MSG_AGENT_CHANGE_SKILLS = 1011;
  
  //	agent operations
  public static final int MSG_AGENT_GET_ITEMS = 1100;
  /**
   * Agent operation codes run from 1100 to 1111. More codes in this hundred appear at 1120, 1121,
   * 1123 to 1128 and 1199, spread through the class.
   */
  public static final int MSG_AGENT_SET_DISPOSITION = 1101;
  /**
   * MSG_AGENT_ACCEPT_INTERACTION also has the value 1102. A received 1102 matches both names, and
   * a switch cannot list both as case labels because duplicate labels do not compile.
   */
  public static final int MSG_AGENT_SET_WORKBY = 1102;
  public static final int MSG_AGENT_SET_WORKBY_ABANDON = 1103;
  public static final int MSG_AGENT_ITEM_REPLY = 1104;
  public static final int MSG_AGENT_GET_DISPOSITIONS = 1105;
  public static final int MSG_AGENT_GET_ISSUESBIN = 1106;
  public static final int MSG_AGENT_GET_HM_TOTALS = 1107;
  /**
   * This keep-alive code is separate from MSG_KEEP_ALIVE at 5000 and MSG_CHAT_KEEP_ALIVE at 17000,
   * so a handler for one never sees the others.
   */
  public static final int MSG_AGENT_KEEP_ALIVE = 1108;
  public static final int MSG_AGENT_GENERATE_REPORT = 1109;
  public static final int MSG_AGENT_SUBMIT_ITEM = 1110;
  public static final int MSG_AGENT_WALL_STATS = 1111;

  public static final int MSG_AGENT_ITEM_REPLY_TO_EMAIL = 1121;
  
  public static final int MSG_AGENT_GET_ITEMS_NON_PAGED = 1199;
  
  /**
   * 1201 is declared before 1200, and 1202 follows after a gap.
   */
  public static final int MSG_AGENT_GET_PROFILES = 1201;
  public static final int MSG_AGENT_GET_STATUSES = 1200;
  
  public static final int MSG_AGENT_CHANGE_STATUS = 1202;
  
  public static final int MSG_AGENT_ADD_NOTE = 1500;
  public static final int MSG_AGENT_GET_ASSISTANCE = 1501;
  public static final int MSG_AGENT_GET_CLUSTERS = 1502;
  public static final int MSG_AGENT_SET_CLUSTER = 1503;
  public static final int MSG_AGENT_SET_SENTIMENT = 1504;
  public static final int MSG_AGENT_SET_SPAM = 1505;
  
  /**
   * Codes 1601 to 1616 skip 1602 and 1613.
   */
  public static final int MSG_GET_USERS = 1601;
  public static final int MSG_AGENT_GROUPS = 1603;
  public static final int MSG_AGENT_SAVE_PASSWORD=1604;
  public static final int MSG_AGENT_GET_AUTHOR=1605;
  public static final int MSG_AGENT_GET_HOME_TOTALS = 1606;
	public static final int MSG_SUPERVISOR_GET_TOTALS = 1607;
  public static final int MSG_DIRECT_MESSAGE = 1608;
  public static final int CREATE_NEW_TOPIC = 1609;
  public static final int ASSIGN_TOPIC=1610;
  public static final int SEARCH_TOPIC=1611;
  public static final int MSG_SEARCH_AUTHOR=1612;
  public static final int MSG_GET_AUTHOR_ACCOUNT_ASSOCIATION=1614;
  public static final int MSG_AGENT_SAVE_LOGIN_STATUS=1615;
  public static final int GET_CALLBACK_URL=1616;
  
  /**
   * The codes from 1700 to 1707 have no gaps.
   */
  public static final int MSG_ADD_AUTHOR_ACCOUNT=1700;
  public static final int MSG_UPDATE_AUTHOR_ACCOUNT=1701;
  public static final int MSG_UPDATE_AUTHOR=1702;
  public static final int MSG_ASSIGN_AUTHOR=1703;
  public static final int MSG_GET_MEDIA_TYPES=1704;
  public static final int MSG_GET_ATTRIBUTES=1705;
  public static final int MSG_SAVE_ATTRIBUTES=1706;
  public static final int MSG_UPDATE_TOPIC_THREAD=1707;
  
  /**
   * 1750 to 1753 form one run, and 1754 has no name. The later block from 1755 to 1771 is declared
   * far below, after the acd codes.
   */
  public final static int MSG_TENANT_GROUPS = 1750;
  
  public static final int MSG_AGENT_TRX_TO_GROUP = 1751;
  public static final int MSG_AGENT_TRX_TO_AGENT = 1752;
  public static final int MSG_AGENT_TRX_ITEM = 1753;
  
  public static final int MSG_DB_INFLUENCE_RELEVENCY = 1900; // influencer
  public static final int MSG_DB_GET_TEMPLATES = 1901; // get response template
  public static final int MSG_DB_GET_VIRTUALSCRREN = 1902;
  public static final int MSG_DB_UPDATE_VIRTUALSCRREN = 1903;
  
  /**
   * The first value repeats MEDIA_EMAIL's 2000, so any map keyed by these ints needs a rule for
   * which name wins.
   */
  public static final int MSG_PRIVATE_MESSAGES = 2000;
  public static final int MSG_PRIVATE_DELETE_MSG = 2001;
  public static final int MSG_PRIVATE_READ_MSG = 2002;
  public static final int MSG_PRIVATE_REPLY_MSG = 2003;
  
  /**
   * The notification codes from 2100 to 2104 have no gaps.
   */
  public static final int MSG_AGENT_CREATE_NOTIFICATION = 2100;
  public static final int MSG_AGENT_GET_ALL_NOTIFICATIONS = 2101;
  public static final int MSG_AGENT_DELETE_NOTIFICATION = 2102;
  public static final int MSG_AGENT_EXPIRED_NOTIFICATIONS = 2103;
  public static final int MSG_AGENT_MODIFY_NOTIFICATIONS = 2104;
  
  public static final int MSG_AGENT_SOURCE_ASSOCIATION = 2200;
  
  /**
   * 2301 is declared before 2300.
   */
  public static final int MSG_AGENT_GET_AGENTS_STATUS=2301;
  
  public static final int MSG_AGENT_CONTENT_SEARCH = 2300;
  
  /**
   * This is the only named code between 2301 and 7000.
   */
  public static final int MSG_KEEP_ALIVE = 5000;
  
  // agent -> acd system messages
  
  public static final int MSG_AGENT_TO_ACD_LOGIN = 7000;
  /**
   * The acd exchange codes from 7000 to 7009 have no gaps, with requests, offers and replies
   * interleaved in numeric order.
   */
  public static final int MSG_AGENT_TO_ACD_LOGOUT = 7001;
  public static final int MSG_AGENT_TO_ACD_CHANGE_STATUS = 7002;
  
  // acd -> agent system messages
  
  public static final int MSG_ACD_TO_AGENT_OFFER_POST_TO_AGENT = 7003;
  public static final int MSG_ACD_TO_AGENT_REMOVE_POST_FROM_AGENT = 7004;
  
  // user response on acd system messages sent above
  
  public static final int MSG_AGENT_TO_ACD_ACCEPT_POST = 7005;
  public static final int MSG_AGENT_TO_ACD_REFUSE_POST = 7006;

  public static final int MSG_ACD_TO_AGENT_CONFIRM_ACCEPT = 7007;
  public static final int MSG_ACD_TO_AGENT_CONFIRM_REFUSE = 7008;

  public static final int MSG_EMAIL_DOWNLOAD = 7009;

  /**
   * Score levels 1 to 5 reuse the same small integers as the first five media types. A bare int
   * does not show which kind it is, so callers must know from the context.
   */
  public static final int ITEMS_SCORE_RED = 1;
  public static final int ITEMS_SCORE_ORANGE = 2;
  public static final int ITEMS_SCORE_YELLOW = 3;
  public static final int ITEMS_SCORE_BLUE = 4;
  public static final int ITEMS_SCORE_GREEN = 5;
  
 //chat
  public static final int MSG_CHAT_KEEP_ALIVE = 17000;
  /**
   * The client chat codes run from 17000 to 17007. The forwarded codes below, 17501 and 17503, are
   * 500 above 17001 and 17003.
   */
  public static final int MSG_CHAT_CLIENT_REQUEST = 17001;
  public static final int MSG_CHAT_CLIENT_MESSAGE = 17002;
  public static final int MSG_CHAT_CLIENT_TERMINATE = 17003;
  public static final int MSG_CHAT_CLIENT_MESSAGE_RECEIVED = 17004;
  public static final int MSG_CHAT_CLIENT_TYPING = 17005;
  public static final int MSG_CHAT_CLIENT_RENEW = 17006;
  public static final int MSG_CHAT_CLIENT_TRANSFER_TO_GROUP = 17007;

  public static final int MSG_CHAT_CLIENT_REQUEST_FWD=17501;
  public static final int MSG_CHAT_CLIENT_TERMINATE_FWD=17503;

  /**
   * 18500 is 500 above MSG_CHAT_AGENT_ACCEPT, but 18501 is not 500 above MSG_CHAT_AGENT_TERMINATE
   * at 18002, so no fixed offset links the two groups.
   */
  public static final int MSG_CHAT_AGENT_ACCEPT_FWD = 18500;
  public static final int MSG_CHAT_TERMINATED_FWD = 18501;
  public static final int MSG_CHAT_DISPOSITION_FWD = 18502;
  public static final int MSG_CHAT_UNASSIGN_AGENT_FWD = 18503;

  /**
   * The agent chat codes run from 18000 to 18011, and 18006 has no name.
   */
  public static final int MSG_CHAT_AGENT_ACCEPT = 18000;
  public static final int MSG_CHAT_AGENT_MESSAGE = 18001;
  public static final int MSG_CHAT_AGENT_TERMINATE = 18002;
  public static final int MSG_CHAT_AGENT_TRANSFER = 18003;
  public static final int MSG_CHAT_AGENT_TO_AGENT = 18004;
  public static final int MSG_CHAT_AGENT_TYPING = 18005;
  public static final int MSG_CHAT_AGENT_MESSAGE_RECEIVED = 18007;
  public static final int MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT = 18008;
  public static final int MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT = 18009;
  /**
   * This code sits inside the agent chat range even though its prefix differs.
   */
  public static final int MSG_SERVER_REMOVE_ITEM = 18010;
  public static final int MSG_CHAT_NEW_CONFERENCE_INTERACTION = 18011;


  /**
   * This is the only named code in the 18600s.
   */
  public static final int MSG_CHAT_CLIENT_BIND = 18600;

  // Supervisor messages
  public static final int MSG_SUPERVISOR_START_INTERACTION_MONITORING = 18023;
  /**
   * 18023 and 18024 lie between the agent chat range and the forwarded codes at 18500.
   */
  public static final int MSG_SUPERVISOR_STOP_INTERACTION_MONITORING = 18024;

  //automation
  public static final int MSG_AID_OFFER_ITEM = 19500;
  /**
   * The codes from 19500 to 19505 are contiguous. 19507 and 19509 are declared further down, and
   * 19506 and 19508 have no name.
   */
  public static final int MSG_AGENT_ACCEPT_AID_ITEM = 19501;
  public static final int MSG_AGENT_REJECT_AID_ITEM = 19502;
  public static final int MSG_AID_ASSIGN_ITEM = 19503;
  public static final int MSG_AID_REJECT_ITEM = 19504;
  public static final int MSG_DIRECT_ASSIGN_ITEM = 19505;
  
  // acd messages
  public static final int ACD_AGENT_STATUS = 25000;
  /**
   * The acd status codes run from 25000 to 25006. The ACD_FROM_ codes below start 10000 above
   * ACD_AGENT_STATUS.
   */
  public static final int ACD_ITEM_STATUS = 25001;
  public static final int ACD_FROM_LOCK_ITEM = 25002;
  public static final int ACD_LOCK_ITEM_SUCCESS = 25003;
  public static final int ACD_LOCK_ITEM_FAILED = 25004;
  public static final int ACD_OFFER_ITEM_ACCEPT = 25005;
  public static final int ACD_OFFER_ITEM_REJECT = 25006;
  
  public static final int ACD_FROM_OFFER_ITEM_TO_AGENT = 35000;
  public static final int ACD_FROM_ASSIGN_ITEM_TO_AGENT = 35001;
  public static final int ACD_FROM_REFUSE_ITEM_TO_AGENT = 35002;
  public static final int ACD_FROM_SYNC_AGENTS_STATUS = 35003;
  
  /**
   * Codes in the 1100s and 1700s resume here after the 35000 range, so the numeric order of the
   * class is broken from this point on.
   */
  public static final int MSG_AGENT_START_STATUS_FLOW = 1755;
  public static final int MSG_AGENT_STOP_STATUS_FLOW = 1756;
  /**
   * These codes follow 1121 above, and 1122 has no name. 1128 is declared three lines further on.
   */
  public static final int MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL = 1123;
  public static final int MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER = 1124;
  public static final int MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK = 1125;
  public static final int MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM = 1126;
  public static final int MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK_PM = 1127;

  public static final int MSG_AGENT_ITEM_REPLY_TO_SOCIAL = 1120; 
  /**
   * Same value as MSG_AGENT_SET_WORKBY.
   */
  public static final int MSG_AGENT_ACCEPT_INTERACTION = 1102;
  
  public static final int MSG_AGENT_ITEM_SUBMIT_NEW_CHAT_SMS = 1128;
  
  public static final int MSG_AGENT_START_GAMIFICATION = 1757;
  public static final int MSG_AGENT_STOP_GAMIFICATION = 1758;
  
  /**
   * The draft codes 1759 to 1761 continue at 1771, past the supervisor block.
   */
  public static final int MSG_AGENT_CREATED_DRAFT = 1759;
  public static final int MSG_AGENT_DELETED_DRAFT = 1760;
  public static final int MSG_AGENT_UPDATED_DRAFT = 1761;
  public static final int MSG_AGENT_CREATED_OR_UPDATED_DRAFT_CONTENT = 1771;
  
  public static final int MSG_SUPERVISOR_TRX_TO_GROUP = 1762;
  public static final int MSG_SUPERVISOR_TRX_TO_AGENT = 1763;
  public static final int MSG_SUPERVISOR_TRX_TO_GROUP_NOTIFY_OWNER = 1764;
  public static final int MSG_SUPERVISOR_TRX_TO_AGENT_NOTIFY_OWNER = 1765;
  public static final int MSG_SUPERVISOR_SET_DISPOSITION = 1766;
  
  /**
   * 1767, between 1766 and this code, has no name.
   */
  public static final int MSG_SUPERVISOR_BULK_TRX_TO_GROUP = 1768;
  public static final int MSG_SUPERVISOR_BULK_TRX_TO_AGENT = 1769;
  public static final int MSG_SUPERVISOR_BULK_SET_DISPOSITION = 1770;

  //preview
  public static final int MSG_PREVIEW_OFFER_ITEM = 19600;
  /**
   * The preview codes from 19600 to 19610 have no gaps, and 19700 and 19701 follow after a jump.
   */
  public static final int MSG_PREVIEW_ASSIGN_ITEM = 19601;
  public static final int MSG_PREVIEW_REJECT_ITEM = 19602;
  //-- cherry pick related messages
  public static final int MSG_PREVIEW_ENGAGE_ITEM = 19603;
  public static final int MSG_PREVIEW_ENGAGE_ACCEPT_ITEM = 19604;
  public static final int MSG_PREVIEW_ENGAGE_REJECT_ITEM = 19605;
  public static final int MSG_PREVIEW_WITHDRAW_ITEM = 19606;
  public static final int MSG_PREVIEW_CUST_REJECT_ITEM = 19607;
  public static final int MSG_PREVIEW_CUST_UPDATE_CONTACT = 19608;
  public static final int MSG_PREVIEW_CUST_ACCEPT_ITEM = 19609;
  
  public static final int MSG_PREVIEW_AGENT_ENGAGE = 19610;
  
  public static final int PREVIEW_OFFER_CHERRY_ITEM = 19700;
  public static final int PREVIEW_LOCK_CHERRY_ITEM = 19701;

  /**
   * Together with the codes from 19500 to 19505, these fill the 19500s up to 19509, except 19506
   * and 19508.
   */
  public static final int MSG_INTERACTION_TERMINATE = 19507;
  
  public static final int MSG_INTERACTION_DETAILS_UPDATED = 19509;
  
  /**
   * 21100 to 21102 form one run, and 21103 to 21109 have no name.
   */
  public static final int INTERACTION_SEARCH_RESULT = 21100;
  
  public static final int MSG_AGENT_INTERACTION_CONTACT_CHANGE = 21101;
  public static final int MSG_AGENT_CONTACT_UPDATE = 21102;
  
  public static final int MSG_CHAT_BOT_IVR_ACTION = 21110;
  
  /**
   * These two are the only named codes in the 10000s.
   */
  public static final int INTERACTION_EVENTS = 10000;
  public static final int CHAT_CLIENT_EVENTS = 10004;
  
  public static final int MSG_SYSTEM_SET_CLOSE_DISPOSITION = 21200;
  
  public static final int MSG_SYSTEM_CREATE_SMS_INTERACTION = 21201;
  
  /**
   * These continue from MSG_CHAT_BOT_IVR_ACTION at 21110, so the run from 21110 to 21114 has no
   * gaps.
   */
  public static final int MSG_CHAT_BOT_NEW_SESSION = 21111;
  public static final int MSG_CHAT_BOT_ACCEPT = 21112;
  public static final int MSG_CHAT_BOT_RESPONSE = 21113;
  public static final int MSG_CHAT_BOT_TIMEOUT = 21114;

    /**
     * The private constructor keeps other classes from creating or extending MessageTypes, so its
     * constants are only read statically.
     */
    private MessageTypes() {
    }
}
