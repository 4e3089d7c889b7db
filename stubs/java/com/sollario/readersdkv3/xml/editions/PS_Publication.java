package com.sollario.readersdkv3.xml.editions;

// Stands in for the maker's reader SDK publication record com.sollario.readersdkv3.xml.editions.PS_Publication.

import java.util.ArrayList;

public class PS_Publication {
	public String guid;
	public String name;
	public ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
}
