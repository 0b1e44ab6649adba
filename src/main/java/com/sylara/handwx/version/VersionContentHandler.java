package com.sylara.handwx.version;

import android.util.Log;

import com.sylara.handwx.networkcontent.HandWxContentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds one VersionInfo per document. It reads versionCode, versionName, message, scheme,
 * authority and path, plus name/value pairs collected inside parameter elements.
 */
public class VersionContentHandler extends HandWxContentHandler {
	private static final String TAG = "HandWxVersionCH";

	/**
	 * Replaced with a fresh object at every startDocument. It is null before the first parse and
	 * after nullContent.
	 */
	VersionInfo versionInfo;
	String elementName;
	/**
	 * Reset at every startElement, so it only holds text seen since the most recent start tag.
	 * Text a parent element has before its first child is lost.
	 */
	StringBuffer elementContents;
	
	/**
	 * These keep the last name and value seen and are not cleared after a parameter closes. A
	 * parameter missing its name or value therefore stores the earlier one.
	 */
	String currentName;
	String currentValue;

	//******************************************************************
	/**
	 * This method is called whenever a SAX characters event is recognized. The char[] array containing the character data is handled normally. Depending upon the elementName value, the
	 * data may be read as part of an xml tag.
	 * 
	 * <p>
	 * Whenever an element is encountered which will have character data read as a part of it, the elementName should be added to the <code>if</code> block beginning of this method. <b>NOTE:</b>
	 * multiple <i>characters</i> SAX events may be generated from a single xml element. We don't assume here that all of an element's data is included in one <i>characters</i> event.
	 * 
	 * @param ch
	 *            A char[] array of characters which may or may not be used.
	 * @param start
	 *            The start position of interest in the char[] ch array.
	 * @param length
	 *            The length of the interesting data in the array.
	 */

	public void characters(char[] ch, int start, int length) throws SAXException {
		// elementName holds the name of the current element
		boolean print=false;

		// This tag list must match the tags read in endElement and the list in
		// ignorableWhitespace. A tag read there but missing here is stored as an empty string.
		if (elementName.equals("versionName")) {
			print=true;
		} else if (elementName.equals("versionCode")) {
			print=true;
		} else if (elementName.equals("message")) {
			print=true;
		} else if (elementName.equals("scheme")) {
			print=true;
		} else if (elementName.equals("authority")) {
			print=true;
		} else if (elementName.equals("path")) {
			print=true;
		} else if (elementName.equals("name")) {
			print=true;
		} else if (elementName.equals("value")) {
			print=true;
		}

		if (print) {			
			// If one of our elements that has char data, we add the char array to
			// the contents buffer, so that the entire data of this element is a
			// concatenation of all the small pieces of data included in this event's
			// array (as well as any other that may have come before and may come after
			// the entirety of this array).
	
			char[] tch = new char[length];
			
			// I could just iterate through the for loop and add each element of
			// ch[] to the elementContents buffer. I chose to generate a tempchar
			// array and then create a new substring to add, just for ease of
			// programming.
			int j = 0;
			// Copies exactly length chars starting at start. For example, start 5 and length 3
			// copies ch[5], ch[6] and ch[7].
			for (int i = start; i < start + length; i++) {
				tch[j] = ch[i];
				j++;
			}
			
			elementContents.append(new String(tch));
		}

	}

	/**
	 * This method is called at the end of the xml document. Note: This is not the same as the <b>endElement()</b> method.
	 * 
	 * @endDocument
	 */

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/**
	 * Called whenever we encounter the ending of an element. Extracts all the elements data from the <b>elementContents</b> buffer which was (hopefully) compiled by the <b>characters()</b> method
	 * above, given the client has specified a characters associated with an xml tag in the <b>characters()</b> method.
	 * <p>
	 * Since this method is called both for SAX1 and SAX2 compliant parsers, we must diagnose whether the parser passed us data that is SAX1 or SAX2. We do this by looking at the <i>uri</i> parameter
	 * value. The SAX2 spec says this must either be an empty string in SAX1, <b>or</b> a valid value in SAX2. Unfortunately, some versions of Xerces return a null value. So...to assume a client is
	 * using SAX2, <i>uri</i> must not be null and must also not be the empty string. If it is the empty string, then <i>localName</i> is used. In the case of an empty string in SAX1, <i>localName</i>
	 * should contain the element name (tag) of the currently fired end element event.
	 * 
	 * <p>
	 * <b>
	 * <i>this method must be modified if the user specifies more tags in the method startElement's StringBuffer () for which this method is supposed to extract data from their fired XML end element
	 * events.</i>
	 * </b>
	 * 
	 * @endElement (for more description, see above)
	 */

