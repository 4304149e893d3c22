/*
 * Wraps server actions in methods that each build a query string naming the action in _n and pass
 * it to one of three private HTTP helpers. The helpers turn every outcome into a DataResult rather
 * than throwing. Account calls read the session token from UserContext at call time. login and
 * register also copy the returned token and profile into UserContext, so later token-based calls
 * depend on them having succeeded. Many read methods share one cache pattern: look up a LocalCache
 * entry and send its MD5 as md5hash. They store a fresh successful body, and fall back to the
 * stored copy when the request fails or Global reports no network.
 */
package com.talvitia.ycy;

import android.net.Uri;
import android.util.Log;

import com.talvitia.TalviTiaClient;
import com.talvitia.http.HttpRequest;
import com.talvitia.http.HttpUploadItem;
import com.talvitia.utils.MD5Util;
import com.talvitia.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-request state of its own; session, client, cache and network data all come from the
 * UserContext, TalviTiaClient, LocalCache and Global singletons at the moment each method runs.
 */
public class DataClient {
	private static final String TAG = "ycy";
	/**
	 * Set by the first getInstance call and reused afterwards.
	 */
	private static DataClient _instance = null;
	
	private DataClient() {
	}
	
	/**
	 * Returns the shared instance, creating it on first use; the private constructor means this is
	 * the only way to obtain one.
	 */
	public static DataClient getInstance() {
		if (_instance == null) {
			_instance = new DataClient();
		}
		return _instance;
	}
	
	/**
	 * Read on every call rather than stored, so a token set by a later login or register is picked
	 * up immediately.
	 */
	private String getUserToken() {
		return UserContext.getInstance().getToken();
	}
	/**
	 * Sent as clientid in the login, register and resetPasswd queries.
	 */
	private int getClientId() {		
		return TalviTiaClient.getInstance().getClientId();
	}
	/**
	 * Goes through the multipart helper with an empty field map, so the returned state depends on
	 * whether a non-empty body came back, not on a status code.
	 */
	public DataResult uploadAvatar(HttpUploadItem item) {
		String query = "_n=uploadavatar&token=" + getUserToken();
		ArrayList<HttpUploadItem> itemList = new ArrayList<HttpUploadItem>();
		itemList.add(item);
		return httpPost(query, new HashMap<String, String>(), itemList);
	}
	/**
	 * Caller-supplied fields travel in the POST body; only the action and token are in the URL.
	 */
	public DataResult doFeedback(HashMap<String, String> params) {
		String query = "_n=dofeedback&token=" + getUserToken();
		return httpPost(query, params);
	}
	/**
	 * Password and code go in the POST body while mobile, mode and client id go in the URL. On
	 * success the returned Token, UserId, Nickname, IsVip and VipEndTime replace the session in
	 * UserContext, which every later token-based call reads.
	 */
	public DataResult login(String mobile, String passwd, String code, String mode) {
		DataResult result = new DataResult();
		try {
			String query = String.format("_n=userlogin&mobile=%s&mode=%s&clientid=%d", 
					mobile, mode, getClientId());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("passwd", passwd);
			params.put("code", code);
			result = httpPost(query, params);
			// Both checks are needed: state 0 only means the exchange worked, while the error code
			// carries the server's answer; the session is replaced only when both are 0.
			if (result.state == 0 && result.getErrCode() == 0) {
				String token = result.getString("Token");
				int userId = result.getInt("UserId");
				String nickname = result.getString("Nickname");
				int isVip = result.getInt("IsVip");
				String vipEndTime = result.getString("VipEndTime");
				// The mobile stored is the argument passed in, not a value read from the response.
				UserContext.getInstance().signIn(token, userId, nickname, isVip, vipEndTime, mobile);
			}
		} catch(Exception e) {
			// Reached if reading a field or signing in throws; state is then forced to -1 even
			// though the request itself returned 0, so callers treat the login as failed.
			Log.e(TAG, e.toString());
			result.state = -1;
		}
		return result;
	}
	
	/**
	 * Despite sharing a name with UserContext.signIn, this only sends the token in a GET and does
	 * not touch UserContext.
	 */
	public DataResult signIn() {
		String query = "_n=usersignin&token=" + getUserToken();
		return httpGet(query);
	}
	
