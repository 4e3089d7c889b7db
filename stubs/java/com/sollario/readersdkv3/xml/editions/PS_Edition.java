package com.sollario.readersdkv3.xml.editions;

// Stands in for the maker's reader SDK edition record com.sollario.readersdkv3.xml.editions.PS_Edition.

public class PS_Edition {
	public String editionguid;
	public String pubguid;
	public String name;
	public String pubName;
	public String date;
	/** Page count as text, e.g. "4". */
	public String pages;
	public String url;
}
