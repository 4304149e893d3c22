package com.talvitia.ycy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a server call: state is the transport result (0 ok, -1 failed, else the HTTP status),
 * result the response body, data what a task parsed from it. The getters read the body's top level.
 */
public class DataResult {
	public int state = 0;
	public String result;
	public Object data;
	public boolean hitCache = false;

	public int getErrCode() {
		return getInt("ErrCode");
	}

	public String getErrMsg() {
		return getString("ErrMsg");
	}

	/**
	 * Each getter parses the whole body again. A body that is not a JSON object, or a missing key,
	 * throws a RuntimeException.
	 */
	public int getInt(String key) {
		try {
			return new JSONObject(result).getInt(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String getString(String key) {
		try {
			return new JSONObject(result).getString(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike the other getters, this one passes the JSONException on to the caller.
	 */
	public Object get(String key) throws JSONException {
		return new JSONObject(result).get(key);
	}
}
