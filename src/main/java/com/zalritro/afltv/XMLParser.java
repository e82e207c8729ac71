package com.zalritro.afltv;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of each element into value, the pieces joined by '*', e.g. three stream
 * URLs "low*medium*high".
 */
public class XMLParser extends DefaultHandler {
	public String value = "";
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String piece = text.toString().trim();
		if (piece.length() > 0)
			value = value.length() == 0 ? piece : value + "*" + piece;
		text.setLength(0);
	}
}
