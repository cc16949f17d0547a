/*
 * Builds server addresses. The web and message hosts come from a saved HttpConfig, loaded lazily
 * and moved over from an older storage key, and the web host has a built-in default. Every API
 * endpoint is that host plus a fixed path. getUrl turns a relative or prefixed path into a full
 * address according to its prefix, and getImgUrl first adds resize parameters for the image hosts.
 * The endpoint strings are computed once, at class initialization, so setWebServerUrl later
 * affects getUrl and getWebServerUrl but not those fields.
 */
package cn.dorneza.daydayup.http;

import cn.dorneza.all.model.HttpConfig;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.StringUtil;

import java.text.MessageFormat;

public class HttpUrl {
	
	/**列表每页数据*/
	public static final int PAGE_SIZE = 15;
	
	/**
	 * Read from string resources when the class loads; qiniu_ paths are appended to it directly,
	 * with no separator added.
	 */
	private static String QiniuServerUrl = StringUtil.getString(R.string.host_qiniu);

	private static String QiniuChatServerUrl = StringUtil.getString(R.string.host_qiniuchat);

	/**
	 * An empty value means not yet loaded; the getter calls getServerUrl to fill it.
	 */
	private static String MsgServerUrl = "";
	/**
	 * Must stay declared before the endpoint fields: static initializers run in textual order and
	 * those fields call getWebServerUrl, so an initializer placed after them would overwrite the
	 * loaded host with an empty string.
	 */
	private static String WebServerUrl = "";
	
	/**
	 * With a saved web host H, this holds H followed by "/Api/SysConfig/GetVersion" from class
	 * initialization on.
	 */
	public static String new_getVersion = getWebServerUrl() + "/Api/SysConfig/GetVersion";
	
	public static String new_getClassFilesList = getWebServerUrl() + "/Api/ClassFiles/GetClassFilesList";

	public static String new_getFeedBackList = getWebServerUrl() + "/Api/Feedback/GetFeedBackList";
	public static String new_createFeedBack = getWebServerUrl() + "/Api/Feedback/CreateFeedback";
	
	public static String new_getCourseList = getWebServerUrl() + "/Api/Course/GetCourseList";
	public static String new_getCourseDetail = getWebServerUrl() + "/Course/Details";
	
	public static String new_getCookBookList = getWebServerUrl() + "/Api/CookBook/GetCookBookList";
	public static String new_getCookBookDetail = getWebServerUrl() + "/CookBook/Details";
	
	public static String new_getCompany = getWebServerUrl() + "/Api/Company/GetCompany";
	
	public static String new_user_login = getWebServerUrl() + "/Api/User/Login";
	public static String new_user_logout = getWebServerUrl() + "/Api/User/LoginOut";
	public static String new_user_relogin = getWebServerUrl() + "/Api/User/ReLogin";
	public static String new_user_getinfo = getWebServerUrl() + "/Api/User/GetUserInfo";
	public static String new_user_updatehead = getWebServerUrl() + "/Api/User/UpdateUserHeaderImg";
	public static String new_user_updateBgImg = getWebServerUrl() + "/Api/User/UpdateFamilyInfo";
	public static String new_user_updateTeacher = getWebServerUrl() + "/Api/User/UpdateTeacherInfo";
	public static String new_user_updateStudent = getWebServerUrl() + "/Api/User/UpdateStudentInfo";
	public static String new_user_updatePassWord = getWebServerUrl() + "/Api/User/UpdatePassWord";
	public static String new_user_changeStudent = getWebServerUrl() + "/Api/User/ChangeDefaultStudent";
	public static String new_user_changeClass = getWebServerUrl() + "/Api/User/ChangeDefaultClass";
	
	public static String new_forget_getCode = getWebServerUrl() + "/Api/VCode/GetCode";
	public static String new_forget_checkCode = getWebServerUrl() + "/Api/VCode/CheckCode";
	public static String new_forget_resetpwd = getWebServerUrl() + "/Api/User/ResetPassWord";
	
	public static String new_user_getPubGroup = getWebServerUrl() + "/Api/User/GetPubGroup";
	
	public static String new_getBroadCastList = getWebServerUrl() + "/Api/BroadCast/GetBroadCastList";
	public static String new_getBroadCastReplyList = getWebServerUrl() + "/Api/BroadCast/GetBroadCastReplyList";
	public static String new_getBroadCastDetails = getWebServerUrl() + "/Api/BroadCast/GetBroadCastDetails";
	public static String new_createBroadCast = getWebServerUrl() + "/Api/BroadCast/NewCreateBroadCast";
	public static String new_replyBroadCast = getWebServerUrl() + "/Api/BroadCast/CreateBroadCastReply";
	
	public static String new_createReceipt = getWebServerUrl() + "/Api/BroadCast/CreateReceipt";
	public static String new_getReceiptList = getWebServerUrl() + "/Api/BroadCast/GetReceiptList";
	public static String new_getNotReceiptList = getWebServerUrl() + "/Api/BroadCast/GetNotReceiptList";
	
	public static String new_getMicroBlogList = getWebServerUrl() + "/Api/MicroBlog/GetMicroBlogList";
	public static String new_getMicroBlogReplyList = getWebServerUrl() + "/Api/MicroBlog/GetMicroBlogReplyList";
	
