/*
 * Parses an XML feed fetched from a URL with SAX and fills two static fields that other code reads
 * after parseXML returns. Both fields are replaced before connecting, so a failed parse leaves an
 * empty list instead of the previous result. startElement clears the text buffer and opens an
 * item, characters collects text, and endElement files a title under the open item or, when no
 * item is open, under the channel.
 */
package com.app.melnyks;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// Reads the RSS feed of the lesson server: the channel into objitem, each <item> into arritemtitle
public class EpisodeHandler extends DefaultHandler {

	static Model objitem;
	static ArrayList<Model> arritemtitle;

	Model item;
	StringBuilder text = new StringBuilder();

	public boolean parseXML(String url) {

		objitem = new Model();
		arritemtitle = new ArrayList<Model>();
		try {
			InputStream input = new URL(url).openStream();
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(input, this);
			} finally {
				input.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		// Clearing here keeps only the text of the latest element, so a title nested after other
		// tags does not carry their text.
		text.setLength(0);
		if (qName.equals("item")) {
			item = new Model();
		} else if (qName.equals("enclosure") && item != null) {
			item.itemenclouserurl = attributes.getValue("url");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		if (qName.equals("item")) {
			arritemtitle.add(item);
			// Resetting item makes any later title or description outside an item count for the
			// channel again.
			item = null;
		} else if (qName.equals("title")) {
			if (item != null)
				item.itemtitle = text.toString().trim();
			else
				objitem.chaneltitle = text.toString().trim();
		} else if (qName.equals("description") && item == null) {
			objitem.chaneldesc = text.toString().trim();
		}
	}
}