	public void endElement(String uri, String localName, String name) throws SAXException {

		// abort the parse if it's been cancelled.
		if (getStop()) {
			// Throwing is what stops the parser mid-document; the exception leaves the parser's
			// parse call.
			throw new SAXException("Parsing canceled.");
		}

		String endElementName;

		// Without a namespace the local name is matched, falling back to the qualified name. With
		// a namespace the qualified name is matched, so a prefixed tag like v:versionCode matches
		// none of the cases below.
		if (uri.equals("")) {
			endElementName = localName;
			// some parsers leave localName empty and only fill in the qualified name.
			if (endElementName.equals("") && !name.equals("")) {
				endElementName = name;
			}
		} else {
			endElementName = name;
		}

		if (endElementName.equals("versionCode")) {
			// The text is parsed as-is, so "<versionCode> 12 </versionCode>" throws
			// NumberFormatException. That is not a SAXException and ends the whole parse.
			versionInfo.setVersionCode(Integer.valueOf(elementContents.toString()));
		} else if (endElementName.equals("versionName")) {
			versionInfo.setVersionName(elementContents.toString());
		} else if (endElementName.equals("message")) {
			versionInfo.setMessage(elementContents.toString());
		} else if (endElementName.equals("name")) {
			// name and value must both close before their enclosing parameter closes, or the put
			// below uses stale values.
			currentName = elementContents.toString();
		} else if (endElementName.equals("value")) {
			currentValue = elementContents.toString();
		} else if (endElementName.equals("parameter")) {
			// Stores the pair under the last name seen. A later parameter with the same name goes
			// through the same put.
			versionInfo.put(currentName, currentValue);
		} else if (endElementName.equals("scheme")) {
			versionInfo.setScheme(elementContents.toString());
		} else if (endElementName.equals("authority")) {
			versionInfo.setAuthority(elementContents.toString());
		} else if (endElementName.equals("path")) {
			versionInfo.setPath(elementContents.toString());
		}

	}

	/**
	 * Generic SAX endPrefixMapping method. Calls the super method in the superclass.
	 * 
	 * @endPrefixMapping
	 */

	public void endPrefixMapping(java.lang.String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}

	/**
	 * Generic SAX error method. Logs the error and calls the super method in the superclass.
	 * 
	 * @error
	 */

	public void error(SAXParseException exception) throws SAXException {
		// Logs at debug level before the superclass decides whether the error ends the parse.
		Log.d(TAG,"Parsing error: " + exception.toString());
		super.error(exception);
	}

	/**
	 * Collects ignorable whitespace into the element contents for the same elements as <b>characters()</b>.
	 */

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

		boolean print=false;

		// Must list the same tags as characters(), so whitespace is kept or dropped consistently
		// within an element.
		if (elementName.equals("versionName")) {
			print=true;
		} else if (elementName.equals("versionCode")) {
			print=true;
		} else if (elementName.equals("message")) {
			print=true;
		} else if (elementName.equals("scheme")) {
			print=true;
		} else if (elementName.equals("authority")) {
			print=true;
		} else if (elementName.equals("path")) {
			print=true;
		} else if (elementName.equals("name")) {
			print=true;
		} else if (elementName.equals("value")) {
			print=true;
		}

