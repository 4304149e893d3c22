/*
 * Calls DataClient directly. A success and a server-side error both come back with state 0 and the
 * server's ErrCode and message. With the network switched off, a request that once succeeded
 * returns its earlier result flagged hitCache, while one that only ever got an error returns state
 * -1. The login test checks that a wrong password leaves the user signed out, and that a good one
 * keeps the token, user id, masked nickname and last login for the next start.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.talvitia.utils.MD5Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataClientTest extends AppTestCase {

	@Test
	public void answersArePassedOnAndTheLastGoodCopyServesOffline() throws Exception {
		DataClient dc = DataClient.getInstance();
		DataResult ok = dc.getEmotionDetail(3);
		assertEquals(0, ok.state);
		assertEquals(0, ok.getErrCode());
		assertEquals(3, ((JSONObject) ok.get("Pack")).getInt("Id"));
		// Pack 999 gets ErrCode 1 with state 0: the request itself went through, and the error is
		// the server's.
		DataResult missing = dc.getEmotionDetail(999);
		assertEquals(0, missing.state);
		assertEquals(1, missing.getErrCode());
		assertEquals("表情包不存在", missing.getErrMsg());

		// Clearing the active network makes the client treat the device as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		DataResult offline = dc.getEmotionDetail(3);
		assertEquals(0, offline.state);
		assertTrue(offline.hitCache);
		assertEquals(ok.result, offline.result);
		// The 999 request only ever got an error answer, so offline there is nothing to serve and
		// the state is -1.
		assertEquals(-1, dc.getEmotionDetail(999).state);
	}

	@Test
	public void loginKeepsTheSession() throws Exception {
		register("13800001311");
		UserContext.getInstance().signOut();
		DataClient dc = DataClient.getInstance();
		// The password is sent as its MD5 string, the same form the good login below uses.
		assertEquals("密码不正确", dc.login("13800001311", MD5Util.getMD5String("wrong"), "", "0").getErrMsg());
		assertFalse(UserContext.getInstance().isLogged());

		DataResult ok = dc.login("13800001311", MD5Util.getMD5String(PASSWD), "", "0");
		assertEquals(0, ok.getErrCode());
		UserContext.getInstance().init(RuntimeEnvironment.getApplication()); // as the next start reads it
		assertEquals(ok.getString("Token"), UserContext.getInstance().getToken());
		assertEquals(ok.getInt("UserId"), UserContext.getInstance().getUserId());
		// The nickname hides the middle four digits of the mobile: 13800001311 becomes
		// 138****1311.
		assertEquals("138****1311", UserContext.getInstance().getNickname());
		assertEquals("13800001311", UserContext.getInstance().getLastLogin());
	}
}
