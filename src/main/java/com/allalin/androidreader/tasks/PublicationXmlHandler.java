/*
 * Turns the publication XML into a Publication and a list of Articles as SAX callbacks arrive.
 * startElement creates one model object per known element and keeps it in a field (article, pages,
 * page, scrollable, multistate, button). endElement checks that object, attaches it to its parent
 * and clears the field. The deque of media holders tracks the innermost open page, scrollable or
 * state, which receives movies, sounds, webviewers, image sequences and buttons. After the parser
 * finishes, endDocument marks the publication valid or not, and getArticles and
 * getPublicationSettings return the results.
 */
package com.allalin.androidreader.tasks;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.MediaHolder;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.model.Webviewer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the publication XML (format: docs-publication-format.md). Attribute names are the model's property
 * names; elements that fail their isValid check are left out.
 */
public class PublicationXmlHandler extends DefaultHandler {

    /**
     * Supplies the default page size (xmlWidth, xmlHeight) and is passed to the isValid and
     * isValidUrl checks.
     */
    private final TwixlReaderAndroidActivity activity;
    private final Publication publication = new Publication();
    private final ArrayList<Article> articles = new ArrayList<Article>();

    /**
     * Non-null only between an article's start and end tags; portrait and landscape tags are
     * ignored outside an article.
     */
    private Article article;
    /**
     * The page list of the current orientation block, as returned by the article's getter.
     * Finished pages are added to it, and it is null outside portrait and landscape.
     */
    private ArrayList<Page> pages;
    /**
     * Chooses how the default page width and height are taken from the activity.
     */
    private boolean portrait;
    private Page page;
    private Scrollable scrollable;
    private Multistate multistate;
    private TMButton button;
    /**
     * Stack of open page, scrollable and state elements; peek gives the holder that receives child
     * media. Pushes and pops must pair, because the state end tag casts the top to State.
     */
    private final Deque<MediaHolder> holders = new ArrayDeque<MediaHolder>();