	/**
	 * A token-only GET; any VIP state in the response is not copied into UserContext here.
	 */
	public DataResult upgradeVip() {
		String query = "_n=userupgrade&token=" + getUserToken();
		return httpGet(query);
	}
	
	/**
	 * Same flow as login with code and passwd in the body and no mode; a successful registration
	 * signs the new user in at once.
	 */
	public DataResult register(String mobile, String code, String passwd) {
		DataResult result = new DataResult();
		try {
			String query = String.format("_n=userregister&mobile=%s&clientid=%d", mobile, getClientId());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("code", code);
			params.put("passwd", passwd);
			result = httpPost(query, params);
			if (result.state == 0 && result.getErrCode() == 0) {
				String token = result.getString("Token");
				int userId = result.getInt("UserId");
				String nickname = result.getString("Nickname");
				int isVip = result.getInt("IsVip");
				String vipEndTime = result.getString("VipEndTime");
				UserContext.getInstance().signIn(token, userId, nickname, isVip, vipEndTime, mobile);
			}
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			result.state = -1;
		}
		return result;
	}
	/**
	 * Unlike login and register it leaves UserContext unchanged whatever the outcome.
	 */
	public DataResult resetPasswd(String mobile, String code, String passwd) {
		String query = String.format("_n=resetpasswd&mobile=%s&clientid=%d", mobile, getClientId());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		params.put("passwd", passwd);
		return httpPost(query, params);
	}
	/**
	 * The map is posted as the body as given; nothing is cached or copied back into UserContext.
	 */
	public DataResult updateUser(Map<String, String> params) {
		String query = "_n=userupdate&token=" + getUserToken();
		return httpPost(query, params);
	}
	/**
	 * Sends no token, so it works before sign-in; mobile and kind are inserted into the query as
	 * given, with no encoding.
	 */
	public DataResult getVerificationCode(String mobile, String kind) {
		String query = String.format("_n=getverificationcode&mobile=%s&kind=%s", mobile, kind);
		return httpGet(query);
	}
	/**
	 * Not cached, so with no network it returns whatever state httpGet produces.
	 */
	public DataResult getUserInfo(int userId) {
		String query = "_n=getuserinfo&token=" + getUserToken() + "&userid=" + userId;
		return httpGet(query);
	}
	/**
	 * The cache-backed read that the later get methods repeat. Online, it sends the MD5 of the
	 * cached text and stores the body when state and error code are both 0. On a transport failure
	 * it substitutes the cached text. Offline, it returns the cached text, or state -1 when none
	 * is stored.
	 */
	public DataResult getCities() {
		// Stays empty when nothing is cached, so the query then ends with an empty md5hash value.
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("cities");
		// Empty and null both count as no cache, so a stored empty string is never hashed or
		// served.
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		// Checked before any request so an offline call returns at once from the cache.
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=getcities&md5hash=" + md5hash;
			result = httpGet(query);
			// State 0 with a nonzero error code is returned as is: the cache is neither updated
			// nor used as a fallback.
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					// Overwrites the previous copy, so the next call's md5hash is computed from
					// this body.
					LocalCache.getInstance().set("cities", result.result);
				}
			} else {
				// Worked case: the cache holds the list, the request throws and httpGet returns
				// state -1. This branch turns that into state 0, hitCache true and the cached
				// text. With no cache the -1 is returned unchanged.
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			// State is not set on the cached path, so it keeps DataResult's default; hitCache
			// tells callers the text came from LocalCache.
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Same cache flow as getCities under key homedata.
	 */
	public DataResult getHomeData() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("homedata");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=gethomedata&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("homedata", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Same flow under its own key homedata2, so it never shares a cached copy with getHomeData.
	 */
	public DataResult getHomeData2() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("homedata2");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=gethomedata2&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("homedata2", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Same cache flow under key searchwords.
	 */
	public DataResult getSearchWords() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("searchwords");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=getsearchwords&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("searchwords", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Same cache flow under key emotions.
	 */
	public DataResult getEmotions() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("emotions");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=getemotions&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("emotions", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Each page has its own cache entry. Page 3 reads and writes emotionlist_3 and sends
	 * _n=getemotionlist&page=3 with that entry's MD5, so pages never overwrite one another.
	 */
	public DataResult getEmotionList(int page) {
		String md5hash = "";
		String key = "emotionlist_" + page;
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=getemotionlist&page=" + page + "&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Not cached and not gated on the network check. Uri.encode escapes the word so spaces or
	 * characters such as & cannot split the query.
	 */
	public DataResult searchEmotion(String word) {
		String query = "_n=searchemotion&word=" + Uri.encode(word);
		return httpGet(query);
	}
	/**
	 * Same cache flow under key customizations.
	 */
	public DataResult getCustomizations() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("customizations");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=getcustomizations&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("customizations", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Keyed by id: id 7 reads and writes customization_7 and sends id=7 with that entry's MD5.
	 */
	public DataResult getCustomization(int id) {
		String md5hash = "";
		String key = "customization_" + id;
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=getcustomization&id=" + id + "&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Same cache flow under key handdrawns.
	 */
	public DataResult getHanddrawns() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("handdrawns");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=gethanddrawns&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("handdrawns", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Keyed like getCustomization, so id 7 uses handdrawn_7.
	 */
	public DataResult getHanddrawn(int id) {
		String md5hash = "";
		String key = "handdrawn_" + id;
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = "_n=gethanddrawn&id=" + id + "&md5hash=" + md5hash;
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Cached per type and per user, e.g. "usercontents_0_12", so one user's copy never serves
	 * another while offline.
	 */
	public DataResult getMyContents(int type) {
		String md5hash = "";
		String key = "usercontents_" + type + "_" + UserContext.getInstance().getUserId();
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		// The token goes in the URL while the cache key uses the user id; both are read from
		// UserContext at call time.
		if (Global.getInstance().networkIsOK()) {
			String query = String.format("_n=getmycontents&token=%s&type=%d&md5hash=%s", getUserToken(), type, md5hash);
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				// The fallback checks only the key, so it serves whatever was last stored for this
				// user id and type.
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * data is placed in the URL as given. The usercontents cache is not touched here;
	 * getMyContents replaces it on its next successful online call.
	 */
	public DataResult deleteContents(int type, String data) {
		String query = String.format("_n=deletecontents&token=%s&type=%d&data=%s", getUserToken(), type, data);
		return httpGet(query);
	}
	/**
	 * Like getMyContents, cached per user under "messages_<userid>".
	 */
	public DataResult getMyMessages() {
		String md5hash = "";
		String key = "messages_" + UserContext.getInstance().getUserId();
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			// Same shape as getMyContents, without a type parameter.
			String query = String.format("_n=getmymessages&token=%s&md5hash=%s", getUserToken(), md5hash);
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Like deleteContents, it leaves the messages cache for getMyMessages to refresh.
	 */
	public DataResult deleteMessages(String data) {
		String query = String.format("_n=deletemessages&token=%s&data=%s", getUserToken(), data);
		return httpGet(query);
	}
	/**
	 * packId is sent as the id parameter of a GET with no body.
	 */
	public DataResult saveAsUserContent(int packId, int type) {
		String query = String.format("_n=saveasusercontent&token=%s&id=%d&type=%d", getUserToken(), packId, type);
		return httpGet(query);
	}
	/**
	 * Keyed by id as emotionpack_<id>, so id 12 uses emotionpack_12; the key name differs from the
	 * action name.
	 */
	public DataResult getEmotionDetail(int id) {
		String key = "emotionpack_" + id;
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = String.format("_n=getemotiondetail&id=%d&md5hash=%s", id, md5hash);
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * A null item selects the form POST, whose state is execute's status. Otherwise the single
	 * file goes through the multipart helper, whose state depends only on getting a non-empty
	 * body.
	 */
	public DataResult submitOrder(Map<String, String> params, HttpUploadItem item) {
		String query = String.format("_n=submitorder&token=%s", getUserToken());
		DataResult result;
		if (item == null) {
			result = httpPost(query, params);
		} else {
			ArrayList<HttpUploadItem> list = new ArrayList<HttpUploadItem>();
			list.add(item);
			result = httpPost(query, params, list);
		}
		return result;
	}
	/**
	 * Order number and pay type go in the URL of a GET; nothing is cached.
	 */
	public DataResult getPaySign(String orderNo, String payType) {
		String query = String.format("_n=getpaysign&token=%s&orderno=%s&paytype=%s", getUserToken(), orderNo, payType);
		return httpGet(query);
	}
	/**
	 * The three trade values go in the POST body; only the action and token are in the URL.
	 */
	public DataResult payComplete(String tradeNo, String thirdNo, String thirdstate) {
		String query = String.format("_n=paycomplete&token=%s", getUserToken());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tradeno", tradeNo);
		params.put("thirdno", thirdNo);
		params.put("thirdstate", thirdstate);
		return httpPost(query, params);
	}
	/**
	 * Never cached, so each call reflects the server's answer at that moment.
	 */
	public DataResult getTradeState(String tradeNo) {
		String query = String.format("_n=gettradestate&token=%s&tradeno=%s", getUserToken(), tradeNo);
		return httpGet(query);
	}
	
	/**
	 * Identifies the sender by the user id from UserContext instead of the token, unlike
	 * doFeedback, which sends the token and arbitrary fields.
	 */
	public DataResult feedback(String content) {
		String query = String.format("_n=feedback&userid=%d", UserContext.getInstance().getUserId());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		return httpPost(query, params);
	}
	
	/**
	 * Like uploadAvatar, but the query carries the user id instead of the token.
	 */
	public DataResult uploadHeadPhoto(HttpUploadItem item) {
		String query = String.format("_n=uploadheadphoto&userid=%d", UserContext.getInstance().getUserId());
		HashMap<String, String> params = new HashMap<String, String>();
		ArrayList<HttpUploadItem> list = new ArrayList<HttpUploadItem>();
		list.add(item);
		return httpPost(query, params, list);
	}
	/**
	 * The three ints become strings through "" + value, so packId 5 is posted as "5", because the
	 * form map holds only strings.
	 */
	public DataResult makeCustomEmotion(int imageId, int packId, int emotionId, String headrect) {
		String query = String.format("_n=makecustomemotion&userid=%d", UserContext.getInstance().getUserId());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("imageid", "" + imageId);
		params.put("packid", "" + packId);
		params.put("emotionid", "" + emotionId);
		params.put("headrect", headrect);
		return httpPost(query, params);
	}
	/**
	 * Both ids arrive as strings and go into the body unchanged, alongside headrect.
	 */
	public DataResult makeGameImage(String gameImgId, String headImgId, String headrect) {
		String query = String.format("_n=makegameimage&userid=%d", UserContext.getInstance().getUserId());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gimgid", gameImgId);
		params.put("imageid", headImgId);
		params.put("headrect", headrect);
		return httpPost(query, params);
	}
	/**
	 * Posts every item in itemlist in one multipart request, with packid and emotions as form
	 * fields.
	 */
	public DataResult saveCustomEmotion(String packId, String emotions, List<HttpUploadItem> itemlist) {
		String query = String.format("_n=savecustomemotion&token=%s", getUserToken());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packid", packId);
		params.put("emotions", emotions);
		return httpPost(query, params, itemlist);
	}
	
	/**
	 * Builds the full URL from the query string through TalviTiaClient and issues a GET. The
	 * response body is read only when execute() returns 0. Any exception is logged and turned into
	 * state -1, so callers never see it.
	 */
	private DataResult httpGet(String query) {
		DataResult result = new DataResult();
		try {
			// Built inside the try, so a failure while building the URL also ends as state -1.
			String url = TalviTiaClient.getInstance().buildRequestUrl(query);
			HttpRequest request = new HttpRequest();
			result.state = request.execute(url);
			if (result.state == 0) {
				result.result = request.getResponse();
			}
		} catch(Exception ex) {
			Log.e(TAG, ex.toString(), ex);
			result.state = -1;
		}
		return result;
	}
	/**
	 * Same shape as httpGet, but params are posted as form fields and state comes from execute's
	 * return value.
	 */
	private DataResult httpPost(String query, Map<String, String> params) {
		DataResult result = new DataResult();
		try {
			String url = TalviTiaClient.getInstance().buildRequestUrl(query);
			HttpRequest request = new HttpRequest();
			result.state = request.execute(url, params);
			// Only state 0 leads to reading the body; any other code leaves result unset.
			if (result.state == 0) {
				result.result = request.getResponse();
			}
		} catch(Exception ex) {
			Log.e(TAG, ex.toString(), ex);
			result.state = -1;
		}
		return result;
	}
	/**
	 * Multipart variant. Here execute returns the body itself, so success is judged by content.
	 * State keeps its default when text comes back and becomes -1 when the body is empty or null.
	 */
	private DataResult httpPost(String query, Map<String, String> params, List<HttpUploadItem> list) {
		DataResult result = new DataResult();
		try {
			String url = TalviTiaClient.getInstance().buildRequestUrl(query);
			HttpRequest request = new HttpRequest();
			String response = request.execute(url, params, list);
			if (!StringUtil.isEmptyOrNull(response)) {
				result.result = response;
			} else {
				result.state = -1;
			}
		} catch(Exception ex) {
			Log.e(TAG, ex.toString(), ex);
			result.state = -1;
		}
		return result;
	}
	/**
	 * Same cache flow under key welcomeimages.
	 */
	public DataResult getWelcomeImages() {
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get("welcomeimages");
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = String.format("_n=getwelcomeimages&md5hash=%s", md5hash); 
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set("welcomeimages", result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Keyed by game number, so gameno a1 uses gameimages_a1; gameno is inserted into the query as
	 * given.
	 */
	public DataResult getGameImages(String gameno) {
		String key = "gameimages_" + gameno;
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = String.format("_n=getgameimages&gameno=%s&md5hash=%s", gameno, md5hash); 
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Cached per user under "addresses_<userid>".
	 */
	public DataResult getMyAddresses() {
		String key = "addresses_" + UserContext.getInstance().getUserId();
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			// Token in the URL and user id in the cache key, both read from UserContext at call
			// time.
			String query = String.format("_n=getmyaddresses&token=%s&md5hash=%s", getUserToken(), md5hash); 
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
	/**
	 * Does not update the addresses cache; getMyAddresses replaces it on its next successful
	 * online call.
	 */
	public DataResult saveAddress(Map<String, String> params) {
		String query = String.format("_n=saveaddress&token=%s", getUserToken());
		return httpPost(query, params);
	}
	/**
	 * A GET carrying the address id; the cached address list is left as is.
	 */
	public DataResult deleteAddress(int addrId) {
		String query = String.format("_n=deleteaddress&token=%s&id=%d", getUserToken(), addrId);
		return httpGet(query);
	}
	/**
	 * Sends no token; packId and like are forwarded as given.
	 */
	public DataResult likeEmotion(int packId, int like) {
		String query = String.format("_n=likeemotion&packid=%d&like=%d", packId, like);
		return httpGet(query);
	}
	/**
	 * Keyed by location, so loc home uses banners_home and each location keeps its own copy and
	 * fallback.
	 */
	public DataResult getBanners(String loc) {
		String key = "banners_" + loc;
		String md5hash = "";
		String cacheValue = LocalCache.getInstance().get(key);
		if (!StringUtil.isEmptyOrNull(cacheValue)) {
			md5hash = MD5Util.getMD5String(cacheValue);
		}
		DataResult result;
		if (Global.getInstance().networkIsOK()) {
			String query = String.format("_n=getbanners&location=%s&md5hash=%s", loc, md5hash); 
			result = httpGet(query);
			if (result.state == 0) {
				if(result.getErrCode() == 0) {
					LocalCache.getInstance().set(key, result.result);
				}
			} else {
				if (!StringUtil.isEmptyOrNull(cacheValue)) {
					result.state = 0;
					result.hitCache = true;
					result.result = cacheValue;
				}
			}
		} else {
			result = new DataResult();
			if (!StringUtil.isEmptyOrNull(cacheValue)) {
				result.hitCache = true;
				result.result = cacheValue;
			} else {
				result.state = -1;	
			}
		}
		return result;
	}
}
