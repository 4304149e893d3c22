/*
 * Checks that JsonUtil turns server JSON into each domain object, field by field, without
 * Robolectric. Fixtures are written with single quotes and turned into JSON by obj and arr, which
 * swap every single quote for a double quote before parsing. A quote inside a string value is
 * written as \\' in the source, so after the swap it is an escaped double quote: CONTENT's
 * ContentData parses to the text ["u.gif"]. Most tests parse a list and check its first element,
 * then parse one object alone for one field.
 */
package com.talvitia.ycy.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvitia.ycy.domain.AddressInfo;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.City;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.GameImage;
import com.talvitia.ycy.domain.GifImageFrame;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.domain.HomeColumn;
import com.talvitia.ycy.domain.Message;
import com.talvitia.ycy.domain.UserContent;
import com.talvitia.ycy.domain.UserOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

// android-all's org.json is plain Java, so these run on the JVM without Robolectric.
public class JsonUtilTest {
	/**
	 * The cover ends in .gif and the pack is expected to report isGif.
	 */
	private static final String PACK = "{'Id':7,'Name':'Cats','Name2':'sub','Intro':'in','BannerUrl':'b.jpg',"
			+ "'Cover':'c.gif','IsVIP':1,'IsCustom':0,'ZanCount':3,'CaiCount':2}";
	private static final String HANDDRAWN = "{'Id':4,'Name':'Portrait','Intro':'in','BannerUrl':'b.jpg','ImageUrl':'h.png',"
			+ "'Format':'A4','Pixels':'800x600','DrawTime':'3d','Remark':'r','BuyMode':3,'Price':12.5,'Money':30}";
	private static final String CUSTOM = "{'Id':5,'Name':'Mug','Intro':'in','BannerUrl':'b.jpg','ImageUrl':'m.png',"
			+ "'Material':'clay','Specification':'300ml','Remark':'r','TransRect':'{}','BuyMode':1,'Price':9.9,'Money':0}";
	private static final String CONTENT = "{'Id':9,'UserId':2,'Type':1,'Name':'Mine','LinkId':7,'ImageUrl':'u.gif',"
			+ "'OrderNo':'','ContentData':'[\\'u.gif\\']','AddTime':'2015-03-08 12:00:00'}";
	private static final String ADDRESS = "{'Id':3,'Consignee':'Li','Cellphone':'13800138000','Province':'P','City':'C',"
			+ "'Address':'Road 1','IsDefault':1}";

	private static JSONObject obj(String json) throws Exception {
		// Every single quote is replaced, so a fixture cannot hold a literal apostrophe.
		return new JSONObject(json.replace('\'', '"'));
	}

	private static JSONArray arr(String json) throws Exception {
		return new JSONArray(json.replace('\'', '"'));
	}

	@Test
	public void banners() throws Exception {
		Banner b = JsonUtil.getBanners(arr("[{'Id':1,'ImageUrl':'a.jpg','Target':'url','Data':'http://x/'}]")).get(0);
		assertEquals(1, b.getId());
		assertEquals("url", b.getTarget());
		assertEquals("http://x/", b.getData());
	}

	@Test
	public void cities() throws Exception {
		City c = JsonUtil.getCities(arr("[{'Flag':0,'Province':'P','City':'C'}]")).get(0);
		assertEquals(0, c.getFlag());
		assertEquals("P", c.getProvince());
		assertEquals("C", c.getCity());
	}

	@Test
	public void emotionPacksWithOptionalImagesAndAllOrNothing() throws Exception {
		EmotionPack p = JsonUtil.getEmotionPack(obj(PACK));
		assertEquals(7, p.getId());
		assertEquals("Cats", p.getName());
		assertEquals("sub", p.getName2());
		assertEquals("c.gif", p.getCover());
		assertEquals(1, p.getIsVIP());
		assertEquals(3, p.getZanCount());
		assertTrue(p.isGif());
		// A pack with an Images array and one without both parse.
		String withImages = PACK.replace("}", ",'Images':['a.png']}");
		assertEquals(2, JsonUtil.getEmotionPacks(arr("[" + withImages + "," + PACK + "]")).size());
		// One element lacking the other fields makes the whole call return null, not a shorter
		// list.
		assertNull(JsonUtil.getEmotionPacks(arr("[" + PACK + ",{'Id':8}]")));
	}

	@Test
	public void emotions() throws Exception {
		Emotion e = JsonUtil.getEmotions(arr("[{'Id':1,'ImageUrl':'e.png','ImageUrl2':'t.gif','TransRect':'',"
				+ "'FrameRate':10,'Frames':'[]'}]")).get(0);
		assertEquals(1, e.getId());
		assertEquals("t.gif", e.getImageUrl2());
		assertEquals(10, e.getFrameRate());
		assertEquals("[]", e.getFrames());
		// ImageUrl is a .png, and the emotion is expected not to be a gif although ImageUrl2 ends
		// in .gif.
		assertTrue(!e.isGif());
	}

