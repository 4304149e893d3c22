/*
 * Keeps the favourites as a singleton list, read lazily from preferences on first use. After that,
 * every change rewrites the whole array. Stored strings become single emotions and objects become
 * packs. Entries are matched by getId, both to reject duplicates and to delete.
 */
package com.talvitia.ycy;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.Favorite;
import com.talvitia.ycy.vo.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favourites, kept on the device as a JSON array, newest first: an image path for a single
 * emotion (type 0), the pack's fields for a pack (type 1).
 */
public class FavoriteManager {
	private static FavoriteManager INSTANCE = new FavoriteManager();
	private List<Favorite> favorites;

	public static FavoriteManager getInstance() {
		return INSTANCE;
	}

	private SharedPreferences getPrefs() {
		return MyApplication.getCurrent().getSharedPreferences("favorites", Context.MODE_PRIVATE);
	}

	private List<Favorite> load() {
		// Loaded once per process; later calls work on the in-memory list.
		if (favorites == null) {
			favorites = new ArrayList<Favorite>();
			// If the stored JSON breaks partway, the entries read before the error are kept and
			// the rest are lost.
			try {
				JSONArray array = new JSONArray(getPrefs().getString("favorites", "[]"));
				for (int i = 0; i < array.length(); i++) {
					Object o = array.get(i);
					// Any entry that is not a string is cast to JSONObject and read as a pack.
					favorites.add(o instanceof String ? new Favorite((String) o)
							: new Favorite(JsonUtil.getEmotionPack((JSONObject) o)));
				}
			} catch (JSONException e) {
			}
		}
		return favorites;
	}

	/**
	 * Writes the whole list in its current order, newest first.
	 */
	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (Favorite f : favorites) {
				EmotionPack p = f.getPack();
				// A single emotion stores only its image URL; a pack stores the object below.
				if (f.getType() == 0) {
					array.put(f.getImageUrl());
				} else {
					array.put(new JSONObject().put("Id", p.getId()).put("Name", p.getName())
							.put("Name2", p.getName2()).put("Intro", p.getIntro())
							.put("BannerUrl", p.getBannerUrl()).put("Cover", p.getCover())
							.put("IsVIP", p.getIsVIP()).put("IsCustom", p.getIsCustom())
							.put("ZanCount", p.getZanCount()).put("CaiCount", p.getCaiCount()));
				}
			}
		} catch (JSONException e) {
		}
		// commit writes synchronously before returning.
		getPrefs().edit().putString("favorites", array.toString()).commit();
	}

	private void add(Favorite fav) {
		for (Favorite f : load()) {
			// An existing id makes the call a no-op, and the old entry keeps its place rather than
			// moving to the front.
			if (f.getId().equals(fav.getId())) {
				return;
			}
		}
		// Index 0 keeps the list newest first.
		favorites.add(0, fav);
		save();
	}

	public void saveEmotion(String imageUrl) {
		add(new Favorite(imageUrl));
	}

	public void saveEmotionPack(EmotionPack pack) {
		add(new Favorite(pack));
	}

	public boolean checkFavorite(EmotionPack pack) {
		for (Favorite f : load()) {
			if (f.getType() == 1 && f.getPack().getId() == pack.getId()) {
				return true;
			}
		}
		return false;
	}

	public void deleteFavorite(Set<String> ids) {
		List<Favorite> list = load();
		// Runs backwards so a removal does not shift entries still to be checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (ids.contains(list.get(i).getId())) {
				list.remove(i);
			}
		}
		save();
	}

	public List<Favorite> getFavorites() {
		// A new list, so callers cannot change the cache's order or contents; the Favorite objects
		// are shared.
		return new ArrayList<Favorite>(load());
	}

	public List<Favorite> getFavorites(int type) {
		List<Favorite> list = new ArrayList<Favorite>();
		for (Favorite f : load()) {
			if (f.getType() == type) {
				list.add(f);
			}
		}
		return list;
	}
}
