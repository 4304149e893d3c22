/*
 * Converts JSON arrays and objects from the org.json library into the app's domain objects, one
 * static parser per type. Each parser reads a fixed set of keys with the strict getters, so a
 * missing key or a value of the wrong type throws JSONException. That exception is caught and the
 * whole result becomes null, never a partial list. getHomeColumns is the only method that calls
 * the others: it reads each column's Kind and hands its BizData array to the matching list parser.
 * The methods share no state and can be called in any order.
 */
package com.talvitia.ycy.vo;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so every method depends only on its argument, and one thread's parsing cannot
 * affect another's.
 */
public class JsonUtil {
	/**
	 * Builds one Banner per element, keeping the array's order; an empty array gives an empty
	 * list. A null array throws NullPointerException from res.length(), which is not caught
	 * because only JSONException is handled.
	 */
	public static ArrayList<Banner> getBanners(JSONArray res) {
		ArrayList<Banner> list = null;
		try {
			list = new ArrayList<Banner>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				Banner banner = new Banner();
				banner.setId(tmp.getInt("Id"));
				banner.setImageUrl(tmp.getString("ImageUrl"));
				banner.setTarget(tmp.getString("Target"));
				banner.setData(tmp.getString("Data"));
				list.add(banner);
			}
			return list;
		} catch (JSONException e) {
		}
		// Reached only after a JSONException, and the banners parsed so far are dropped; for
		// example, if the third element lacks Target, the first two are lost and the caller gets
		// null.
		return null;
	}

	/**
	 * Works the same way as getBanners, for City records; Flag must be readable as an integer.
	 */
	public static ArrayList<City> getCities(JSONArray res) {
		ArrayList<City> list = null;
		try {
			list = new ArrayList<City>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				City c = new City();
				c.setFlag(tmp.getInt("Flag"));
				c.setProvince(tmp.getString("Province"));
				c.setCity(tmp.getString("City"));
				list.add(c);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Reads the same ten keys as getEmotionPacks for a single object but never reads Images, so
	 * setImages is not called on the returned pack.
	 */
	public static EmotionPack getEmotionPack(JSONObject tmp) {
		EmotionPack pack = null;
		try {
			pack = new EmotionPack();
			pack.setId(tmp.getInt("Id"));
			pack.setName(tmp.getString("Name"));
			pack.setName2(tmp.getString("Name2"));
			pack.setIntro(tmp.getString("Intro"));
			pack.setBannerUrl(tmp.getString("BannerUrl"));
			pack.setCover(tmp.getString("Cover"));
			pack.setIsVIP(tmp.getInt("IsVIP"));
			pack.setIsCustom(tmp.getInt("IsCustom"));
			pack.setZanCount(tmp.getInt("ZanCount"));
			pack.setCaiCount(tmp.getInt("CaiCount"));
			return pack;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * getHomeColumns uses this parser for both the emotion and emotion2 kinds.
	 */
	public static ArrayList<EmotionPack> getEmotionPacks(JSONArray res) {
		ArrayList<EmotionPack> list = null;
		try {
			list = new ArrayList<EmotionPack>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				EmotionPack pack = new EmotionPack();
				pack.setId(tmp.getInt("Id"));
				pack.setName(tmp.getString("Name"));
				pack.setName2(tmp.getString("Name2"));
				pack.setIntro(tmp.getString("Intro"));
				pack.setBannerUrl(tmp.getString("BannerUrl"));
				pack.setCover(tmp.getString("Cover"));
				pack.setIsVIP(tmp.getInt("IsVIP"));
				pack.setIsCustom(tmp.getInt("IsCustom"));
				pack.setZanCount(tmp.getInt("ZanCount"));
				pack.setCaiCount(tmp.getInt("CaiCount"));

				// Images is optional. When it is absent, or present but not an array (a string,
				// for example), setImages is not called and parsing continues; only a JSON array
				// is read.
				if (tmp.has("Images")) {
					Object obj = tmp.get("Images");
					if (obj instanceof JSONArray) {
						ArrayList<String> imgList = new ArrayList<String>();
						JSONArray array = tmp.getJSONArray("Images");
						for (int j = 0; j < array.length(); j++) {
							// Every element must be readable as a string; one bad element makes
							// the whole call return null, not just this pack.
							imgList.add(array.getString(j));
						}
						pack.setImages(imgList);
					}
				}
				list.add(pack);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * TransRect and Frames are kept as raw strings and not parsed here; FrameRate must be readable
	 * as an integer.
	 */
	public static ArrayList<Emotion> getEmotions(JSONArray res) {
		ArrayList<Emotion> list = null;
		try {
			list = new ArrayList<Emotion>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				Emotion em = new Emotion();
				em.setId(tmp.getInt("Id"));
				em.setImageUrl(tmp.getString("ImageUrl"));
				em.setImageUrl2(tmp.getString("ImageUrl2"));
				em.setTransRect(tmp.getString("TransRect"));
				em.setFrameRate(tmp.getInt("FrameRate"));
				em.setFrames(tmp.getString("Frames"));

				list.add(em);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Reads the same keys as getHanddrawn, once for each array element.
	 */
	public static ArrayList<Handdrawn> getHanddrawns(JSONArray res) {
		ArrayList<Handdrawn> list;
		try {
			list = new ArrayList<Handdrawn>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				Handdrawn handdrawn = new Handdrawn();
				handdrawn.setId(tmp.getInt("Id"));
				handdrawn.setName(tmp.getString("Name"));
				handdrawn.setIntro(tmp.getString("Intro"));
				handdrawn.setBannerUrl(tmp.getString("BannerUrl"));
				handdrawn.setImageUrl(tmp.getString("ImageUrl"));
				handdrawn.setFormat(tmp.getString("Format"));
				handdrawn.setPixels(tmp.getString("Pixels"));
				handdrawn.setDrawTime(tmp.getString("DrawTime"));
				handdrawn.setRemark(tmp.getString("Remark"));

				handdrawn.setBuyMode(tmp.getInt("BuyMode"));
				// Price is narrowed from double to float, so a value such as 19.9 is stored as the
				// nearest float, about 19.899999.
				handdrawn.setPrice((float) tmp.getDouble("Price"));
				handdrawn.setMoney(tmp.getInt("Money"));

				list.add(handdrawn);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Parses a single Handdrawn object; any missing key returns null instead of a partly filled
	 * object.
	 */
	public static Handdrawn getHanddrawn(JSONObject tmp) {
		Handdrawn handdrawn = null;
		try {
			handdrawn = new Handdrawn();
			handdrawn.setId(tmp.getInt("Id"));
			handdrawn.setName(tmp.getString("Name"));
			handdrawn.setIntro(tmp.getString("Intro"));
			handdrawn.setBannerUrl(tmp.getString("BannerUrl"));
			handdrawn.setImageUrl(tmp.getString("ImageUrl"));
			handdrawn.setFormat(tmp.getString("Format"));
			handdrawn.setPixels(tmp.getString("Pixels"));
			handdrawn.setDrawTime(tmp.getString("DrawTime"));
			handdrawn.setRemark(tmp.getString("Remark"));

			handdrawn.setBuyMode(tmp.getInt("BuyMode"));
			handdrawn.setPrice((float) tmp.getDouble("Price"));
			handdrawn.setMoney(tmp.getInt("Money"));
			return handdrawn;
		} catch (JSONException e) {

		}
		return null;
	}

	/**
	 * Reads the same keys as getCustomization, once for each element; getHomeColumns uses it for
	 * the custom kind.
	 */
	public static ArrayList<Customization> getCustomizations(JSONArray res) {
		ArrayList<Customization> list;
		try {
			list = new ArrayList<Customization>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				Customization customization = new Customization();
				customization.setId(tmp.getInt("Id"));
				customization.setName(tmp.getString("Name"));
				customization.setIntro(tmp.getString("Intro"));
				customization.setBannerUrl(tmp.getString("BannerUrl"));
				customization.setImageUrl(tmp.getString("ImageUrl"));
				customization.setMaterial(tmp.getString("Material"));
				customization.setSpecification(tmp.getString("Specification"));
				customization.setRemark(tmp.getString("Remark"));
				customization.setTransRect(tmp.getString("TransRect"));

				customization.setBuyMode(tmp.getInt("BuyMode"));
				customization.setPrice((float) tmp.getDouble("Price"));
				customization.setMoney(tmp.getInt("Money"));

				list.add(customization);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Parses a single Customization object; as in getHanddrawn, Price is narrowed to float and any
	 * JSONException gives null.
	 */
	public static Customization getCustomization(JSONObject tmp) {
		Customization customization = null;
		try {
			customization = new Customization();
			customization.setId(tmp.getInt("Id"));
			customization.setName(tmp.getString("Name"));
			customization.setIntro(tmp.getString("Intro"));
			customization.setBannerUrl(tmp.getString("BannerUrl"));
			customization.setImageUrl(tmp.getString("ImageUrl"));
			customization.setMaterial(tmp.getString("Material"));
			customization.setSpecification(tmp.getString("Specification"));
			customization.setRemark(tmp.getString("Remark"));
			customization.setTransRect(tmp.getString("TransRect"));

			customization.setBuyMode(tmp.getInt("BuyMode"));
			customization.setPrice((float) tmp.getDouble("Price"));
			customization.setMoney(tmp.getInt("Money"));

			return customization;
		} catch (JSONException e) {

		}
		return null;
	}

	/**
	 * Builds the home screen columns: each column gets Title and Kind, and its BizData array is
	 * parsed into items that match that Kind.
	 */
	public static ArrayList<HomeColumn> getHomeColumns(JSONArray res) {
		ArrayList<HomeColumn> columns;
		try {
			columns = new ArrayList<HomeColumn>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				HomeColumn col = new HomeColumn();
				col.setTitle(tmp.getString("Title"));
				col.setKind(tmp.getString("Kind"));

				// BizData is read before Kind is checked, so every column needs a BizData array
				// even when its Kind is not one of the four handled. Such a column is still added,
				// but with no data set.
				JSONArray array = tmp.getJSONArray("BizData");
				// Kind is compared exactly and is case-sensitive; emotion and emotion2 are parsed
				// the same way.
				if ("emotion".equals(col.getKind())) {
					// The nested parser returns null after its own JSONException, and calling
					// toArray on that null throws NullPointerException. The catch below does not
					// handle it, so it passes to the caller.
					col.setData(getEmotionPacks(array).toArray());
				} else if ("emotion2".equals(col.getKind())) {
					col.setData(getEmotionPacks(array).toArray());
				} else if ("handdrawn".equals(col.getKind())) {
					col.setData(getHanddrawns(array).toArray());
				} else if ("custom".equals(col.getKind())) {
					col.setData(getCustomizations(array).toArray());
				}
				columns.add(col);
			}
			return columns;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Reads the same keys as getUserContent, once for each element; AddTime is kept as a string
	 * and not parsed as a date.
	 */
	public static ArrayList<UserContent> getUserContents(JSONArray res) {
		ArrayList<UserContent> list;
		try {
			list = new ArrayList<UserContent>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				UserContent uc = new UserContent();
				uc.setId(tmp.getInt("Id"));
				uc.setUserId(tmp.getInt("UserId"));
				uc.setType(tmp.getInt("Type"));
				uc.setName(tmp.getString("Name"));
				uc.setLinkId(tmp.getInt("LinkId"));
				uc.setImageUrl(tmp.getString("ImageUrl"));
				uc.setOrderNo(tmp.getString("OrderNo"));
				uc.setContentData(tmp.getString("ContentData"));
				uc.setAddTime(tmp.getString("AddTime"));

				list.add(uc);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Sets the result to null in the catch and returns at one point instead of two; callers still
	 * get null on any JSONException.
	 */
	public static UserContent getUserContent(JSONObject tmp) {
		UserContent uc = null;
		try {
			uc = new UserContent();
			uc.setId(tmp.getInt("Id"));
			uc.setUserId(tmp.getInt("UserId"));
			uc.setType(tmp.getInt("Type"));
			uc.setName(tmp.getString("Name"));
			uc.setLinkId(tmp.getInt("LinkId"));
			uc.setImageUrl(tmp.getString("ImageUrl"));
			uc.setOrderNo(tmp.getString("OrderNo"));
			uc.setContentData(tmp.getString("ContentData"));
			uc.setAddTime(tmp.getString("AddTime"));
		} catch (JSONException e) {
			uc = null;
		}

		return uc;
	}

	/**
	 * Amount is narrowed from double to float, as Price is in the product parsers; a missing State
	 * or Body gives null.
	 */
	public static UserOrder getUserOrder(JSONObject tmp) {
		UserOrder order;
		try {
			order = new UserOrder();
			order.setOrderNo(tmp.getString("OrderNo"));
			order.setType(tmp.getInt("Type"));
			order.setBody(tmp.getString("Body"));
			order.setBuyMode(tmp.getInt("BuyMode"));
			order.setAmount((float) tmp.getDouble("Amount"));
			order.setState(tmp.getInt("State"));
			return order;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Readed is kept as an integer, not converted to a boolean; Username must be present on every
	 * message.
	 */
	public static ArrayList<Message> getMessages(JSONArray res) {
		ArrayList<Message> list;
		try {
			list = new ArrayList<Message>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				Message msg = new Message();
				msg.setId(tmp.getInt("Id"));
				msg.setUserId(tmp.getInt("UserId"));
				msg.setToUser(tmp.getInt("ToUser"));
				msg.setTitle(tmp.getString("Title"));
				msg.setContent(tmp.getString("Content"));
				msg.setAddTime(tmp.getString("AddTime"));
				msg.setReaded(tmp.getInt("Readed"));
				msg.setUsername(tmp.getString("Username"));
				list.add(msg);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Reads the same keys as getAddress, once for each element; IsDefault stays an integer as it
	 * is received.
	 */
	public static ArrayList<AddressInfo> getAddresses(JSONArray res) {
		ArrayList<AddressInfo> list;
		try {
			list = new ArrayList<AddressInfo>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				AddressInfo address = new AddressInfo();
				address.setId(tmp.getInt("Id"));
				address.setConsignee(tmp.getString("Consignee"));
				address.setCellphone(tmp.getString("Cellphone"));
				address.setProvince(tmp.getString("Province"));
				address.setCity(tmp.getString("City"));
				address.setAddress(tmp.getString("Address"));
				address.setIsDefault(tmp.getInt("IsDefault"));
				list.add(address);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Parses a single address object; any missing key, even one such as Cellphone, returns null.
	 */
	public static AddressInfo getAddress(JSONObject tmp) {
		AddressInfo info;
		try {
			info = new AddressInfo();
			info.setId(tmp.getInt("Id"));
			info.setConsignee(tmp.getString("Consignee"));
			info.setCellphone(tmp.getString("Cellphone"));
			info.setProvince(tmp.getString("Province"));
			info.setCity(tmp.getString("City"));
			info.setAddress(tmp.getString("Address"));
			info.setIsDefault(tmp.getInt("IsDefault"));
			return info;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Each element needs Name, both image URLs and TransRect; TransRect is kept as a raw string.
	 */
	public static ArrayList<GameImage> getGameImages(JSONArray res) {
		ArrayList<GameImage> list;
		try {
			list = new ArrayList<GameImage>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				GameImage gimg = new GameImage();
				gimg.setId(tmp.getInt("Id"));
				gimg.setName(tmp.getString("Name"));
				gimg.setImageUrl(tmp.getString("ImageUrl"));
				gimg.setImageUrl2(tmp.getString("ImageUrl2"));
				gimg.setTransRect(tmp.getString("TransRect"));
				list.add(gimg);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Declared to return List rather than ArrayList, but builds the same kind of list; each frame
	 * needs Id, ImageUrl and TransRect.
	 */
	public static List<GifImageFrame> getGifImageFrames(JSONArray res) {
		ArrayList<GifImageFrame> list;
		try {
			list = new ArrayList<GifImageFrame>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject tmp = res.getJSONObject(i);
				GifImageFrame gimg = new GifImageFrame();
				gimg.setId(tmp.getInt("Id"));
				gimg.setImageUrl(tmp.getString("ImageUrl"));
				gimg.setTransRect(tmp.getString("TransRect"));
				list.add(gimg);
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}
}
