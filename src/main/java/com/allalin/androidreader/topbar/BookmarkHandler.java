/*
 * Keeps article/page bookmarks as one JSON array, stored as a string in a private
 * SharedPreferences file. The constructor loads the array. Add and remove change the in-memory
 * array and then write all of it back, and isBookmark searches it. The key comes from the package
 * name and ReaderApplication.subPath, so each subPath value has its own list. Setting the static
 * update_found flag makes the next handler built wipe the stored list once before loading.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.StringUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHandler {
	private SharedPreferences settings;
	private Context mContext;
	/**
	 * In-memory copy of the stored list, where each entry holds int fields article and page; it
	 * starts empty, so a missing or unreadable stored value leaves no bookmarks.
	 */
	JSONArray mBookmarks = new JSONArray();
	
	public final static String DB_NAME = "PublicationDb";
	public static boolean update_found = false;

	public BookmarkHandler(Context context) {
		mContext = context;
		initJsonDb();
	}

	private void initJsonDb() {
    	TMLog.ed(getClass(), "initJsonDb");
		settings = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		try {
			parseBookmarks();
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
	}

	private void parseBookmarks() throws JSONException {
  	TMLog.ed(getClass(), "parseBookmarks");
		if (update_found){
			update_found = false;
			clearBookmarks();
		}
		String strJson = settings.getString(getTablename(), "");

		// An empty stored string, as written by clearBookmarks or returned for an absent key,
		// keeps the empty array; malformed text throws and initJsonDb logs it.
		if (!strJson.equalsIgnoreCase("")) {
			mBookmarks = new JSONArray(strJson);
		}
	}

	public void addBookmark(int articleId, int current_page) {
    	TMLog.ed(getClass(), "addBookmark");

		try {
			JSONObject bookmark = new JSONObject();
			bookmark.put("article", articleId);
			bookmark.put("page", current_page);
			// There is no duplicate check: adding the same pair twice stores two entries, and
			// removeBookmark then drops only the first.
			mBookmarks.put(bookmark);
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
		saveToDb();
	}

	public void removeBookmark(int articleId, int current_page) {
    	TMLog.ed(getClass(), "removeBookmark");

		int index = findBookmark(articleId, current_page);
		if (index != -1) {
			mBookmarks = JsonHelper.remove(index, mBookmarks);
		}
		saveToDb();
	}

	public boolean isBookmark(int articleId, int current_page) {
    	TMLog.ed(getClass(), "isBookmark");

		int value = findBookmark(articleId, current_page);

		if(value != -1){
			return true;
		}
		return false;
	}

	/**
	 * Returns the index of the first entry whose article and page both equal the arguments, or -1
	 * when none does; with entries (3,0) and (3,5), findBookmark(3,5) gives 1.
	 */
	private int findBookmark(int article, int page) {
    	TMLog.ed(getClass(), "findBookmark");

		int index = -1;

		try {
			JSONObject bookmark = new JSONObject();
			bookmark.put("article", article);
			bookmark.put("page", page);

			for (int i = 0; i < mBookmarks.length(); i++) {
				JSONObject bookmark_object = (JSONObject) mBookmarks.get(i);
				if (jsonObjectMatch(bookmark, bookmark_object)) {
					index = i;
					break;
				}
			}
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}

		return index;
	}

	private boolean jsonObjectMatch(JSONObject bookmark, JSONObject currentPage) {
    	TMLog.ed(getClass(), "jsonObjectMatch");

		boolean found = false;
		
		try {
			int bookmark_article = bookmark.getInt("article");
			int bookmark_page = bookmark.getInt("page");

			int currentPage_article = currentPage.getInt("article");
			int currentPage_page = currentPage.getInt("page");
			
			if (bookmark_article == currentPage_article && bookmark_page == currentPage_page) {
				found = true;
			}
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
		return found;
	}

	private void saveToDb() {
    	TMLog.ed(getClass(), "saveToDb");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getTablename(), mBookmarks.toString());
		// The whole array is rewritten on every change, and commit writes it synchronously before
		// returning.
		editor.commit();
	}

	private String getTablename() {
		TMLog.ed(getClass(), "getTablename");
		// The key is read on each call, so if subPath changes between loading and saving, the save
		// goes to another list.
		return mContext.getPackageName() + File.separator + StringUtil.removeHiddenInfo(ReaderApplication.subPath);
	}
	
	public void clearBookmarks(){
    	TMLog.ed(getClass(), "clearBookmarks");
		// This uses a local preferences handle.
		SharedPreferences settings = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString(getTablename(), "");
		editor.commit();
		mBookmarks = new JSONArray();
	}
}