		if (print) {			
			// If one of our elements that has char data, we add the char array to
			// the contents buffer, so that the entire data of this element is a
			// concatenation of all the small pieces of data included in this event's
			// array (as well as any other that may have come before and may come after
			// the entirety of this array).
	
			char[] tch = new char[length];
			
			// I could just iterate through the for loop and add each element of
			// ch[] to the elementContents buffer. I chose to generate a tempchar
			// array and then create a new substring to add, just for ease of
			// programming.
			int j = 0;
			for (int i = start; i < start + length; i++) {
				tch[j] = ch[i];
				j++;
			}
			
			elementContents.append(new String(tch));
		}

	}

	/**
	 * Generic SAX notationDecl method. Calls the super method in the superclass.
	 * 
	 * @notationDecl
	 */

	public void notationDecl(java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
		super.notationDecl(name, publicId, systemId);
	}

	/**
	 * Generic SAX processingInstruction method. Calls the super method in the superclass.
	 * 
	 * @processingInstruction
	 */

	public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
		super.processingInstruction(target, data);
	}

	/**
	 * Generic SAX resolveEntity method. Calls the super method in the superclass.
	 * 
	 * @resolveEntity
	 */

	public org.xml.sax.InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId) throws java.io.IOException, SAXException {
		return super.resolveEntity(publicId, systemId);
	}

	/**
	 * Generic SAX setDocumentLocator method. Calls the super method in the superclass.
	 * 
	 * @setDocumentLocator
	 */

	public void setDocumentLocator(org.xml.sax.Locator locator) {
		super.setDocumentLocator(locator);
	}

	/**
	 * Generic SAX skippedEntity method. Calls the super method in the superclass.
	 * 
	 * @skippedEntity
	 */

	public void skippedEntity(java.lang.String name) throws SAXException {
		super.skippedEntity(name);
	}

	/**
	 * This method is called at the beginning of the xml document. Note: This is not the same as the <b>startElement()</b> method.
	 * 
	 * <p>
	 * Creates a fresh VersionInfo and clears the error flag.
	 * 
	 * @startDocument
	 */

	public void startDocument() throws org.xml.sax.SAXException {
		
		// Each parse starts from an empty VersionInfo, so values from an earlier document never
		// carry over.
		versionInfo = new VersionInfo();
		setError(false);
	}

	/**
	 * Runs whenever a new element starts. We have to initialize the elementName in order to determine if we should read in the characters in the <b>characters()</b> method.
	 * 
	 * <p>
	 * Since this method is called both for SAX1 and SAX2 compliant parsers, we must diagnose whether the parser passed us data that is SAX1 or SAX2. We do this by looking at the <i>uri</i> parameter
	 * value. The SAX2 spec says this must either be an empty string in SAX1, <b>or</b> a valid value in SAX2. Unfortunately, some versions of Xerces return a null value. So...to assume a client is
	 * using SAX2, <i>uri</i> must not be null and must also not be the empty string. If it is the empty string, then <i>localName</i> is used. In the case of an empty string in SAX1, <i>localName</i>
	 * should contain the element name (tag) of the currently fired end element event.
	 * 
	 * <p>
	 * The element contents buffer is reset for every new element.
	 * 
	 * @startElement for more information, see above
	 */

	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// abort the parse if it's been cancelled.
		if (getStop())
			throw new SAXException("Parsing canceled.");

		if (uri.equals("")) {
			// Name resolution must stay identical to endElement, so that characters() and
			// endElement agree on which element is current.
			elementName = localName;
			// some parsers leave localName empty and only fill in the qualified name.
			if (elementName.equals("") && !name.equals(""))
				elementName = name;
		} else {
			elementName = name;
		}

		// reset elementContents
		elementContents = new StringBuffer();
	}

	/**
	 * Generic SAX startPrefixMapping method. Calls the super method in the superclass.
	 * 
	 * @startPrefixMapping
	 */

	public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws org.xml.sax.SAXException {
		super.startPrefixMapping(prefix, uri);
	}

	/**
	 * Generic SAX unparsedEntityDecl method. Calls the super method in the superclass.
	 * 
	 * @unparsedEntityDecl
	 */

	public void unparsedEntityDecl(java.lang.String name, java.lang.String publicId, java.lang.String systemId, java.lang.String notationName) throws SAXException {
		super.unparsedEntityDecl(name, publicId, systemId, notationName);
	}

	/**
	 * Generic SAX warning method. Calls the super method in the superclass.
	 * 
	 * @warning
	 */

	public void warning(SAXParseException exception) throws SAXException {
		super.warning(exception);
	}

	// ************************************************************
	/**
	 * Discards the parsed version info by setting it to null.
	 * 
	 * @nullContent
	 */
	public void nullContent() {
		// getVersionInfo returns null afterwards until the next startDocument.
		versionInfo = null;
	}

	
	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

}
