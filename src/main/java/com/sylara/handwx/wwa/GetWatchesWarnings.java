package com.sylara.handwx.wwa;

import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.WDTContent;

/**
 * Thin WDTContent subclass. Fetching and parsing come from WDTContent and the supplied handler.
 */
public class GetWatchesWarnings extends WDTContent {
	
	/**
	 * All it does is call the constructor up in WDTContent.
	 * 
	 * @param inContent
	 * @param inContentHandler
	 */
	public GetWatchesWarnings(String inContent, HandWxContentHandler inContentHandler) {
		super(inContent, inContentHandler);
	}

}
