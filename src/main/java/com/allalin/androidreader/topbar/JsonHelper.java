/*
 * Reads values from TOC JSON objects with fallbacks, copies a JSON array without one entry, and
 * splits each table-of-contents article into one article per page. convertToHorizontalOnly walks
 * the articles and, for every page index, calls singlePage once for the portrait pages and once
 * for the landscape pages. Each resulting article therefore holds at most one detail page per
 * orientation. The helpers keep no state, so they can be called in any order.
 */
package com.allalin.androidreader.topbar;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading helpers for the TOC JSON and the bookmark array.
 */
public class JsonHelper {

	/**
	 * A missing key gives the fallback, but a key whose value is not a boolean (or the string
	 * "true" or "false") throws JSONException.
	 */
	public boolean getBool(JSONObject object, String key, boolean fallback) throws JSONException {
		return object.has(key) ? object.getBoolean(key) : fallback;
	}

	/**
	 * A missing key gives "".
	 */
	public String getString(JSONObject object, String key) throws JSONException {
		return object.has(key) ? object.getString(key) : "";
	}

	/**
	 * Unlike the other getters there is no fallback here: a missing key or a non-numeric value
	 * throws JSONException.
	 */
	public int getInt(JSONObject object, String key) throws JSONException {
		return object.getInt(key);
	}

	/**
	 * A copy of the array without the entry at index.
	 */
	public static JSONArray remove(int index, JSONArray array) {
		TMLog.ed(JsonHelper.class, "remove");
		JSONArray result = new JSONArray();
		// An index outside 0..length-1 removes nothing and gives a full copy; later entries shift
		// down, e.g. [a, b, c] with index 1 gives [a, c].
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/**
	 * Splits the TOC like Article.convertToHorizontalOnly: one article per page, named "<name>_<1000 + page>".
	 */
	public static ArrayList<JsonArticle> convertToHorizontalOnly(ArrayList<JsonArticle> articles) {
		TMLog.ed(JsonHelper.class, "convertToHorizontalOnly");
		ArrayList<JsonArticle> result = new ArrayList<JsonArticle>();
		for (JsonArticle article : articles) {
			int portCount = article.getPortPages() != null ? article.getPortPages().getDetailPages().size() : 0;
			int landCount = article.getLandPages() != null ? article.getLandPages().getDetailPages().size() : 0;
			// The larger count is used so that no page is lost; e.g. 3 portrait and 2 landscape
			// pages give 3 articles, the third with null landscape pages.
			int count = Math.max(portCount, landCount);
			for (int i = 0; i < count; i++) {
				JsonArticle single = new JsonArticle();
				single.setShowInScrubber(article.isShowInScrubber());
				single.setAuthor(article.getAuthor());
				single.setDescription(article.getDescription());
				// Page index 0 gives the suffix "_1001"; an article with no pages in either
				// orientation adds nothing to the result.
				single.setName(article.getName() + "_" + (1000 + i + 1));
				single.setPortPages(singlePage(article.getPortPages(), i));
				single.setLandPages(singlePage(article.getLandPages(), i));
				result.add(single);
			}
		}
		return result;
	}

	private static JsonPage singlePage(JsonPage pages, int index) {
		// A missing orientation or an index past its last page gives null, so that orientation of
		// the single-page article stays empty.
		if (pages == null || index >= pages.getDetailPages().size()) {
			return null;
		}
		JsonPage single = new JsonPage();
		single.setTitle(pages.getTitle());
		single.setTagline(pages.getTagline());
		JsonOrientationPage source = pages.getDetailPages().get(index);
		JsonOrientationPage page = new JsonOrientationPage();
		page.setThumb(source.getThumb());
		page.setText(source.getText());
		// Reset to 0 because each copy holds exactly one detail page.
		page.setPageNumber(0);
		ArrayList<JsonOrientationPage> detailPages = new ArrayList<JsonOrientationPage>();
		detailPages.add(page);
		single.setDetailPages(detailPages);
		return single;
	}
}
