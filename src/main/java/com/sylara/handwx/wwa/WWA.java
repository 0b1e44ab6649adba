/*
 * Holds one weather hazard as six plain strings (zip, location, title, wwa, expires, text), set
 * and read through matching accessors; toString joins them into a labelled multi-line summary
 * headed by the title. The fields are package-private, so code in this package can also reach them
 * directly.
 */
package com.sylara.handwx.wwa;

public class WWA {
	String zip;
	String location;
	String title;
	String wwa;
	String expires;
	String text;
	
	public String getZip() {
		return zip;
	}
	public String getLocation() {
		return location;
	}
	public String getTitle() {
		return title;
	}
	public String getWwa() {
		return wwa;
	}
	public String getExpires() {
		return expires;
	}
	public String getText() {
		return text;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setWwa(String wwa) {
		this.wwa = wwa;
	}
	public void setExpires(String expires) {
		this.expires = expires;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * Unset fields appear as the text "null", because Java string concatenation turns a null
	 * reference into "null".
	 */
	@Override
	public String toString() {
		StringBuffer sum=new StringBuffer();
		sum.append(title);
		sum.append("\n\t Zip:"+zip);
		sum.append("\n\tLocation: "+location);
		sum.append("\n\tWWA: "+wwa);
		sum.append("\n\tExpires: "+expires);
		sum.append("\n\tText: \n"+text);				
		return sum.toString();
	}
	
	
}
