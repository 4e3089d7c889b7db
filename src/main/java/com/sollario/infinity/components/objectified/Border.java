package com.sollario.infinity.components.objectified;

/**
 * colour is kept as an unparsed string, width as a whole number.
 */
public class Border {
	public int width;
	public String colour; //As given, e.g. "#FF0000"
	public String type;
}
