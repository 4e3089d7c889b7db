package com.sollario.infinity.reader.objectified;

import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

/**
 * One page of an edition, as EditionParser reads it from the edition pages JSON.
 */
public class ReaderPage {
	public String pageIdentifier;
	public String preview;
	public String pdfUrl;
	/**
	 * Never null by default, but empty when the page has no links.
	 */
	public ArrayList<PS_Link> links = new ArrayList<PS_Link>();
}
