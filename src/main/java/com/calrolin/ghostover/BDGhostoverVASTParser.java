/*
 * Resolves an ad tag into a BDGhostoverVAST by following VAST wrappers. performTraverse starts a
 * background thread whose VASTParserExecutor loops: it fills macros into the current tag, fetches
 * it over HTTP and parses it with parseVAST into one shared result, then repeats with the wrapper
 * URL when parseVAST returns one. The run ends in error on a malformed URL, a failed fetch, a
 * parse exception, more than MAX_WRAPPERS wrappers, or a final tag that fails the host check;
 * otherwise the listener gets the result. Listener calls are posted to the main looper.
 */
package com.calrolin.ghostover;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class BDGhostoverVASTParser {

    private final static String TAG = "BDGOVASTParser";
    // Wrappers followed at most for one ad: one that leads back to itself would be followed forever
    private final static int MAX_WRAPPERS = 5;

    private Context context;
    private String adid;
    /**
     * The executor overwrites this with each wrapper URL it follows, so after a run it holds the
     * last tag fetched, not the one passed in.
     */
    private String adTag;
    private Handler mainHandler;
    private BDArenaGhostOverVASTParserListener listener;

    BDGhostoverVASTParser(Context context, String adTag, String adid, BDArenaGhostOverVASTParserListener listener) {
        this.context = context;
        this.adTag = adTag;
        this.adid = adid;
        this.listener = listener;
        // Bound to the main looper so listener callbacks run on the UI thread, whichever thread
        // posts them.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    //------------------------------------------
    // VAST Parser
    //------------------------------------------
    private String parseVAST(String vastXml, BDGhostoverVAST vastResponseStructure) throws IOException, ParserConfigurationException, SAXException {

        // Get an XML doc from the response string
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        // Fills vastResponseStructure in place. Returns the first VASTAdTagURI for a Wrapper
        // document, null for an InLine one, and throws for any other shape. Coalescing merges
        // CDATA sections into the surrounding text, so URLs wrapped in CDATA come back as plain
        // text values.
        domFactory.setCoalescing (true);
        // Refuse DOCTYPE declarations so remote documents cannot pull in external entities
        try {
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        // Entity references stay as nodes instead of being replaced by their content.
        domFactory.setExpandEntityReferences(false);
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document xmlDoc = domBuilder.parse (new InputSource (new StringReader (vastXml)));

        // Look for wrapper
        List<String> wrapperUrls;
        String wrapperUrl = null;
        String vastContainer = "InLine";
        // Wrapper is checked first, so it is the container chosen when both are reported present;
        // only the first VASTAdTagURI is followed.
        if (XmlUtils.nodeExists (xmlDoc, "Wrapper")) {
            vastContainer = "Wrapper";
            wrapperUrls = XmlUtils.getStringDataAsList(xmlDoc, "VASTAdTagURI");
            if (wrapperUrls.size() > 0) {
                wrapperUrl = wrapperUrls.get(0);
            } else {
                throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No VAST URI in Wrapper");
            }
        } else if (!XmlUtils.nodeExists (xmlDoc, "InLine")) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No Wrapper or InLine");
        }

        // VAST container root node
        Node vastInstanceNode = XmlUtils.getFirstMatchingChildNode(xmlDoc, "VAST");
        vastInstanceNode = XmlUtils.getFirstMatchingChildNode(vastInstanceNode, "Ad");
        vastInstanceNode = XmlUtils.getFirstMatchingChildNode(vastInstanceNode, vastContainer);

        // Get errors
        List<Node> errors = XmlUtils.getMatchingChildNodes(vastInstanceNode, "Error");
        // Errors and impressions from each wrapper level go into the same lists, so the URLs of
        // every level are kept.
        if (errors != null) {
            for (Node errorNode : errors)  {
                vastResponseStructure.addError(XmlUtils.getNodeValue(errorNode));
            }
        }

        // Get impressions
        List<Node> impressions = XmlUtils.getMatchingChildNodes(vastInstanceNode, "Impression");
        if (impressions != null) {
            for (Node impressionNode : impressions)  {
                vastResponseStructure.addImpression(XmlUtils.getNodeValue(impressionNode));
            }
        }

        // Linear VAST
        List<Node> trackingEvents, videoClicks, mediaFiles, extensions;
        List<Node> eventTrackings, clickTrackings, mediaFileInstances;
        Node linearNode, creativesNode;

        creativesNode = XmlUtils.getFirstMatchingChildNode(vastInstanceNode, "Creatives");
        List<Node> creatives = XmlUtils.getMatchingChildNodes(creativesNode, "Creative");
        // Only Linear creatives contribute; a creative without a Linear child is skipped.
        for (Node creative : creatives) {
            linearNode = XmlUtils.getFirstMatchingChildNode(creative, "Linear");
            if (linearNode == null) {
                continue;
            }

            trackingEvents = XmlUtils.getMatchingChildNodes(linearNode, "TrackingEvents");
            for (Node trackingEvent : trackingEvents) {
                eventTrackings = XmlUtils.getMatchingChildNodes(trackingEvent, "Tracking");
                // Each event can have multiple trackings
                for (Node eventTracking : eventTrackings) {
                    vastResponseStructure.addTrackingEvent(
                            XmlUtils.getAttributeValue(eventTracking, "event"),
                            XmlUtils.getNodeValue(eventTracking));
                }
            }

            videoClicks = XmlUtils.getMatchingChildNodes(linearNode, "VideoClicks");
            // Each VideoClicks sets clickThrough again, so across creatives and wrapper levels the
            // last one parsed wins.
            for (Node videoClickNode : videoClicks) {
                // Click through
                vastResponseStructure.setClickThrough(XmlUtils.getNodeValue(
                        XmlUtils.getFirstMatchingChildNode(videoClickNode, "ClickThrough")));

                // Click trackings
                clickTrackings = XmlUtils.getMatchingChildNodes(videoClickNode, "ClickTracking");
                for (Node clickTracking : clickTrackings) {
                    vastResponseStructure.addClickTracking(XmlUtils.getNodeValue(clickTracking));
                }
            }

            mediaFiles = XmlUtils.getMatchingChildNodes(linearNode, "MediaFiles");
            for (Node mediaFile : mediaFiles) {
                mediaFileInstances = XmlUtils.getMatchingChildNodes(mediaFile, "MediaFile");
                for (Node mediaFileInstance : mediaFileInstances) {
                    BDGhostoverVASTMediaFile mediaFileStructure = new BDGhostoverVASTMediaFile();
                    mediaFileStructure.setWidth(XmlUtils.getAttributeValueAsInt(mediaFileInstance, "width"));
                    mediaFileStructure.setHeight(XmlUtils.getAttributeValueAsInt(mediaFileInstance, "height"));
                    // The guard keeps float division by zero from producing infinity or NaN.
                    // Example: width 640 and height 480 give 1.333, times 100 is 133.3, which
                    // rounds to 133.
                    if (mediaFileStructure.getHeight() == 0) {
                        mediaFileStructure.setAspectRatio(0);
                    } else {
                        mediaFileStructure.setAspectRatio(Math.round((float) mediaFileStructure.getWidth() / mediaFileStructure.getHeight() * 100));
                    }
                    mediaFileStructure.setUrl(XmlUtils.getNodeValue(mediaFileInstance));
                    vastResponseStructure.addMediaFile(mediaFileStructure);
                }
            }
        }

        // Extensions
        Node extensionsNode = XmlUtils.getFirstMatchingChildNode(vastInstanceNode, "Extensions");
        if (extensionsNode != null) {
            extensions = XmlUtils.getMatchingChildNodes(extensionsNode, "Extension");
            for (Node extension : extensions) {
                // Only extensions that pass the type filter for ghostoverAction are read; the
                // others are skipped.
                if (XmlUtils.nodeMatchesAttributeFilter(extension, "type", Arrays.asList("ghostoverAction"))) {
                    // Get action clicks
                    List<Node> ghostoverActionClicks;
                    BDGhostoverVASTActionClick actionClick;
                    List<Node> actionClickTrackingInstances;
                    Node ghostoverActionClickThrough;
                    String actionId;

                    ghostoverActionClicks = XmlUtils.getMatchingChildNodes(extension, "ActionClick");
                    for (Node actionClickInstance : ghostoverActionClicks) {
                        actionId = XmlUtils.getAttributeValue(actionClickInstance, "id");
                        // Reusing an existing entry merges ActionClick elements with the same id,
                        // from this document or an earlier wrapper, into one object.
                        actionClick = vastResponseStructure.getExtensionActionClicks().get(actionId);
                        if (actionClick == null) {
                            actionClick = new BDGhostoverVASTActionClick();
                            vastResponseStructure.addExtensionActionClick(actionId, actionClick);
                        }

                        ghostoverActionClickThrough = XmlUtils.getFirstMatchingChildNode(actionClickInstance, "ClickThrough");
                        if (ghostoverActionClickThrough != null) {
                            actionClick.setClickThrough(XmlUtils.getNodeValue(ghostoverActionClickThrough));
                        }

                        actionClickTrackingInstances = XmlUtils.getMatchingChildNodes(actionClickInstance, "ClickTracking");
                        for (Node actionClickTrackingInstance : actionClickTrackingInstances) {
                            actionClick.addClickTracking(XmlUtils.getNodeValue(actionClickTrackingInstance));
                        }
                    }
                }
            }
        }

        return wrapperUrl;
    }

    /**
     * Returns the whole response body as a string, or null on any exception, which the executor
     * treats as a failed fetch. The body is read in 4096-char chunks with the platform default
     * charset until read returns zero or less.
     */
    private String performHTTPRequestForTag(URL url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            char[] buffer = new char[4096];
            StringWriter writer = new StringWriter();
            int charsRead;
            while ((charsRead = reader.read(buffer, 0, 4096)) > 0) {
                writer.write(buffer, 0, charsRead);
            }
            String xmlString = writer.toString();
            writer.close();
            reader.close();
            return xmlString;

        } catch (Exception e) {
            return null;
        } finally {
            // closes the reader's stream too, when the read failed
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns at once, and results arrive later through the listener. Each call starts a new
     * thread that shares the adTag field with any other run.
     */
    void performTraverse() {
        new Thread(new VASTParserExecutor()).start();
    }


    private class VASTParserExecutor implements Runnable {

        @Override
        public void run() {
            String currentTag;
            String wrapperTag;
            String xmlString;
            URL url;
            boolean finishedWithSuccess = false;
            // One result object serves all levels, so wrapper data and the final InLine data are
            // merged.
            BDGhostoverVAST vastData = new BDGhostoverVAST();
            int wrapperCount = 0;

            do {
                // Macros are filled at every hop, so wrapper URLs can use them too.
                adTag = BDUtils.replaceMacroInUrl(context, adTag, adid);
                BDGhostover.log(TAG, "Get current tag: " + adTag);

                // Records each tag in fetch order, starting with the first.
                vastData.addTag(adTag);

                try {
                    url = new URL(adTag);
                } catch (MalformedURLException e) {
                    BDGhostover.log(TAG, "VAST URL malformed!");
                    invokeError();
                    return;
                }

                xmlString = performHTTPRequestForTag(url);
                if (xmlString == null) {
                    BDGhostover.log(TAG, "Get VAST error!");
                    invokeError();
                    return;
                }

                try {
                    wrapperTag = parseVAST(xmlString, vastData);
                } catch (Exception e) {
                    BDGhostover.log(TAG, "VAST parse error!");
                    invokeError();
                    return;
                }

                // wrapperCount rises only when a wrapper was returned. With MAX_WRAPPERS at 5,
                // five wrappers are followed; a sixth raises the count to 6 and ends the run with
                // an error.
                if (wrapperTag != null && ++wrapperCount > MAX_WRAPPERS) {
                    BDGhostover.log(TAG, "VAST wrapper limit reached!");
                    invokeError();
                    return;
                }
                if (wrapperTag != null) {
                    adTag = wrapperTag;
                    currentTag = adTag;
                } else {
                    currentTag = null;
                }
            } while (currentTag != null);

            // url is the last tag fetched, the InLine one, so only its host and query are checked.
            // Success needs the host pubads.g.doubleclick.net, compared case-insensitively, and a
            // query containing one of the two iu prefixes; otherwise the parsed data is dropped
            // and the listener gets an error.
            if ("pubads.g.doubleclick.net".equalsIgnoreCase(url.getHost()) &&
                    (url.getQuery().contains("iu=/21636302741/") || url.getQuery().contains("iu=/21871796829/"))) {
                finishedWithSuccess = true;
            } else {
                BDGhostover.log(TAG, "GO not coming from BD/ARENA");
                invokeError();
                return;
            }

            if (finishedWithSuccess) {
                invokeSuccess(vastData);
                BDGhostover.log(TAG, "VAST parse finished with success!");
            }
        }

        private void invokeError() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read on the main thread when the posted task runs, not when
                    // it was posted.
                    if (listener != null) {
                        listener.parserError();
                    }
                }
            });
        }

        private void invokeSuccess(final BDGhostoverVAST vastStructure) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.parserSuccess(vastStructure);
                    }
                }
            });
        }
    }

    /**
     * Callbacks arrive on the main thread through mainHandler.
     */
    interface BDArenaGhostOverVASTParserListener {
        void parserSuccess(BDGhostoverVAST vastStructure);
        void parserError();
    }

}
