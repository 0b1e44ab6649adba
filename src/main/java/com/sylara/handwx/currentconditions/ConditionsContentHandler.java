/*
 * Parses a current-conditions XML feed into a Conditions object with an attached Place, using SAX
 * callbacks. startDocument creates fresh Conditions and Place objects and clears the error flag.
 * startElement records the element name, gives each recognised element a new text buffer, and
 * copies the location attributes into the Place. characters and ignorableWhitespace append text to
 * that buffer, and endElement passes the buffered text to the matching setter. After parsing,
 * getConditions either flags an error when a message was set or downloads and decodes the icon
 * image, and getConditionsAsMap builds display values from that result.
 */
package com.sylara.handwx.currentconditions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sylara.handwx.Constants;
import com.sylara.handwx.networkcontent.HandWxContentHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ConditionsContentHandler extends HandWxContentHandler {
	
	/**
	 * Result being built; startDocument replaces it, nullContent clears it, and setMessage creates
	 * one if it is null.
	 */
	Conditions wxConditions;
	/**
	 * Attached to wxConditions in startDocument and filled from the location element; endDocument
	 * reads its city and state for the title.
	 */
	Place mPlace;
	 /**
	  * Text gathered for the current recognised element; startElement makes a new buffer for each
	  * recognised name, so text from an earlier element is never carried into the next value.
	  */
	 StringBuffer elementContents;
	 /**
	  * Name of the most recently started element; endElement does not clear it, so text after a
	  * closing tag still goes to that element's buffer, but only after its value has already been
	  * stored.
	  */
	 String elementName;
	Locator mLocator;
	public static final String TAG = "HandWx - ConditionsContentHandler";
	
	 
	/**
	 * The parser may deliver one element's text in several chunks, so each chunk is appended
	 * rather than assigned; the name list must match startElement, which creates the buffer being
	 * appended to.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		String buffer;
		if ( (this.elementName.equals("stn")) || (this.elementName.equals("stn_lat")) 
				|| (this.elementName.equals("stn_lon"))
				|| (this.elementName.equals("location")) || (this.elementName.equals("units")) 
				|| (this.elementName.equals("ob_time")) || (this.elementName.equals("temp")) 
				|| (this.elementName.equals("dewp")) || (this.elementName.equals("rh")) 
				|| (this.elementName.equals("wnd_dir")) || (this.elementName.equals("wnd_spd")) 
				|| (this.elementName.equals("press")) || (this.elementName.equals("press_tend")) 
				|| (this.elementName.equals("wx")) || (this.elementName.equals("cld_cover")) 
				|| (this.elementName.equals("visibility")) || (this.elementName.equals("icon")) 
				|| (this.elementName.equals("apparent_temp")) || (this.elementName.equals("moon_phase")) 
				|| (this.elementName.equals("sunrise")) || (this.elementName.equals("sunset"))
				|| (this.elementName.equals("message"))) {
                // Only the slice from start to start+length belongs to this chunk; for example,
                // start 10 and length 3 copy ch[10], ch[11] and ch[12].
                char[] tch = new char[length];
                int j = 0;
                for (int i=start; i < (start + length); i++) {
                	tch[j] = ch[i];
             		++j;
                }
                buffer = new String(tch);
		        elementContents.append(buffer);
			
		}
		
	}

	/**
	 * Builds the title from the location text and its region attribute, e.g. "Springfield" and
	 * "IL" give "Springfield, IL"; a missing part is concatenated as "null".
	 */
	@Override
	public void endDocument() throws SAXException {
		this.wxConditions.setTitle(mPlace.getCity() + ", " + mPlace.getState());

	}

	/**
	 * Checking the stop flag on every start and end tag lets a cancel take effect within one
	 * element.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
        // If parsing was stopped, abort by throwing a SAXException
        if (getStop())
                throw new SAXException("Parsing canceled.");
        
        // The element name arrives differently depending on whether it is prefaced by
		// a namespace URI
		String endElementName;
		// With no namespace URI the local name is used, falling back to the qualified name when
		// the parser leaves the local name empty, as it does when namespace processing is off.
		if (uri.equals("")) {
		    endElementName = localName;
		    if (endElementName.equals("") && (!name.equals(""))) {
		    	endElementName = name;
		    }
		} else {
			// With a namespace URI the qualified name is used, so a prefixed tag such as "p:temp"
			// matches none of the names below.
			endElementName = name;
		}
		
		// Each recognised closing tag stores the whole buffered text; unrecognised closing tags
		// change nothing.
		if (endElementName.equals("stn")) {
			this.wxConditions.setStation(elementContents.toString());
		} else if (endElementName.equals("stn_lat")) {
			this.wxConditions.setStation_lat(elementContents.toString());
		} else if (endElementName.equals("stn_lon")) {
			this.wxConditions.setStation_lon(elementContents.toString());
		} else if (endElementName.equals("location")) {
			// The location text is the city; its other details were taken from attributes in
			// startElement.
			this.mPlace.setCity(elementContents.toString());
		} else if (endElementName.equals("units")) {
			this.wxConditions.setUnits(elementContents.toString());
		} else if (endElementName.equals("ob_time")) {
			this.wxConditions.setOb_time(elementContents.toString());
		} else if (endElementName.equals("temp")) {
			// "-999" or empty means no report; otherwise a unit suffix is added, e.g. "72" with
			// units "us" (any case) becomes "72° F", and with any other units or none it becomes
			// "72° C". This depends on the units element ending before temp.
			String rawTemperature = elementContents.toString();
			if (rawTemperature.equals("-999") || rawTemperature.equals("")) {
				rawTemperature = "No report.";
			} else {
			    if ( (this.wxConditions.getUnits() != null) && (this.wxConditions.getUnits().equalsIgnoreCase("us")) ) {
					rawTemperature += "\u00B0 F";
			    } else {
				    rawTemperature += "\u00B0 C";
			    }
			}
		    this.wxConditions.setTemperature(rawTemperature);
		} else if (endElementName.equals("dewp")) {
			this.wxConditions.setDew_point(elementContents.toString());
		} else if (endElementName.equals("rh")) {
			this.wxConditions.setRelative_humidity(elementContents.toString());
		} else if (endElementName.equals("wnd_dir")) {
			this.wxConditions.setWind_direction(elementContents.toString());
		} else if (endElementName.equals("wnd_spd")) {
			this.wxConditions.setWind_speed(elementContents.toString());
		} else if (endElementName.equals("press")) {
			this.wxConditions.setPressure(elementContents.toString());
		} else if (endElementName.equals("press_tend")) {
			this.wxConditions.setPressure_tendency(elementContents.toString());
		} else if (endElementName.equals("wx")) {
			this.wxConditions.setWeather_summary(elementContents.toString());
		} else if (endElementName.equals("cld_cover")) {
			this.wxConditions.setCloud_cover(elementContents.toString());
		} else if (endElementName.equals("visibility")) {
			this.wxConditions.setVisibility(elementContents.toString());
		} else if (endElementName.equals("icon")) {
			this.wxConditions.setIcon_url(elementContents.toString());
		} else if (endElementName.equals("apparent_temp")) {
			this.wxConditions.setApparent_temperature(elementContents.toString());
		} else if (endElementName.equals("moon_phase")) {
			this.wxConditions.setMoon_phase(elementContents.toString());
		} else if (endElementName.equals("sunrise")) {
			this.wxConditions.setSunrise(elementContents.toString());
		} else if (endElementName.equals("sunset")) {
			this.wxConditions.setSunset(elementContents.toString());
		} else if (endElementName.equals("message")) {
			this.wxConditions.setMessage(elementContents.toString());
		} 
		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	/**
	 * Same filter and appending as characters, so whitespace that a validating parser reports as
	 * ignorable is still kept in the stored value.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		String buffer;
		if ( (this.elementName.equals("stn")) || (this.elementName.equals("stn_lat")) 
				|| (this.elementName.equals("stn_lon")) 
				|| (this.elementName.equals("location")) || (this.elementName.equals("units")) 
				|| (this.elementName.equals("ob_time")) || (this.elementName.equals("temp")) 
				|| (this.elementName.equals("dewp")) || (this.elementName.equals("rh")) 
				|| (this.elementName.equals("wnd_dir")) || (this.elementName.equals("wnd_spd")) 
				|| (this.elementName.equals("press")) || (this.elementName.equals("press_tend")) 
				|| (this.elementName.equals("wx")) || (this.elementName.equals("cld_cover")) 
				|| (this.elementName.equals("visibility")) || (this.elementName.equals("icon")) 
				|| (this.elementName.equals("apparent_temp")) || (this.elementName.equals("moon_phase")) 
				|| (this.elementName.equals("sunrise")) || (this.elementName.equals("sunset"))
				|| (this.elementName.equals("message")) ) {
                char[] tch = new char[length];
                int j = 0;
                for (int i=start; i < (start + length); i++) {
                	tch[j] = ch[i];
             		++j;
                }
                buffer = new String(tch);
		        elementContents.append(buffer);
		}

	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {

	}

	@Override
	public void setDocumentLocator(Locator locator) {
		mLocator = locator;

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	/**
	 * New objects on every parse keep a reused handler from carrying values over from the previous
	 * document.
	 */
	@Override
	public void startDocument() throws SAXException {
		this.wxConditions = new Conditions();

		// create a Place object for the conditions object
		this.mPlace = new Place();

		// associate the Place object with the Condtions object
		this.wxConditions.setPlace(this.mPlace);

		// assume there is no error
		setError(false);
		

	}

	/**
	 * Resolves the element name the same way as endElement so that both see the same name for a
	 * tag.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
        // If parsing was stopped, abort by throwing a SAXException
        if (getStop())
                throw new SAXException("Parsing canceled.");

        // The element name arrives differently depending on whether it is prefaced by
 		// a namespace URI
 		if (uri.equals("")) {
 		    elementName = localName;
 		    if (elementName.equals("") && (!name.equals(""))) {
 		    	elementName = name;
 		    }
 		} else {
 			elementName = name;
 		}

		// The recognised names here must match the lists in characters, ignorableWhitespace and
		// endElement; a name missing here would append to, or store, the previous element's
		// buffer.
		if (elementName.equals("stn")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("stn_lat")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("stn_lon")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("location")) {
			elementContents = new StringBuffer();
			// getValue returns null for an absent attribute, so any of these Place fields may be
			// null.
			this.mPlace.setLat(atts.getValue("lat"));
			this.mPlace.setLon(atts.getValue("lon"));
			this.mPlace.setTimezone(atts.getValue("timezone"));
			this.mPlace.setState(atts.getValue("region"));
			this.mPlace.setCountry(atts.getValue("country"));
			this.mPlace.setZip(atts.getValue("zipcode"));
		} else if (elementName.equals("units")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("ob_time")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("temp")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("dewp")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("rh")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("wnd_dir")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("wnd_spd")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("press")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("press_tend")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("wx")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("cld_cover")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("visibility")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("icon")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("apparent_temp")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("moon_phase")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("sunrise")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("sunset")) {
			elementContents = new StringBuffer();
		} else if (elementName.equals("message")) {
			elementContents = new StringBuffer();
		} 
		
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}
	/*
	 * Creates a HashMap of the conditions' display values.
	 */
	public HashMap<String, Object> getConditionsAsMap() {
		// Calls getConditions, so each call repeats the icon download; keys are used exactly as
		// written, including "condtions_pressure", and readers must use the same spelling.
		HashMap<String, Object> conditions_map = new HashMap<String, Object>();
		Conditions conditions = getConditions();
		conditions_map.put("conditions_title", conditions.getTitle_phrase());
		conditions_map.put("conditions_time", conditions.getTime_phrase());
		conditions_map.put("conditions_icon", conditions.getIcon());
		conditions_map.put("conditions_temperature", conditions.getTemperature());
		conditions_map.put("conditions_wind", conditions.getWind_phrase());
		conditions_map.put("conditions_humidity", conditions.getHumidity_phrase());
		conditions_map.put("conditions_dewpoint", conditions.getDewPoint_phrase());
		conditions_map.put("condtions_pressure", conditions.getPressure_phrase());
		conditions_map.put("conditions_sunrise", conditions.getSunrise());
		conditions_map.put("conditions_sunset", conditions.getSunset());
		
		return conditions_map;
	}
	
	/**
	 * When the feed or setMessage supplied a message, the error flag is set and the result is
	 * returned without an icon. Otherwise a non-empty icon URL is downloaded and decoded on the
	 * calling thread, and the bitmap or null is stored as the icon.
	 */
	public Conditions getConditions() {
		
		if (this.wxConditions.getMessage() != null) {
			   setError(true);
			   return this.wxConditions;
		} else {
			   final String imageRequested = this.wxConditions.getIcon_url();
			   if ( (imageRequested != null) && (! (imageRequested.equals("")) ) ) {
 
                       Bitmap bm = null;
                       InputStream in = null;
                       OutputStream out = null;
                       boolean retry = true;
                       int trys = 0;
                     
                       try {
                    	      // Retry the download while the image can't be decoded
                    	      while (retry) {
                    	    	  // Each pass reads the whole image into memory before decoding,
                    	    	  // because BitmapFactory needs the complete byte array.
                    	    	  URL url = new URL(imageRequested);
                    	          in = new BufferedInputStream(url.openStream(), Constants.IO_BUFFER_SIZE);
                    	          final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    	          out = new BufferedOutputStream(dataStream, Constants.IO_BUFFER_SIZE);
                    	          copy(in, out); 
                    	          out.flush();

                    	          final byte[] data = dataStream.toByteArray();
                    	          bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    	          // Retries only when decoding fails: trys goes 0 to 6, with a
                    	          // retry after each check up to 5, so the image is fetched at
                    	          // most seven times.
                    	          if ((bm == null) && trys <= 5) {
                    	        	  ++trys;
                    	          } else {
                    	        	  retry = false;
                    	          }
                    	      }    	          
                       } catch (MalformedURLException e) {
                   		  this.wxConditions.setIcon(null); 
                   		 return this.wxConditions;
                       } catch (IOException e) {
                   		  this.wxConditions.setIcon(null); 
                   		 return this.wxConditions;
                       } finally {
                           closeStream(in);
                           closeStream(out);
                       }
 
                       // Every attempt failed to decode; a null icon makes ConditionsView show its
                       // default drawable.
                       if (bm == null) {
                          this.wxConditions.setIcon(null); 
                          // TODO: Add an Icon Not Found image
                      } else {
                          this.wxConditions.setIcon(bm);
                      }           
                      return this.wxConditions;
			   } else {
				   return this.wxConditions;
			   }
		}
		
	}
	@Override
	public void nullContent() {
		// Drops the result; a later setMessage then creates a fresh Conditions without a Place.
		this.wxConditions = null;
	}

	@Override
	public void setMessage(String message) {
		// Lets a message be recorded even when parsing never started or the result was cleared;
		// getConditions then reports the error.
		if (this.wxConditions == null) {
		   this.wxConditions = new Conditions();
		}

		this.wxConditions.setMessage(message);
	}
	
	 private static void copy(InputStream in, OutputStream out) throws IOException {
	        byte[] b = new byte[Constants.IO_BUFFER_SIZE];
	        int read;
	        // read returns -1 only at end of stream, and only the bytes actually read are written,
	        // since the last chunk is usually shorter than the buffer.
	        while ((read = in.read(b)) != -1) {
	            out.write(b, 0, read);
	        }
	    }
 
	 private static void closeStream(Closeable stream) {
	        // Null is allowed because a download can fail before a stream is opened; a close
	        // failure is only logged, so it does not replace the result already decided.
	        if (stream != null) {
	            try {
	                stream.close();
	            } catch (IOException e) {
	                Log.e(TAG, "Could not close stream", e);
	            }
	        }
	 }
}
