/*
 * Holds one device's push registration data (identity, token and server address) and sends bind,
 * unbind and rename requests to that server on background threads. A constructor calls an init
 * overload, which stores the fields and adds dashes to certain 15-character uids. setPushServer
 * may then replace the server address, either by matching the uid prefix against limit or by
 * looking it up through HiUID. bind, unbind and UpdateName each start a HiThread subclass that
 * builds a token string, calls HiPushAPI with the current server and reports through OnPushResult.
 * The one-element SubID array is shared by every request: it is handed to the register and bind
 * calls, and its first element is then read as the subscription id.
 */
package com.velrevia.push;

import android.content.Context;

import com.velrevia.base.HiLog;
import com.velrevia.base.HiThread;
import com.velrevia.getuid.HiUID;

import java.util.Locale;

public class HiPushSDK {
	/**
	 * Result codes passed as the third argument of pushBindResult; NULL_TOKEN comes only from
	 * bind, when the token is null or shorter than two characters.
	 */
	public final static int PUSH_RESULT_SUCESS = 0;
	public final static int PUSH_RESULT_FAIL = -1;//失败
	public final static int PUSH_RESULT_NULL_TOKEN = -2;//失败

	/**
	 * Operation codes passed as the second argument of pushBindResult, so the listener can tell
	 * which request finished.
	 */
	public final static int PUSH_TYPE_BIND = 0;
	public final static int PUSH_TYPE_UNBIND = 1;
	public final static int PUSH_TYPE_UPNAME = 2;
	/**
	 * UID 前缀：命中时直接使用传入的推送服务器地址
	 * */
	public final static String[] limit = { "AAAA", "BBBB", "CCCC", "DDDD", "EEEE",
			"FFFF", "GGGG", "HHHH", "IIII", "JJJJ", "KKKK", "XXXX", "YYYY",
			"ZZZZ", "AAES", "DEAA", "FDTAA","SECRUI",
			"NNNN", "WWWW", "TTTT", "UUUU", "SSSS", "PPPP", "AABB", "AACC","SSAA","AADD","SSAE"};

	/**
	 * Server address that every request is sent to; init overwrites it with a non-null pushServer
	 * and setPushServer may replace it again, so it holds the last value either of them set.
	 */
	private String HI_SERVER_MOBILE_IP_NEW = "203.0.113.1";