	@Test
	public void handdrawns() throws Exception {
		Handdrawn h = JsonUtil.getHanddrawns(arr("[" + HANDDRAWN + "]")).get(0);
		assertEquals("Portrait", h.getName());
		assertEquals("3d", h.getDrawTime());
		assertEquals(3, h.getBuyMode());
		// A delta of 0 is an exact match; 12.5 is exact in float.
		assertEquals(12.5f, h.getPrice(), 0);
		assertEquals(30, JsonUtil.getHanddrawn(obj(HANDDRAWN)).getMoney());
	}

	@Test
	public void customizations() throws Exception {
		Customization c = JsonUtil.getCustomizations(arr("[" + CUSTOM + "]")).get(0);
		assertEquals("Mug", c.getName());
		assertEquals("300ml", c.getSpecification());
		assertEquals("{}", c.getTransRect());
		// With delta 0 this holds only if the parsed price rounds to the same float as the literal
		// 9.9f.
		assertEquals(9.9f, c.getPrice(), 0);
		assertEquals(5, JsonUtil.getCustomization(obj(CUSTOM)).getId());
	}

	@Test
	public void homeColumnsHoldTheItemsOfTheirKind() throws Exception {
		// Each column's Kind names the type of its BizData items; the casts below fail if an item
		// is built as another type.
		JSONArray cols = arr("[{'Title':'Hot','Kind':'emotion','BizData':[" + PACK + "]},"
				+ "{'Title':'Draw','Kind':'handdrawn','BizData':[" + HANDDRAWN + "]},"
				+ "{'Title':'Make','Kind':'custom','BizData':[" + CUSTOM + "]}]");
		HomeColumn col = JsonUtil.getHomeColumns(cols).get(0);
		assertEquals("Hot", col.getTitle());
		assertEquals("emotion", col.getKind());
		assertEquals(7, ((EmotionPack) col.getData()[0]).getId());
		assertEquals(4, ((Handdrawn) JsonUtil.getHomeColumns(cols).get(1).getData()[0]).getId());
		assertEquals(5, ((Customization) JsonUtil.getHomeColumns(cols).get(2).getData()[0]).getId());
	}

	@Test
	public void userContents() throws Exception {
		UserContent u = JsonUtil.getUserContents(arr("[" + CONTENT + "]")).get(0);
		assertEquals(9, u.getId());
		// The escaped quotes come back as plain double quotes.
		assertEquals("[\"u.gif\"]", u.getContentData());
		assertEquals("2015-03-08 12:00:00", u.getAddTime());
		assertTrue(u.isGif());
		assertEquals("Mine", JsonUtil.getUserContent(obj(CONTENT)).getName());
	}

	@Test
	public void userOrder() throws Exception {
		// Amount 10.5 is exact in float, so the delta of 0 below holds.
		UserOrder o = JsonUtil.getUserOrder(obj("{'OrderNo':'N1','Type':0,'Body':'VIP','BuyMode':1,'Amount':10.5,'State':0}"));
		assertEquals("N1", o.getOrderNo());
		assertEquals("VIP", o.getBody());
		assertEquals(10.5f, o.getAmount(), 0);
		assertEquals(0, o.getState());
	}

	@Test
	public void messages() throws Exception {
		Message m = JsonUtil.getMessages(arr("[{'Id':6,'UserId':0,'ToUser':2,'Title':'T','Content':'C',"
				+ "'AddTime':'2015-03-08 12:00:00','Readed':0,'Username':'svc'}]")).get(0);
		assertEquals(6, m.getId());
		// A UserId of 0 is kept as 0.
		assertEquals(0, m.getUserId());
		assertEquals("T", m.getTitle());
		assertEquals("svc", m.getUsername());
	}

	@Test
	public void addresses() throws Exception {
		AddressInfo a = JsonUtil.getAddresses(arr("[" + ADDRESS + "]")).get(0);
		assertEquals("Li", a.getConsignee());
		assertEquals("Road 1", a.getAddress());
		assertEquals(1, a.getIsDefault());
		// The single-object parser gives the same Id as the list parser.
		assertEquals(3, JsonUtil.getAddress(obj(ADDRESS)).getId());
	}

	@Test
	public void gameImages() throws Exception {
		GameImage g = JsonUtil.getGameImages(arr("[{'Id':2,'Name':'n','ImageUrl':'g.png','ImageUrl2':'t.png',"
				+ "'TransRect':'{}'}]")).get(0);
		assertEquals(2, g.getId());
		assertEquals("t.png", g.getImageUrl2());
		assertEquals("{}", g.getTransRect());
	}

	@Test
	public void gifImageFrames() throws Exception {
		GifImageFrame f = JsonUtil.getGifImageFrames(arr("[{'Id':1,'ImageUrl':'f.png','TransRect':''}]")).get(0);
		assertEquals("f.png", f.getImageUrl());
		// An empty TransRect comes back as an empty string, not null.
		assertEquals("", f.getTransRect());
	}
}
