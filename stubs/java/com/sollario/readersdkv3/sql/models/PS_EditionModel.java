package com.sollario.readersdkv3.sql.models;

// Stands in for the maker's reader SDK row type com.sollario.readersdkv3.sql.models.PS_EditionModel:
// one locally recorded edition.

public class PS_EditionModel {
	public String editionguid;
	public String pubguid;
	public String name;
	public String date;
	public String pubName;
	public int pages;
	public int download_progress;
	/** 0 = not downloaded, 1 = downloading, 4 = complete. */
	public int download_state;
}
