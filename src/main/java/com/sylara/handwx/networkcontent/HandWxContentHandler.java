/*
 * Base of the app's SAX handlers. Subclasses inherit a stop flag, which can be set and cleared
 * around a parse, and an error flag for the result of the last parse. What nullContent does is
 * left to each subclass.
 */
package com.sylara.handwx.networkcontent;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the app's SAX handlers. It carries the stop flag that NetworkContent sets to cancel a
 * parse, the error flag of the last parse and the message of a failed fetch.
 */
public abstract class HandWxContentHandler extends DefaultHandler {
	/**
	 * volatile, so a stop set on one thread is seen by the thread running the parse without
	 * locking.
	 */
	volatile boolean stop = false;
	/**
	 * Nothing in this class clears it except a call to setError(false).
	 */
	boolean error = false;

	public boolean getStop() {
		return stop;
	}

	public void setStop() {
		stop = true;
	}

	/**
	 * Clears a previous stop so the same handler can be used again.
	 */
	public void setGo() {
		stop = false;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * Called by NetworkContent when a fetch or parse fails; it marks the result as failed.
	 */
	public void setMessage(String message) {
		setError(true);
	}

	public abstract void nullContent();
}
