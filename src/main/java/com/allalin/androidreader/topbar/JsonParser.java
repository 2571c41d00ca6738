package com.allalin.androidreader.topbar;

import android.content.res.AssetManager;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;
import com.allalin.androidreader.model.Publication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	JsonHelper jsonHelper;

	/**
	 * Returns null when the file can't be opened or the JSON is invalid, and an empty list only
	 * when the array has no articles.
	 */
	public ArrayList<JsonArticle> parse() {
		TMLog.ed(getClass(), "parse");
		ArrayList<JsonArticle> articles = null;
		jsonHelper = new JsonHelper();

		try {
			String json_filename = getJsonFilename();
			JSONArray allArticlesJson;
			
			InputStream in_s ;
			// Magazine builds read the file from the "magazine/" assets folder; other builds
			// resolve it as a downloaded file.
			if(ReaderApplication.appType == Publication.Type.magazine){
				 AssetManager am = ReaderApplication.getAppContext().getAssets();
		         try {
		             in_s = am.open("magazine/" + json_filename);
		         } catch (IOException e1) {
		             return articles;
		         }
			}
			else{
				File json_file = FileLocator.getPathForUrl(json_filename,ReaderApplication.readeractivity , 0, 0, 0,false);
				if(json_file == null || !json_file.exists())
					return null;
				// The path is resolved a second time here; both calls must give the same file that
				// was just checked for existence.
				in_s =  new FileInputStream(FileLocator.getPathForUrl(json_filename,ReaderApplication.readeractivity , 0, 0, 0,false));
			}

			// read the file
			BufferedReader reader = new BufferedReader(new InputStreamReader(in_s, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Line breaks are put back so the text handed to JSONArray keeps its original
				// structure.
				sb.append(line).append("\n");
			}
			in_s.close();

			// parse the file as a json array
			allArticlesJson = new JSONArray(sb.toString());
			TwixlReaderAndroidActivity.jsonFound = true;
			articles = parsePublicationJson(allArticlesJson);
		} catch (Exception e) {
			TwixlReaderAndroidActivity.jsonFound = false;
			TMLog.e(getClass(), "Error parsing json " + e.toString());
			articles = null;
		}
		return articles;
	}

	/**
	 * Turns the publication file name into the JSON name: every "xml" becomes "json", then the
	 * text after the last "-" is kept, so "abc-issue.xml" gives "issue.json".
	 */
	public static String getJsonFilename() {
		TMLog.ed(JsonParser.class, "getJsonFilename");
		String json_filename = null;
		if(TwixlReaderAndroidActivity.publicationFilename!= null) {
			json_filename = TwixlReaderAndroidActivity.publicationFilename.replace("xml", "json");
			String[] names = json_filename.split("-");
			json_filename = names[names.length - 1];
		}
		return json_filename;
	}

	/**
	 * Loop through an array of json articles, parsing each article
	 * 
	 * @param json_articles
	 *            an array of articles having landscape and/or portrait
	 *            json_objects
	 */
	private ArrayList<JsonArticle> parsePublicationJson(JSONArray json_articles) {
		TMLog.ed(getClass(), "parsePublicationJson");
		ArrayList<JsonArticle> parsed_articles = new ArrayList<JsonArticle>();

		try {
			// go over each article in the publication
			for (int i = 0; i < json_articles.length(); i++) {

				JsonArticle article = new JsonArticle();
				// get the current article
				// A bad entry throws and ends the loop, so the articles parsed before it are still
				// returned.
				JSONObject json_article = json_articles.getJSONObject(i);
				if(json_article != null){
					// set author, description, name...
					article.setShowInScrubber(jsonHelper.getBool(json_article, "showInScrubber", false));
					article.setAuthor(jsonHelper.getString(json_article, "author"));
					article.setDescription(jsonHelper.getString(json_article, "description"));
					article.setName(jsonHelper.getString(json_article, "name"));

					// parse the landscape json_object if present
					if (json_article.has("landscape")) {
						article.setLandPages(parseOrientation(json_article, "landscape"));
					}

					// parse the portrait json_object if present

					if (json_article.has("portrait")) {
						article.setPortPages(parseOrientation(json_article, "portrait"));
					}

					parsed_articles.add(article);
				}
			}
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
		return parsed_articles;
	}

	/**
	 * Parse the landscape or portrait json object once it has been found in
	 * an article
	 * 
	 * @param json_article
	 *            the article to parse
	 * @param orientation
	 *            either landscape or portrait
	 * @return a JsonPage object containing a title, tagline and list of
	 *         detailPages
	 * @throws JSONException
	 */
	private JsonPage parseOrientation(JSONObject json_article, String orientation) throws JSONException {
		TMLog.ed(getClass(), "parseOrientation");
		JSONObject json_pages = json_article.getJSONObject(orientation);
		JsonPage orientation_page = new JsonPage();
		// "title" is required; without it the whole orientation throws, while "tagline" falls back
		// to an empty string.
		orientation_page.setTitle(json_pages.getString("title"));
		if (json_pages.has("tagline")) {
			orientation_page.setTagline(json_pages.getString("tagline"));
		} else {
			orientation_page.setTagline("");
		}
		// set all detailed pages
		ArrayList<JsonOrientationPage> detail_pages = parseDetailPage(json_pages);
		orientation_page.setDetailPages(detail_pages);
		return orientation_page;
	}

	/**
	 * Parse a json_object to an ArrayList of detail pages
	 * 
	 * @param json_detail_pages
	 *            a landscape or portrait jsonObject
	 * @return an array of detailPage objects containing a thumb, textcontent
	 *         and pagenumber
	 * @throws JSONException
	 */
	private ArrayList<JsonOrientationPage> parseDetailPage(JSONObject json_detail_pages) throws JSONException {
		TMLog.ed(getClass(), "parseDetailPage");
		JSONArray json_pages_detail = json_detail_pages.getJSONArray("pages");
		ArrayList<JsonOrientationPage> detailPages = new ArrayList<>();
		for (int j = 0; j < json_pages_detail.length(); j++) {
			JSONObject detail = json_pages_detail.getJSONObject(j);
			JsonOrientationPage orientation_page = new JsonOrientationPage();

			orientation_page.setThumb(jsonHelper.getString(detail, "thumb"));
			orientation_page.setText(jsonHelper.getString(detail, "textContents"));
			// The stored number is 1-based and is turned into a 0-based page index, so "number": 1
			// becomes page 0.
			orientation_page.setPageNumber(jsonHelper.getInt(detail, "number") - 1);
			detailPages.add(orientation_page);
		}
		return detailPages;
	}

}
