package com.sollario.infinity.activities;

/**
 * Shows the reader template ("viewId" or "viewIdDownload"). Its "readerBundle" extra travels in
 * the TemplateFragment's arguments, from which the ReaderView hands it to its ReaderFragment.
 */
public class InfinityReaderActivity extends InfinityActivity {
}
