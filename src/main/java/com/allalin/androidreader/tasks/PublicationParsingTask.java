/*
 * Parses a publication XML file off the main thread with a SAX handler, then on the main thread
 * stores the parsed articles and settings in static fields of TwixlReaderAndroidActivity, adjusts
 * them, and either renders the publication or launches an error screen. doInBackground returns
 * null when the file can't be opened, false when parsing throws and true on success. onPostExecute
 * relies on the handler created in doInBackground.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.topbar.JsonHelper;
import com.allalin.androidreader.topbar.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean> {

    TwixlReaderAndroidActivity mActivity;
    PublicationXmlHandler myPublicationXmlHandler;
    String publication_filename;

    public PublicationParsingTask(TwixlReaderAndroidActivity a, String file_name) {
        mActivity = a;
        publication_filename = file_name;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // These static fields are set before any branch below, including the error branches, since
        // later checks read them.
        TwixlReaderAndroidActivity.articles = myPublicationXmlHandler.getArticles();
        TwixlReaderAndroidActivity.publicationsettings = myPublicationXmlHandler.getPublicationSettings();

        // Applies only to data model 3 publications marked horizontal only; the JSON articles get
        // the same conversion further down.
        if(horizontalOnlyConversionNeeded()){
            long start = System.currentTimeMillis();
            TwixlReaderAndroidActivity.articles = Article.convertToHorizontalOnly(TwixlReaderAndroidActivity.articles);
            long elapsed = System.currentTimeMillis() - start;
            TMLog.d(getClass(), "Horizontal only convertion done in " + elapsed + " ms");
        }

        // Right-to-left publications are stored in reverse, so index 0 holds the last article of
        // the parsed order.
        if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equalsIgnoreCase("right-to-left")) {
            Collections.reverse(TwixlReaderAndroidActivity.articles);
        }

        JsonParser json_parser = new JsonParser();
        // The result can be null; the JSON conversion below is skipped in that case.
        TwixlReaderAndroidActivity.json_articles = json_parser.parse();

        mActivity.revalidateOptionsMenu();

        if(TwixlReaderAndroidActivity.json_articles != null && horizontalOnlyConversionNeeded()){
            TwixlReaderAndroidActivity.json_articles = JsonHelper.convertToHorizontalOnly(TwixlReaderAndroidActivity.json_articles);
        }

        // Checks run in this order (file not found, parse failure, no articles, invalid settings),
        // so only the first failure is reported.
        if (result == null) {
            ActivityLauncher.launchError(mActivity, mActivity.getString(R.string.errorPublicationNotFound));
        } else if (!result) {
            showParsingErrorScreen(R.string.errorwhileparsing);
        } else if (TwixlReaderAndroidActivity.articles.isEmpty()) {
            showParsingErrorScreen(R.string.noarticlesfound);
        } else if (!TwixlReaderAndroidActivity.publicationsettings.isValidPublication()) {
            String validationError = TwixlReaderAndroidActivity.publicationsettings.getValidationError();
            if(validationError == null || validationError.isEmpty()){
                validationError = mActivity.getResources().getString(R.string.incorrectorientations);
            }
            showParsingErrorScreen(validationError);
        } else {
            Util.resetSensorToOrientation(mActivity);
            Util.resetArticleMap();
            // Only library apps apply the goto extras; other app types leave currentArticle and
            // articlemap untouched here.
            if (ReaderApplication.appType == Publication.Type.library) {
                staticLibGoToArticleAndPageCheck();
            }
            mActivity.renderXML();
        }
    }

    /**
     * A messageId of 0 gives a fixed English message instead of a resource lookup; either way the
     * string overload launches the error screen.
     */
    private void showParsingErrorScreen(int messageId) {
        TMLog.ed(getClass(), "showParsingErrorScreen");
        String errorMessage = null;
        if (messageId == 0) {
            errorMessage = "An unknown error has occurred while parsing the publication.";
        } else {
            errorMessage = mActivity.getResources().getString(messageId);
        }
        showParsingErrorScreen(errorMessage);
    }

    private void showParsingErrorScreen(String errorMessage) {
        TMLog.ed(getClass(), "showParsingErrorScreen");
        if(errorMessage == null || errorMessage.isEmpty()){
            errorMessage = "An unknown error has occurred while parsing the publication.";
        }
        ActivityLauncher.launchError(mActivity, errorMessage);
    }

    /**
     * Turns intent extras into currentArticle and an articlemap entry; a matching article name
     * overrides the numeric index. Example: gotoStringArticle "Intro" matching index 3 with
     * gotoPage 2 sets currentArticle to 3 and maps 3 to page 1, if that article has more than one
     * page in the current orientation.
     */
    private void staticLibGoToArticleAndPageCheck() {
        TMLog.ed(getClass(), "staticLibGoToArticleAndPageCheck");
        //check if we need to go to an article or page
        int gotoIntArticle = mActivity.getIntent().getExtras()
                .getInt("gotoIntArticle", -1);
        int gotoPage = mActivity.getIntent().getExtras().getInt("gotoPage", -1);
        String gotoStringArticle = mActivity.getIntent().getExtras().getString("gotoStringArticle");
        if (gotoStringArticle != null) {
            // With duplicate names the last match wins, and each match subtracts one from
            // gotoPage.
            for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
                Article a = TwixlReaderAndroidActivity.articles.get(i);
                if (a.getName().equalsIgnoreCase(gotoStringArticle)) {
                    gotoIntArticle = i;
                    if (gotoPage != -1) {
                        // Subtracts one only when the article was found by name; with a numeric
                        // article, gotoPage is used unchanged.
                        gotoPage = gotoPage - 1;
                    }
                }
            }
        }

        if (gotoIntArticle != -1 && TwixlReaderAndroidActivity.articles.size() > gotoIntArticle) {

            ReaderApplication.currentArticle = gotoIntArticle;
            // The page must be below the article's page count for the current orientation;
            // otherwise no page is stored for that article.
            if (gotoPage != -1 && (TwixlReaderAndroidActivity.isPortrait ? TwixlReaderAndroidActivity.articles
                    .get(gotoIntArticle).getPortraitPages().size()
                    : TwixlReaderAndroidActivity.articles.get(gotoIntArticle).getLandscapePages()
                    .size()) > gotoPage) {
                ReaderApplication.articlemap.put(gotoIntArticle, gotoPage);
            }

        } else {
            // No usable index (none given, or beyond the list) falls back to article 0.
            ReaderApplication.currentArticle = 0;
        }
    }

    @Override
    protected Boolean doInBackground(android.content.Context... params) {
        // The activity passed to execute replaces the one from the constructor, so execute must
        // get the reader activity as its first argument.
        this.mActivity = (TwixlReaderAndroidActivity) params[0];

        /* Get a SAXParser from the SAXPArserFactory. */
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Do not resolve external entities from the publication XML
            try {
                // A reader that doesn't support a feature throws SAXException; it is ignored and
                // parsing goes ahead.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }

            /* Create a new ContentHandler and apply it to the XML-Reader*/
            myPublicationXmlHandler = new PublicationXmlHandler(mActivity);
            xr.setContentHandler(myPublicationXmlHandler);

            InputStream fis;
            if (ReaderApplication.appType == Publication.Type.magazine) {
                AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
                try {
                    fis = assetManager.open("magazine/" + publication_filename);
                } catch (IOException e) {
                    TMLog.e(getClass(), "Parsing failed", e);
                    // Null rather than false, so onPostExecute shows the publication-not-found
                    // message instead of the parsing error.
                    return null;
                }
            } else {
                try {
                    TMLog.i(getClass(), "Publication filename: " + publication_filename);
                    File filePath = FileLocator.getPathForUrl(publication_filename, mActivity, 0, 0, 0, false);
                    TMLog.i(getClass(), "Trying to parse: " + filePath.getAbsolutePath());
                    fis = new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    TMLog.e(getClass(), "Parsing failed", e);
                    return null;
                }
            }

            InputSource is = new InputSource(fis);
            is.setEncoding("UTF-8");
            xr.parse(is);
            fis.close();

        } catch (Exception e) {
            TMLog.e(getClass(), "IOException", e);
            return false;
        }
        return true;
    }

    /**
     * Reads the static settings, so it can only be called after onPostExecute has assigned them.
     */
    private boolean horizontalOnlyConversionNeeded() {
        Publication publication = TwixlReaderAndroidActivity.publicationsettings;
        return publication.getDataModel() == 3 &&
                publication.isHorizontalOnly();
    }
}