    public PublicationXmlHandler(TwixlReaderAndroidActivity activity) {
        this.activity = activity;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public Publication getPublicationSettings() {
        return publication;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        if (qName.equals("publication")) {
            publication.setName(str(a, "name", ""));
            publication.setReadingStyle(str(a, "readingStyle", "left-to-right"));
            publication.setBothOrientations(str(a, "orientations", "both"));
            publication.setDataModel(integer(a, "dataModel", 3));
            publication.setHorizontalOnly(bool(a, "horizontalOnly", false));
            publication.setEdition(str(a, "edition", ""));
            publication.setScrollEnabled(bool(a, "scrollEnabled", true));
            publication.setAllowSharing(bool(a, "allowSharing", true));
            publication.setScrubber(bool(a, "scrubber", true));
            publication.setShowStatusBar(bool(a, "showStatusBar", false));
            publication.setCover(str(a, "cover", ""));
        } else if (qName.equals("article")) {
            article = new Article();
            article.setName(str(a, "name", ""));
            article.setTitle(str(a, "title", ""));
            article.setArticleUrlString(str(a, "articleUrlString", ""));
            article.setBackgroundMusicPlaylist(str(a, "backgroundMusicPlaylist", ""));
        } else if (article != null && qName.equals("portrait")) {
            pages = article.getPortraitPages();
            portrait = true;
        } else if (article != null && qName.equals("landscape")) {
            pages = article.getLandscapePages();
            portrait = false;
        } else if (pages != null && qName.equals("page")) {
            page = new Page();
            // A missing number becomes one more than the pages kept so far, e.g. "3" after two
            // valid pages. Dropped pages are not counted.
            page.setNumber(String.valueOf(integer(a, "number", pages.size() + 1)));
            page.setThumb(str(a, "thumb", ""));
            page.setFull(str(a, "full", ""));
            // Unlike the other attributes, a missing title or tagline is stored as null, not as an
            // empty string.
            page.setTitle(a.getValue("title"));
            page.setTagline(a.getValue("tagline"));
            page.setArticleUrlString(str(a, "articleUrlString", ""));
            // In portrait a missing width falls back to activity.xmlHeight and a missing height to
            // activity.xmlWidth; in landscape it is the other way round.
            page.setWidth(dbl(a, "width", portrait ? activity.xmlHeight : activity.xmlWidth));
            page.setHeight(dbl(a, "height", portrait ? activity.xmlWidth : activity.xmlHeight));
            page.setLongPage(bool(a, "longPage", false));
            // Pushed so that child media attach to this page until its end tag pops it.
            holders.push(page);
        } else if (page != null && qName.equals("scrollable")) {
            scrollable = new Scrollable();
            // frame must run before the content defaults, because they read the width and height
            // it sets.
            frame(scrollable, a);
            scrollable.setFile(str(a, "file", ""));
            scrollable.setContentX(dbl(a, "contentX", 0));
            scrollable.setContentY(dbl(a, "contentY", 0));
            scrollable.setContentW(dbl(a, "contentW", scrollable.getW()));
            scrollable.setContentH(dbl(a, "contentH", scrollable.getH()));
            scrollable.setShowScrollbars(bool(a, "showScrollbars", false));
            scrollable.setEnablePaging(bool(a, "enablePaging", false));
            scrollable.setEnableZooming(bool(a, "enableZooming", false));
            scrollable.setAnalyticsName(str(a, "analyticsName", ""));
            holders.push(scrollable);
        } else if (page != null && qName.equals("multistate")) {
            // A multistate is not pushed on holders; only its states are. Media inside a
            // multistate but outside a state therefore go to the enclosing page or scrollable.
            multistate = new Multistate();
            frame(multistate, a);
            multistate.setId(integer(a, "id", 0));
            multistate.setInitialSlide(str(a, "initialSlide", ""));
            multistate.setShowFullscreen(bool(a, "showFullscreen", false));
            // Color attributes fall back to the Multistate's own initial values, so absent
            // attributes keep the model defaults.
            multistate.setFullScreenBackgroundColor(str(a, "fullScreenBackgroundColor", multistate.getFullScreenBackgroundColor()));
            multistate.setShowScrollViewIndicator(bool(a, "showScrollViewIndicator", false));
            multistate.setScrollViewIndicatorOpacity(dbl(a, "scrollViewIndicatorOpacity", 1.0));
            multistate.setScrollViewIndicatorActiveColor(str(a, "scrollViewIndicatorActiveColor", multistate.getScrollViewIndicatorActiveColor()));
            multistate.setScrollViewIndicatorInactiveColor(str(a, "scrollViewIndicatorInactiveColor", multistate.getScrollViewIndicatorInactiveColor()));
            multistate.setScrollViewIndicatorBackgroundColor(str(a, "scrollViewIndicatorBackgroundColor", multistate.getScrollViewIndicatorBackgroundColor()));
            multistate.setUserInteractionAllowed(bool(a, "userInteractionAllowed", true));
            multistate.setAutoPlay(bool(a, "autoPlay", false));
            multistate.setDelay(integer(a, "delay", 0));
            multistate.setInterval(integer(a, "interval", 0));
            multistate.setTransitionDuration(integer(a, "transitionDuration", 0));
            multistate.setTransitionStyle(str(a, "transitionStyle", "none"));
            multistate.setLoop(bool(a, "loop", false));
            multistate.setTapPlayPause(bool(a, "tapPlayPause", false));
            multistate.setAnalyticsName(str(a, "analyticsName", ""));
        } else if (multistate != null && qName.equals("state")) {
            State state = new State();
            state.setName(str(a, "name", ""));
            state.setFile(str(a, "file", ""));
            // full defaults to file, which is why file is set first.
            state.setFull(str(a, "full", state.getFile()));
            holders.push(state);
        } else if (!holders.isEmpty() && qName.equals("button")) {
            button = new TMButton();
            frame(button, a);
            button.setNormal(str(a, "normal", ""));
            button.setClick(str(a, "click", ""));
        } else if (button != null && qName.equals("action")) {
            Action action = new Action();
            action.setActionWidget(str(a, "widget", ""));
            action.setUrl(str(a, "url", ""));
            action.setOption(str(a, "option", ""));
            action.setSound(integer(a, "sound", -1));
            action.setMovie(integer(a, "movie", -1));
            action.setArticle(str(a, "article", ""));
            action.setPage(str(a, "page", ""));
            action.setSlideshow(str(a, "slideshow", ""));
            action.setSlide(str(a, "slide", ""));
            action.setLoop(bool(a, "loop", false));
            action.setPopupX(dbl(a, "popupX", 0));
            action.setPopupY(dbl(a, "popupY", 0));
            action.setPopupW(dbl(a, "popupW", 0));
            action.setPopupH(dbl(a, "popupH", 0));
            action.setBackgroundColor(str(a, "backgroundColor", ""));
            action.setBackgroundOpacity(dbl(a, "backgroundOpacity", 1.0));
            action.setAnalyticsName(str(a, "analyticsName", ""));
            action.setUserInteractionAllowed(bool(a, "userInteractionAllowed", true));
            action.setShowScrollbars(bool(a, "showScrollbars", false));
            action.setShowLoadingIndicator(bool(a, "showLoadingIndicator", false));
            action.setScaleToFit(bool(a, "scaleToFit", false));
            // Only weblink and weboverlay actions have their url checked; every other widget type
            // is added without a url check.
            boolean link = action.getActionWidget().equals(Action.WEBLINK) || action.getActionWidget().equals(Action.WEBOVERLAY);
            if (!link || button.isValidUrl(activity, action.getUrl())) {
                button.addAction(action);
            } else {
                TMLog.w(getClass(), "Action left out, invalid url: " + action.getUrl());
            }
        } else if (!holders.isEmpty() && qName.equals("movie")) {
            Movie movie = new Movie();
            frame(movie, a);
            movie.setId(integer(a, "id", -1));
            movie.setUrl(str(a, "url", ""));
            movie.setAutoplay(bool(a, "autoplay", false));
            movie.setShowControls(bool(a, "showControls", false));
            movie.setLoop(bool(a, "loop", false));
            movie.setDelay((float) dbl(a, "delay", 0));
            movie.setPlayFullscreen(bool(a, "playFullscreen", false));
            movie.setReturnToPosterFrame(bool(a, "returnToPosterFrame", true));
            movie.setAnalyticsName(str(a, "analyticsName", ""));
            if (movie.isValid(activity)) {
                // Movies, sounds, webviewers and image sequences have no child elements here, so
                // each is checked and attached at once to the innermost holder.
                holders.peek().getMovies().add(movie);
            }
        } else if (!holders.isEmpty() && qName.equals("sound")) {
            Sound sound = new Sound();
            frame(sound, a);
            sound.setId(integer(a, "id", -1));
            sound.setUrl(str(a, "url", ""));
            sound.setAuto(bool(a, "auto", false));
            sound.setLoop(bool(a, "loop", false));
            sound.setDelay((float) dbl(a, "delay", 0));
            sound.setAnalyticsName(str(a, "analyticsName", ""));
            if (sound.isValid(activity)) {
                holders.peek().getSounds().add(sound);
            }
        } else if (!holders.isEmpty() && qName.equals("webviewer")) {
            Webviewer webviewer = new Webviewer();
            frame(webviewer, a);
            webviewer.setUrl(str(a, "url", ""));
            webviewer.setUserInteractionAllowed(bool(a, "userInteractionAllowed", true));
            webviewer.setTransparent(bool(a, "transparent", false));
            webviewer.setScaleToFit(bool(a, "scaleToFit", false));
            webviewer.setShowScrollbars(bool(a, "showScrollbars", false));
            webviewer.setOpenLinksInline(bool(a, "openLinksInline", false));
            webviewer.setShowLoadingIndicator(bool(a, "showLoadingIndicator", false));
            // Both checks must pass; a webviewer with a valid frame but a rejected url is dropped
            // without a log.
            if (webviewer.isValid(activity) && webviewer.isValidUrl(activity, webviewer.getUrl())) {
                holders.peek().getWebviewers().add(webviewer);
            }
        } else if (!holders.isEmpty() && qName.equals("imagesequence")) {
            ImageSequence sequence = new ImageSequence();
            frame(sequence, a);
            sequence.setBasepath(str(a, "basepath", ""));
            sequence.setFormat(str(a, "format", ""));
            sequence.setCount(integer(a, "count", 0));
            sequence.setReverse(bool(a, "reverse", false));
            sequence.setLoop(bool(a, "loop", false));
            sequence.setAnalyticsName(str(a, "analyticsName", ""));
            // Kept only with a valid frame and a count of at least one.
            if (sequence.isValidWidthHeight() && sequence.getCount() > 0) {
                holders.peek().getImagessequences().add(sequence);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // An article is added even when it has no pages; endDocument judges that case.
        if (qName.equals("article") && article != null) {
            articles.add(article);
            article = null;
        } else if ((qName.equals("portrait") || qName.equals("landscape"))) {
            // Clearing pages makes page tags outside an orientation block be ignored.
            pages = null;
        } else if (qName.equals("page") && page != null) {
            // Popped before the check so the stack stays balanced even when the page is dropped.
            holders.pop();
            if (page.isValid(activity)) {
                pages.add(page);
            }
            page = null;
        } else if (qName.equals("scrollable") && scrollable != null) {
            holders.pop();
            if (scrollable.isValid(activity)) {
                // page is still set here because the scrollable sits inside it.
                page.getScrollables().add(scrollable);
            }
            scrollable = null;
        } else if (qName.equals("state") && multistate != null) {
            // The top must be the state pushed at its start tag. States without a file are
            // dropped.
            State state = (State) holders.pop();
            if (!state.getFile().isEmpty()) {
                multistate.getStates().add(state);
            }
        } else if (qName.equals("multistate") && multistate != null) {
            // Kept only with a valid frame and at least one kept state.
            if (multistate.isValidWidthHeight() && !multistate.getStates().isEmpty()) {
                page.getMultistates().add(multistate);
            }
            multistate = null;
        } else if (qName.equals("button") && button != null) {
            if (button.isValid(activity)) {
                // Uses peek, not pop: the button was never pushed, so the top is its enclosing
                // page, scrollable or state.
                holders.peek().getButtons().add(button);
            }
            button = null;
        }
    }

    /**
     * Every article needs pages in each orientation the publication declares ("both", "portrait" or "landscape").
     */
    @Override
    public void endDocument() {
        TMLog.ed(getClass(), "endDocument");
        String orientations = publication.getBothOrientations();
        // "both" needs portrait and landscape pages; "portrait" or "landscape" needs only that
        // one.
        boolean needPortrait = orientations.equals("both") || orientations.equals("portrait");
        boolean needLandscape = orientations.equals("both") || orientations.equals("landscape");
        String error = null;
        // Any other value, e.g. "square", sets both flags false and fails at once.
        if (!needPortrait && !needLandscape) {
            error = "Unknown orientations value \"" + orientations + "\".";
        }
        for (Article art : articles) {
            // The error == null test keeps only the first failure. For example, with "portrait",
            // an article named A without portrait pages gives: Article "A" has no portrait pages.
            // An empty article list passes.
            if (error == null && needPortrait && art.getPortraitPages().isEmpty()) {
                error = "Article \"" + art.getName() + "\" has no portrait pages.";
            }
            if (error == null && needLandscape && art.getLandscapePages().isEmpty()) {
                error = "Article \"" + art.getName() + "\" has no landscape pages.";
            }
        }
        publication.setValidationError(error);
        publication.setValidPublication(error == null);
    }

    private void frame(TwixlElement e, Attributes a) {
        e.setX(dbl(a, "x", 0));
        e.setY(dbl(a, "y", 0));
        // Missing frame values become 0, and the later isValid and isValidWidthHeight checks
        // receive those zeros.
        e.setW(dbl(a, "w", 0));
        e.setH(dbl(a, "h", 0));
    }

    private static String str(Attributes a, String name, String fallback) {
        String v = a.getValue(name);
        // Returns the raw value untrimmed, unlike the parsers below.
        return v != null ? v : fallback;
    }

    private static boolean bool(Attributes a, String name, boolean fallback) {
        String v = a.getValue(name);
        // parseBoolean is true only for "true" in any letter case, so " TRUE " gives true after
        // trim, and "yes" gives false.
        return v != null ? Boolean.parseBoolean(v.trim()) : fallback;
    }

    private static int integer(Attributes a, String name, int fallback) {
        String v = a.getValue(name);
        // Malformed text, e.g. "3.0", throws NumberFormatException, which propagates out of
        // startElement.
        return v != null ? Integer.parseInt(v.trim()) : fallback;
    }

    private static double dbl(Attributes a, String name, double fallback) {
        String v = a.getValue(name);
        // Accepts any form Double.parseDouble does, e.g. "1e3" gives 1000.0. Bad text throws, as
        // in integer.
        return v != null ? Double.parseDouble(v.trim()) : fallback;
    }
}