	public static String new_createTopic = getWebServerUrl() + "/Api/MicroBlog/CreateMicroBlog";
	public static String new_replyTopic = getWebServerUrl() + "/Api/MicroBlog/ReplyTopic";
	public static String new_replyToReply = getWebServerUrl() + "/Api/MicroBlog/ReplyToReply";
	public static String new_deleteTopic = getWebServerUrl() + "/Api/MicroBlog/DeleteMicroBlog";
	public static String new_deleteReply = getWebServerUrl() + "/Api/MicroBlog/DeleteReply";
	public static String new_collectMicroBlog = getWebServerUrl() + "/Api/MicroBlog/CollectMicroBlog";
	public static String new_cancleCollect = getWebServerUrl() + "/Api/MicroBlog/CancleCollect";
	public static String new_deleteSubReply = getWebServerUrl() + "/Api/MicroBlog/DeleteReplyReply";
	
	public static String new_likeMicroBlog = getWebServerUrl() + "/Api/MicroBlog/CreateMicroBlogPraise";
	public static String new_cancelLike = getWebServerUrl() + "/Api/MicroBlog/CancelMicroBlogPraise";
	
	public static String new_getClassTeacherAndParent = getWebServerUrl() + "/Api/User/GetClassTeacherAndParent";
	public static String new_getClassMember = getWebServerUrl() + "/Api/User/GetClassMember";
	
	public static String new_getNewsType = getWebServerUrl() + "/Api/News/NewGetNewsType";
	public static String new_getNewsList = getWebServerUrl() + "/Api/News/GetNewsList";
	public static String new_getNewsDetail = getWebServerUrl() + "/News/Details";
	public static String new_getLastNews = getWebServerUrl() + "/Api/News/NewGetLastNews";
	
	public static String new_getRequestList = getWebServerUrl() + "/Api/LeaveRequst/GetRequestList";
	public static String new_getRequestDetail = getWebServerUrl() + "/LeaveRequst/Details";
	public static String new_RequestSign = getWebServerUrl() + "/Api/LeaveRequst/Sign";
	public static String new_RequestAudit = getWebServerUrl() + "/Api/LeaveRequst/Audit";
	public static String new_RequestDetele = getWebServerUrl() + "/Api/LeaveRequst/Detele";
	
	public static String new_getCardScanList = getWebServerUrl() + "/Api/Card/GetCardScanList";
	public static String new_postScanData = getWebServerUrl() + "/Api/Card/ScanData";
	
	public static String AppStore_Url = "http://www.server.example/Business/Sys/funGrid.aspx";
	public static String Download_Url = "/appinfo/download.html";
	
	
	public static String getUrl(String url){
		
		if(StringUtil.isEmpty(url)){
			url = getWebServerUrl();
		}else if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("www.")){
			if(url.startsWith("www.")){
				url =  "http://"+url;
			}
		}else if(url.startsWith("qiniu_")){
			// qiniu image host
			url = QiniuServerUrl+ url;
		}else if(url.startsWith("chat_")){
			// qiniu chat host
			url = QiniuChatServerUrl + url;
		}else{
			url = getWebServerUrl()+url;
		}
		return url;
	}
	
	/**
	 * Returns an empty string for empty input. For qiniu_ and chat_ keys the resize query is added
	 * before getUrl picks the host: "qiniu_a.jpg" with 200 and 100 becomes
	 * "qiniu_a.jpg?imageView/2/w/200/h/100" and then gets the image host in front.
	 */
	public static String getImgUrl(String url, int width, int height){
		String imgUrl = "";

		if(StringUtil.isEmpty(url)){
			return imgUrl;
		} else {
			if(url != null && (url.startsWith("qiniu_") || url.startsWith("chat_"))){
				// The # pattern writes numbers without grouping separators, so a width of 1200
				// stays 1200 rather than 1,200.
				url = MessageFormat.format("{0}?imageView/2/w/{1,number,#}/h/{2,number,#}", url, width, height);
			}		
			imgUrl = getUrl(url);
		}
		
		return imgUrl;
	}
	
	/**
	 * There is no built-in fallback here: the value stays empty if no config has been saved.
	 */
	public static String getMsgServerUrl() {
		if (StringUtil.isEmpty(MsgServerUrl)){
			getServerUrl();
		}
		return MsgServerUrl;
	}

	/**
	 * Values are used exactly as given; an empty one makes the next getMsgServerUrl read the saved
	 * config again.
	 */
	public static void setMsgServerUrl(String msgServerUrl) {
		HttpUrl.MsgServerUrl = msgServerUrl;
	}
	
	/**
	 * First reads the old key with a null class argument. If a config is found there, it is saved
	 * under new_Config.dat and the old entry is cleared, so later calls find only the new key. The
	 * host values change only when a config exists.
	 */
	private static void getServerUrl(){
		HttpConfig cfg = (HttpConfig)LocalCookie.getObject("Config.dat", null);
		// migrate Config.dat to new_Config.dat
		if (cfg == null){
			cfg = (HttpConfig)LocalCookie.getObject("new_Config.dat", HttpConfig.class);
		} else {
			LocalCookie.saveObject(null, "Config.dat");
			LocalCookie.saveObject(cfg, "new_Config.dat");
		}
		
		if (cfg != null){
			MsgServerUrl = cfg.getMsgServerUrl();
			WebServerUrl = cfg.getWebServerUrl();
		}
	}
	
	/**
	 * Reloads from the saved config while the value is empty, then falls back to the built-in
	 * default host when the config gives none.
	 */
	public static String getWebServerUrl() {
		if (StringUtil.isEmpty(WebServerUrl)){
			getServerUrl();
		}
		if (StringUtil.isEmpty(WebServerUrl)){
			WebServerUrl = "http://www.server.example:30005";
		}
		return WebServerUrl;
	}

	/**
	 * Values are used exactly as given; an empty one makes the next getWebServerUrl reload the
	 * config or use the default.
	 */
	public static void setWebServerUrl(String webServerUrl) {
		HttpUrl.WebServerUrl = webServerUrl;
	}
}
