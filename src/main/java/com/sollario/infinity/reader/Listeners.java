/*
 * Groups the callback interfaces the reader uses for tutorial toggles, thumbnail clicks, page
 * movement, edition parsing and page link lookup, so that views and adapters can report events to
 * whoever owns them.
 */
package com.sollario.infinity.reader;

import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

public class Listeners {

    public interface TutorialClickListener {
        public void toggleVisibility(boolean showTutorial);
    }

    public interface ThumbClickListener {
        /**
         * page is the row position inside a thumbnail list; group is that list's pageGroup value.
         */
        public void pageClicked(int page, int group);
    }

    public interface PDFChangeListener {
        public void moved();
        public void tapped();
        public void scaleChange();
    }

    public interface EditionParserListener {
        public void editionParsed(final Object[] editionMetaData);
        public void failed();
    }

    /**
     * Receives the link objects of a page.
     */
    public interface GetPageLinksListener {
        public void gotLinkObjects(final ArrayList<PS_Link> linkObjects);

    }
}