	/**
	 * An array rather than an int so the HiPushAPI register and bind calls can receive it; element
	 * 0 is read afterwards as the id, and unbind and UpdateName store their argument here before
	 * starting their threads.
	 */
	private int SubID[] = new int[1];
	private String pushname = null;
	private String uid = null;
	private String company = null;
	private String token = null;
	private String devname = null;
	/**
	 * Static, so the last constructor given a Context sets it for every instance; the local uid
	 * lookup in setPushServer runs only when it is non-null.
	 */
	private static Context mContext;
	private OnPushResult onPushResult;
	/**
	 * Receives the subscription id, a PUSH_TYPE_* code and a PUSH_RESULT_* code; thread results
	 * arrive on the worker thread, but bind reports a missing token on the caller's thread.
	 */
	public interface OnPushResult{
		void pushBindResult(int subid, int type, int result);
	}
	/**
	 * init must run before setPushServer, because setPushServer parses the uid that init stores
	 * and may add dashes to; with a null pushServer the lookup is skipped.
	 */
	public HiPushSDK(Context context, String token, String uid, String company, String pushname, String devname, OnPushResult onPushResult, String pushServer) {
		mContext = context;
		HiLog.e(uid+":::"+pushServer+":::"+pushname+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		init(token, uid, company, pushname, devname, onPushResult, pushServer);
		if(pushServer != null){
			setPushServer(pushServer);	
		}
	}
	
	public HiPushSDK(Context context, String token, String uid, String company, String pushname, OnPushResult onPushResult, String pushServer) {
		mContext = context;
		HiLog.e(uid+":::"+pushServer+":::"+pushname+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		init(token, uid, company, pushname, onPushResult, pushServer);
		if(pushServer != null){
			setPushServer(pushServer);	
		}
	}
	
	/**
	 * Leaves mContext unchanged, so the HiUID fallback in setPushServer works only if an earlier
	 * instance supplied a Context.
	 */
	public HiPushSDK(String token, String uid, String company, OnPushResult onPushResult, String pushServer){
		HiLog.e(uid+":::"+pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		init(token, uid, company, onPushResult, pushServer);
		if(pushServer != null){
			setPushServer(pushServer);	
		}
	}
	/**
	 * Never calls setPushServer, so the server keeps its field default.
	 */
	public HiPushSDK(String token, String uid, String company, OnPushResult onPushResult){
		init(token, uid, company, onPushResult, null);
	}

	/**
	 * Picks the server from the uid prefix before its first dash. A prefix listed in limit
	 * (compared ignoring case) takes pushServer as given; any other prefix is looked up with
	 * HiFindUid_2M, then with HiFindUidPush if that fails and a Context is known. If no step
	 * yields an address, the current value stays. uid must be non-null, since indexOf is called on
	 * it.
	 */
	public void setPushServer(String pushServer){
		HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		String p2ptmp = null;
		int[] p2pinfo;
		int index = uid.indexOf("-");

		int i = 0;

		// The uid needs a dash, the prefix before the first one must be at most 6 characters, and
		// the uid at least 6. Otherwise the server set by init stays in place.
		if (index < 0 || index > 6 || uid.length() < 6) {

			return;
		}
		// For "AAAA-123456-ABCDE" the index is 4 and the prefix is "AAAA", which matches limit[0];
		// a uid with seven or more characters before its first dash has already returned at the
		// check above.
		String prefix = uid.substring(0, index);
		for (i = 0; i < limit.length; i++) {
			if (prefix.equalsIgnoreCase(limit[i])) {
				HI_SERVER_MOBILE_IP_NEW = pushServer;
				HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
				break;
			}
		}
		// i equals limit.length only when the loop finished without a match; a match breaks out
		// early and so skips the lookup.
		if (i == limit.length) {
			p2pinfo = new int[4];
			p2ptmp = HiUID.HiFindUid_2M(prefix, p2pinfo, 0);
			HiLog.e("setPushServer    setPushServer" + p2pinfo[0] + "::"
					+ p2pinfo[1] + "::" + p2pinfo[2]+";;;;"+p2ptmp, 1, 0);
			// The first lookup counts as failed when it returns null or leaves p2pinfo[2] at -1;
			// only then is isExistCreat given the Context and the second lookup tried.
			if ((p2pinfo[2] == -1) || (p2ptmp == null)) {
				if (mContext != null) {
					HiUID.isExistCreat(mContext);
					p2ptmp = HiUID.HiFindUidPush(prefix, 0);
					if (p2ptmp != null) {
						HiLog.e("setPushServer"+p2ptmp+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
						HI_SERVER_MOBILE_IP_NEW = p2ptmp;
						return;
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				HiLog.e("setPushServer"+p2ptmp+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
				HI_SERVER_MOBILE_IP_NEW = p2ptmp;
				return;
			}
		}
	}
	/**
	 * Works like setPushServer(String), except that checktype 1 takes pushServer without looking
	 * at the uid, and identy is passed to both HiUID lookups.
	 */
	public void setPushServer(String pushServer, int checktype, int identy){

		HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		if(checktype == 1){
			HI_SERVER_MOBILE_IP_NEW = pushServer;
			return;
		}
		String p2ptmp = null;
		int[] p2pinfo;
		int index = uid.indexOf("-");

		int i = 0;

		if (index < 0 || index > 6 || uid.length() < 6) {

			return;
		}
		String prefix = uid.substring(0, index);
		for (i = 0; i < limit.length; i++) {
			if (prefix.equalsIgnoreCase(limit[i])) {
				HI_SERVER_MOBILE_IP_NEW = pushServer;
				HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
				break;
			}
		}
		if (i == limit.length) {
			p2pinfo = new int[4];
			p2ptmp = HiUID.HiFindUidEXT_2M(prefix, p2pinfo, 0, identy);
			HiLog.e("setPushServer    setPushServer" + p2pinfo[0] + "::"
					+ p2pinfo[1] + "::" + p2pinfo[2], 1, 0);
			if ((p2pinfo[2] == -1) || (p2ptmp == null)) {
				if (mContext != null) {
					HiUID.isExistCreat(mContext);
					p2ptmp = HiUID.HiFindUidPush(prefix, identy);
					if (p2ptmp != null) {
						HiLog.e(p2ptmp+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
						HI_SERVER_MOBILE_IP_NEW = p2ptmp;
						return;
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				HiLog.e(p2ptmp+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
				HI_SERVER_MOBILE_IP_NEW = p2ptmp;
				return;
			}
		}
	}
	public String getPushServer(){
		return  HI_SERVER_MOBILE_IP_NEW;
	}
	public void SetPushDevName(String devname){
		this.devname = devname;
	}
	public String GetPushDevName(){
		return this.devname;
	}
	public void SetPushName(String pushname){
		this.pushname = pushname;
	}

	/**
	 * Stores the arguments and normalizes the uid. A 15-character uid starting with one of
	 * fourteen prefixes gets two dashes: "AAAA123456ABCDE" becomes "AAAA-123456-ABCDE", because
	 * the second insert at 11 already counts the first dash. Without a dash, setPushServer returns
	 * early. A non-null pushServer replaces the current server.
	 */
	public void init(String token, String uid, String company, OnPushResult onPushResult, String pushServer) {
		this.token = token;
		this.uid = uid;
		if (uid != null && uid.length() == 15) {
			String sub = uid.substring(0, 4);
			if (sub.equalsIgnoreCase("AAAA")
					|| sub.equalsIgnoreCase("BBBB")
					|| sub.equalsIgnoreCase("CCCC")
					|| sub.equalsIgnoreCase("DDDD")
					|| sub.equalsIgnoreCase("EEEE")
					|| sub.equalsIgnoreCase("FFFF")
					|| sub.equalsIgnoreCase("GGGG")
					|| sub.equalsIgnoreCase("HHHH")
					|| sub.equalsIgnoreCase("IIII")
					|| sub.equalsIgnoreCase("JJJJ")
					|| sub.equalsIgnoreCase("KKKK")
					|| sub.equalsIgnoreCase("XXXX")
					|| sub.equalsIgnoreCase("YYYY")
					|| sub.equalsIgnoreCase("ZZZZ")) {
				StringBuffer sb = new StringBuffer(uid);
				sb.insert(4, "-");
				sb.insert(11, "-");
				this.uid = sb.toString();
			}
		}
		this.company = company;
		this.onPushResult = onPushResult;
		HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		if(pushServer != null){
			HI_SERVER_MOBILE_IP_NEW = pushServer;
		}
	}

	/**
	 * Same as the five-argument init, but also stores pushname, which switches every token string
	 * to the format that carries the language code.
	 */
	public void init(String token, String uid, String company, String pushname, OnPushResult onPushResult, String pushServer) {
		this.token = token;
		this.uid = uid;
		if (uid != null && uid.length() == 15) {
			String sub = uid.substring(0, 4);
			if (sub.equalsIgnoreCase("AAAA")
					|| sub.equalsIgnoreCase("BBBB")
					|| sub.equalsIgnoreCase("CCCC")
					|| sub.equalsIgnoreCase("DDDD")
					|| sub.equalsIgnoreCase("EEEE")
					|| sub.equalsIgnoreCase("FFFF")
					|| sub.equalsIgnoreCase("GGGG")
					|| sub.equalsIgnoreCase("HHHH")
					|| sub.equalsIgnoreCase("IIII")
					|| sub.equalsIgnoreCase("JJJJ")
					|| sub.equalsIgnoreCase("KKKK")
					|| sub.equalsIgnoreCase("XXXX")
					|| sub.equalsIgnoreCase("YYYY")
					|| sub.equalsIgnoreCase("ZZZZ")) {
				StringBuffer sb = new StringBuffer(uid);
				sb.insert(4, "-");
				sb.insert(11, "-");
				this.uid = sb.toString();
			}
		}
		this.company = company;
		this.onPushResult = onPushResult;
		this.pushname = pushname;
		HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		if(pushServer != null){
			HI_SERVER_MOBILE_IP_NEW = pushServer;
		}
	}
	/**
	 * Same again, but also stores devname, which makes ThreadBindExt use the combined
	 * bind-and-name call.
	 */
	public void init(String token, String uid, String company, String pushname, String devname, OnPushResult onPushResult, String pushServer) {
		this.token = token;
		this.uid = uid;
		if (uid != null && uid.length() == 15) {
			String sub = uid.substring(0, 4);
			if (sub.equalsIgnoreCase("AAAA")
					|| sub.equalsIgnoreCase("BBBB")
					|| sub.equalsIgnoreCase("CCCC")
					|| sub.equalsIgnoreCase("DDDD")
					|| sub.equalsIgnoreCase("EEEE")
					|| sub.equalsIgnoreCase("FFFF")
					|| sub.equalsIgnoreCase("GGGG")
					|| sub.equalsIgnoreCase("HHHH")
					|| sub.equalsIgnoreCase("IIII")
					|| sub.equalsIgnoreCase("JJJJ")
					|| sub.equalsIgnoreCase("KKKK")
					|| sub.equalsIgnoreCase("XXXX")
					|| sub.equalsIgnoreCase("YYYY")
					|| sub.equalsIgnoreCase("ZZZZ")) {
				StringBuffer sb = new StringBuffer(uid);
				sb.insert(4, "-");
				sb.insert(11, "-");
				this.uid = sb.toString();
			}
		}
		this.company = company;
		this.onPushResult = onPushResult;
		this.pushname = pushname;
		this.devname = devname;
		HiLog.e(pushServer+":::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
		if(pushServer != null){
			HI_SERVER_MOBILE_IP_NEW = pushServer;
		}
	}
	/**
	 * A token shorter than two characters is refused at once on the calling thread with
	 * PUSH_RESULT_NULL_TOKEN and the current SubID[0], which is 0 unless set earlier; otherwise
	 * ThreadBindExt does the work and reports from its own thread.
	 */
	public void bind() {
		if(token != null && token.length() > 1){
			HiLog.e("bind", 1, 0);
			new ThreadBindExt().startThread();
		}else{
			HiLog.v("bind token null", 1, 1);
			if(onPushResult != null){
				onPushResult.pushBindResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_NULL_TOKEN);
			}
		}

	}

	/**
	 * A subID of 1 or less goes through ThreadUnBind, which registers again to get an id before
	 * unbinding; a larger subID is unbound directly by ThreadUnBindExt. SubID[0] is set first
	 * because both threads read it.
	 */
	public void unbind(int subID) {
		HiLog.e("unbind", 1, 0);
		SubID[0] = subID;
		if (subID <= 1) {
			new ThreadUnBind().startThread();
		}else{
			new ThreadUnBindExt().startThread();
		}
	}
	/**
	 * The id and name go into shared fields that the thread reads only when it runs, so another
	 * call made before then changes what gets sent.
	 */
	public void UpdateName(int subID, String devName){
		HiLog.e("UpdateName", 1, 0);
		SubID[0] = subID;
		devname= devName;
		new ThreadUpdateName().startThread();
	}
	
	/**
	 * Drops the report when no listener was given.
	 */
	private void callbackPushResult(int subid, int type, int result){
		if(onPushResult != null){
			onPushResult.pushBindResult(subid, type, result);
		}
	}

	/**
	 * Builds the token string from the current fields: with pushname null it is a fixed leading
	 * word plus company, ":android:" and token. Otherwise pushname "p", company "c", token "t" and
	 * a French locale give "p:c:android:t&language=3". devname decides between the plain bind and
	 * the bind-and-name call.
	 */
	private class ThreadBindExt extends HiThread{
		@Override
		public void run() {
			String tokenname = null;

			if (pushname == null) {
				tokenname = "xinge:" + company + ":android:" + token;
			} else {
				tokenname = pushname + ":" + company + ":android:" + token+"&language="+JudgeSelfLanguage();
			}
			HiLog.e(tokenname+"::::::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);

			int result = -1;
			if (devname == null) {
				result = HiPushAPI.HIPUSHBindExt(uid, tokenname, SubID, HI_SERVER_MOBILE_IP_NEW);
			} else {
				result = HiPushAPI.HIPUSHBindAndName(uid, tokenname, devname, SubID, HI_SERVER_MOBILE_IP_NEW);
			}
			HiLog.e("tomas bind SubID:" + SubID[0] + "server ip "+HI_SERVER_MOBILE_IP_NEW, 1, 0);

			// Success needs both a zero return and a positive SubID[0]; a zero return that leaves
			// the id at 0 or below is still reported as failure.
			if (result == 0) {
				if(SubID[0] <= 0){
					callbackPushResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_FAIL);
				}else{

					callbackPushResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_SUCESS);
				}
			} else {
				callbackPushResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_FAIL);
			}
		}
	}
	/**
	 * Two-step bind: registers first to fill SubID, and calls HIPUSHBind only when the returned id
	 * is positive.
	 */
	private class ThreadBind extends HiThread{
		@Override
		public void run() {
			String tokenname = null;

			if (pushname == null) {
				tokenname = "xinge:" + company + ":android:" + token;
			} else {
				tokenname = pushname + ":" + company + ":android:" + token+"&language="+JudgeSelfLanguage();
			}
			HiLog.e(tokenname+"::::::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);

			int result = HiPushAPI.HIPUSHRegist(uid, tokenname, SubID, HI_SERVER_MOBILE_IP_NEW);
			if(SubID[0] <= 0){
				callbackPushResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_FAIL);
			}else{
				result = HiPushAPI.HIPUSHBind(SubID[0], tokenname, HI_SERVER_MOBILE_IP_NEW);
				if (result == 0) {
					callbackPushResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_SUCESS);
				} else {
					callbackPushResult(SubID[0], PUSH_TYPE_BIND, PUSH_RESULT_FAIL);
				}
			}
		}
	}
	/**
	 * Unbinds the id already in SubID[0] with a single call and no registration; any nonzero
	 * return is reported as failure.
	 */
	private class ThreadUnBindExt extends HiThread{
		@Override
		public void run() {
			String tokenname = null;

			if (pushname == null) {
				tokenname = "xinge:" + company + ":android:" + token;
			} else {
				tokenname = pushname + ":" + company + ":android:" + token+"&language="+JudgeSelfLanguage();
			}
			HiLog.e(tokenname+"::::::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
			HiLog.e("tomas unbind SubID:" + SubID[0] + "server ip "+HI_SERVER_MOBILE_IP_NEW, 1, 0);
			int result = HiPushAPI.HIPUSHUnBindExt( tokenname, SubID[0], HI_SERVER_MOBILE_IP_NEW);
			HiLog.e("unbind SubID:" + SubID[0], 1, 0);
			if (result == 0) {
				callbackPushResult(SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_SUCESS);
			} else {
				callbackPushResult(SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_FAIL);
			}
		}
	}
	/**
	 * Registering first overwrites SubID[0] with the id the call gives back; if that id is not
	 * positive, unbind failure is reported without calling HIPUSHUnBind.
	 */
	private class ThreadUnBind extends HiThread{
		@Override
		public void run() {
			String tokenname = null;

			if (pushname == null) {
				tokenname = "xinge:" + company + ":android:" + token;
			} else {
				tokenname = pushname + ":" + company + ":android:" + token+"&language="+JudgeSelfLanguage();
			}
			int result = HiPushAPI.HIPUSHRegist(uid, tokenname, SubID, HI_SERVER_MOBILE_IP_NEW);
			if(SubID[0] <= 0){
				callbackPushResult(SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_FAIL);
			}else{
				result = HiPushAPI.HIPUSHUnBind(SubID[0], tokenname, HI_SERVER_MOBILE_IP_NEW);
				if (result == 0) {
					callbackPushResult(SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_SUCESS);
				} else {
					callbackPushResult(SubID[0], PUSH_TYPE_UNBIND, PUSH_RESULT_FAIL);
				}
			}
		}
	}
	/**
	 * Sends devname for the id in SubID[0] and reports the result as PUSH_TYPE_UPNAME; the token
	 * string is built the same way as in the bind threads.
	 */
	private class ThreadUpdateName extends HiThread{
		@Override
		public void run() {
			String tokenname = null;

			if (pushname == null) {
				tokenname = "xinge:" + company + ":android:" + token;
			} else {
				tokenname = pushname + ":" + company + ":android:" + token+"&language="+JudgeSelfLanguage();
			}
			HiLog.e(tokenname+"::::::::"+HI_SERVER_MOBILE_IP_NEW, 1, 0);
			HiLog.e("tomas unbind SubID:" + SubID[0] + "server ip "+HI_SERVER_MOBILE_IP_NEW, 1, 0);
			int result = HiPushAPI.HIPUSHUpLoadName(tokenname, devname, SubID[0], HI_SERVER_MOBILE_IP_NEW);
			HiLog.e("unbind SubID:" + SubID[0], 1, 0);
			if (result == 0) {
				callbackPushResult(SubID[0], PUSH_TYPE_UPNAME, PUSH_RESULT_SUCESS);
			} else {
				callbackPushResult(SubID[0], PUSH_TYPE_UPNAME, PUSH_RESULT_FAIL);
			}
		}
	}
	/**
	 * Maps the default locale's language code to a PUSH_LANGUAGE_* value, so "ja" gives 8. default
	 * shares the "en" branch, so any unlisted code gives English (0), and "zh" gives simplified
	 * Chinese whatever the region. The null check keeps the string switch from throwing.
	 */
	private int JudgeSelfLanguage() {
		int language = 0;
		String selfLanguage = Locale.getDefault().getLanguage();
		if (selfLanguage != null) {
			switch (selfLanguage) {
				default:
				case "en":

					language = PUSH_LANGUAGE_English;
					break;
				case "zh":
					language = PUSH_LANGUAGE_SimplifiedChinese;
					break;
				case "fr":
					language = PUSH_LANGUAGE_French;
					break;
				case "de":
					language = PUSH_LANGUAGE_German;
					break;
				case "pt":
					language = PUSH_LANGUAGE_Portugal;
					break;
				case "ko":
					language = PUSH_LANGUAGE_Korean;
					break;
				case "es":
					language = PUSH_LANGUAGE_Spanish;
					break;
				case "ja":
					language = PUSH_LANGUAGE_Japanese;
					break;
				case "it":
					language = PUSH_LANGUAGE_Italian;
					break;
				case "tr":
					language = PUSH_LANGUAGE_Turkish;
					break;
				case "th":
					language = PUSH_LANGUAGE_Thai;
					break;
				case "vi":
					language = PUSH_LANGUAGE_Vietnam;
					break;
				case "pl":
					language = PUSH_LANGUAGE_Polish;
					break;
				case "ru":
					language = PUSH_LANGUAGE_Russian;
					break;
			}
		}

		return language;
	}
    /**
     * 语言包含 中文，英文，繁体中文，法文，德文，葡萄牙文，韩文，西班牙文，日文，意大利文，土耳其文，泰文，越南文，波兰文，俄文
     */

    public final static int PUSH_LANGUAGE_English = 0;
    /**
     * These numbers are sent after "&language=" in the token string, so changing one changes what
     * the server receives for that language.
     */
    public final static int PUSH_LANGUAGE_SimplifiedChinese = 1;
    public final static int PUSH_LANGUAGE_TraditionalChinese = 2;
    public final static int PUSH_LANGUAGE_French = 3;
    public final static int PUSH_LANGUAGE_German = 4;
    public final static int PUSH_LANGUAGE_Spanish = 5;
    public final static int PUSH_LANGUAGE_Portugal = 6;
    public final static int PUSH_LANGUAGE_Korean = 7;
    public final static int PUSH_LANGUAGE_Japanese = 8;
    public final static int PUSH_LANGUAGE_Italian = 9;
    public final static int PUSH_LANGUAGE_Turkish = 10;
    public final static int PUSH_LANGUAGE_Thai = 11;
    public final static int PUSH_LANGUAGE_Vietnam = 12;
    public final static int PUSH_LANGUAGE_Polish = 13;
    public final static int PUSH_LANGUAGE_Russian = 14;
}
