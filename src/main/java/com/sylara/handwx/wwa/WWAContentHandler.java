/*
 * A SAX handler that fills one WWA per parsed document. startDocument makes the WWA; startElement
 * records the element name and, for the six known elements, starts a fresh text buffer. characters
 * and ignorableWhitespace add text to that buffer, and endElement hands the finished text to the
 * matching setter. Both element callbacks throw SAXException once getStop() is set, which aborts
 * the parse. getHazard returns the result, and nullContent drops it.
 */
package com.sylara.handwx.wwa;

import com.sylara.handwx.networkcontent.HandWxContentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class WWAContentHandler extends HandWxContentHandler {
	
	/**
	 * Name of the most recently started element; characters and ignorableWhitespace keep text only
	 * while it is one of the six known names.
	 */
	String elementName;

	WWA wxHazard;

	Locator mLocator;

	/**
	 * Text gathered for the current known element; it is replaced each time one of the six starts,
	 * so it is never stale when endElement reads it.
	 */
	StringBuffer elementContents;

	public WWAContentHandler() {
		super();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// elementName holds the name of the current element
		boolean print = false;
		if (elementName.equals("zipcode")) {
			print = true;
		} else if (elementName.equals("location")) {
			print = true;
		} else if (elementName.equals("title")) {
			print = true;
		} else if (elementName.equals("wwa")) {
			print = true;
		} else if (elementName.equals("expire_time")) {
			print = true;
		} else if (elementName.equals("text")) {
			print = true;
		}

		// One element's text can arrive in several chunks, e.g. "Flood" then " Watch"; appending
		// each one gives "Flood Watch" by the time endElement runs.
		if (print) {
			char[] tch = new char[length];

			int j = 0;
			for (int i = start; i < start + length; i++) {
				tch[j] = ch[i];
				j++;
			}

			elementContents.append(new String(tch));
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {

		// abort the parse if it's been cancelled.
		if (getStop()) {
			throw new SAXException("Parsing canceled.");
		}

		String endElementName;

		// With no namespace URI the local name is used, falling back to the qualified name when
		// the local name is empty; otherwise the qualified name is used.
		if (uri.equals("")) {
			endElementName = localName;
			// some parsers leave localName empty and only fill in the qualified name.
			if (endElementName.equals("") && !name.equals("")) {
				endElementName = name;
			}
		} else {
			endElementName = name;
		}

		if (endElementName.equals("zipcode")) {
			wxHazard.setZip(elementContents.toString());
		} else if (endElementName.equals("location")) {
			wxHazard.setLocation(elementContents.toString());
		} else if (endElementName.equals("title")) {
			wxHazard.setTitle(elementContents.toString());
		} else if (endElementName.equals("wwa")) {
			wxHazard.setWwa(elementContents.toString());
		} else if (endElementName.equals("expire_time")) {
			wxHazard.setExpires(elementContents.toString());
		} else if (endElementName.equals("text")) {
			String text = elementContents.toString();

			// Each carriage return becomes a newline, so "a\r\nb" is stored as "a\n\nb".
			wxHazard.setText(text.replace('\r', '\n'));

		}

	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

		// Same test as characters, so whitespace reported through this callback goes into the same
		// buffer.
		boolean print = false;
		if (elementName.equals("zipcode")) {
			print = true;
		} else if (elementName.equals("location")) {
			print = true;
		} else if (elementName.equals("title")) {
			print = true;
		} else if (elementName.equals("wwa")) {
			print = true;
		} else if (elementName.equals("expire_time")) {
			print = true;
		} else if (elementName.equals("text")) {
			print = true;
		}

		if (print) {
			char[] tch = new char[length];

			int j = 0;
			for (int i = start; i < start + length; i++) {
				tch[j] = ch[i];
				j++;
			}

			elementContents.append(new String(tch));
		}

	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}


	@Override
	// Keep the parser's Locator so positions in the document can be looked up.
	public void setDocumentLocator(Locator locator) {
		mLocator = locator;
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
		// A new WWA for every document, so a reused handler starts with all fields null.
		wxHazard = new WWA();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// abort the parse if it's been cancelled.
		if (getStop())
			throw new SAXException("Parsing canceled.");

		if (uri.equals("")) {
			elementName = localName;
			// some parsers leave localName empty and only fill in the qualified name.
			if (elementName.equals("") && !name.equals(""))
				elementName = name;
		} else {
			elementName = name;
		}

		// wipe out the contents of the element
		if (elementName.equals("zipcode")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("location")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("title")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("wwa")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("expire_time")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("text")) {
			elementContents = new StringBuffer();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	// ************************************************************
	// Returns the parsed hazard
	public WWA getHazard() {
		return wxHazard;
	}
	
	// ************************************************************
	@Override
	public void nullContent() {
		// After this call getHazard returns null until the next startDocument.
		wxHazard = null;
	}
	

}
