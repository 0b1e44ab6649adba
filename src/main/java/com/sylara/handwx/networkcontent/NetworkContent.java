/*
 * Base for downloaders that turn a location into a request URL, through a subclass's getURL, and
 * hand the XML reply to a shared SAX content handler. fetchContent reads the whole response into a
 * string, retrying while nothing arrives, then parses it so the handler receives the parse events.
 * Any network or parse failure is reported by setting a message on the handler and returning
 * early. setStop and setGo set a volatile flag and pass the same signal on to the handler.
 */
package com.sylara.handwx.networkcontent;

import android.content.Context;

import com.sylara.handwx.Constants;
import com.sylara.handwx.entry.UserLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class NetworkContent {
	String baseURL = null;
	HandWxContentHandler contentHandler = null;
	/**
	 * Volatile so a stop request set on one thread is seen by a thread running the fetch.
	 */
	volatile boolean stop = false;

	public NetworkContent(String url, HandWxContentHandler content_handler) {
		baseURL = url;
		contentHandler = content_handler;
	}

	public abstract String getURL(UserLocation userLocation, boolean reverse_geocode, Context ctx);

	public void fetchContent(String urlString) {
		StringBuffer xml = new StringBuffer();
		// trys counts empty reads. With trys starting at 0, empty responses give up to seven
		// attempts before the loop ends on trys reaching 6.
		int trys = 0;
		boolean retry = true;
		while (retry) {
			try {
				URL url = new URL(urlString);
				URLConnection conn = url.openConnection();
				// Only the connect step has a 5000 ms timeout; reading the stream has none set
				// here.
				conn.setConnectTimeout(5000);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(is), Constants.IO_BUFFER_SIZE);
				String inputLine = "";
				while ((inputLine = in.readLine()) != null) {
					// readLine drops line terminators, so a newline is added back after each line
					// before parsing.
					xml.append(inputLine + "\n");
				}
				in.close();
				is.close();
// retry while nothing was read, up to a limited number of times
				if (xml.length() > 0 || trys > 5)
					retry = false;
				else
					trys++;
			} catch (MalformedURLException e) {
				// A failed connection or read ends the fetch at once, without retrying.
				contentHandler.setMessage("Could not connect to server.  Please try later.");
				return;
			} catch (IOException e) {
				contentHandler.setMessage("Could not connect to server.  Please try later.");
				return;
			}
		}

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// The handler must be set before parse, because it receives every element as the
			// reader walks the text.
			xr.setContentHandler(contentHandler);

			StringReader reader = new StringReader(xml.toString());
			InputSource is = new InputSource(reader);
			xr.parse(is);
		} catch (MalformedURLException e) {
			contentHandler.setMessage("Could not connect to server.  Please try later.");
			return;
		} catch (IOException e) {
			contentHandler.setMessage("Could not connect to server.  Please try later.");
			return;
		} catch (ParserConfigurationException e) {
			contentHandler.setMessage("Could not connect to server.  Please try later.");
			return;
		} catch (SAXException e) {
			contentHandler.setMessage("Could not connect to server.  Please try later.");
			return;
		}
	}
	public String getBaseURL() {
		return baseURL;
	}
	public ContentHandler getContentHandler() {
		return contentHandler;
	}
	public void setBaseURL(String url) {
		baseURL = url;
	}
	public void setContentHandler(HandWxContentHandler contentHandler) {
		this.contentHandler = contentHandler;
	}
	public void setStop() {
		stop = true;
		if (contentHandler != null) contentHandler.setStop();
	}
	public void setGo() {
		stop = false;
		if (contentHandler != null) contentHandler.setGo();
	}
}
