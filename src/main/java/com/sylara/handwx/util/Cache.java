/*
 * Keeps bitmaps as PNG files in one directory, each named by Util.MD5Encode of a key such as a
 * tile URL, and reads them back by the same key. mksd and isReady prepare and check the directory
 * before any write. getCount and deleteExpiredEntries instead use the protected wxDbCache adapter,
 * which the constructor does not set.
 */
package com.sylara.handwx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sylara.handwx.Constants;
import com.sylara.handwx.db.DbAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Cache {
	private static final String TAG = "HandWxCache";

	protected Context context;
	protected DbAdapter wxDbCache;
	protected File sdcard;
	
	public Cache (File directory) {
		this.sdcard = directory;		
	}
	
	
	public boolean mksd() {
		// Returns false when the directory is null or already exists; mkdir creates only the last
		// path level.
		if (this.sdcard != null && this.sdcard.exists() != true) {
			return this.sdcard.mkdir();
		}
		return false;
	}

	public boolean isReady() {
		if (this.sdcard != null &&
			this.sdcard.isDirectory() &&
			this.sdcard.canWrite() &&
			this.sdcard.canRead()) {
				return true;
		}
		return false;
	}
	
	public void writeImage(String filename, Bitmap bm) throws IOException {
		if (filename != null && bm != null) {
	        FileOutputStream out = new FileOutputStream(filename);
		    // PNG is lossless, so Android ignores the quality value of 0.
		    bm.compress(Bitmap.CompressFormat.PNG, 0, out);
	        out.flush();
	        out.close();
		}
	}
	
	/**
	 * Returns null when encoding fails, which makes loadBitmap return null as well.
	 */
	public String getFilepath(String str) {
		String fp = null;
		try {
			fp = this.sdcard.getAbsolutePath() + File.separator + Util.MD5Encode(str);
		} catch (UnsupportedEncodingException e) {
		}
		return fp;
	}
	
	public Bitmap loadBitmapFromURL(String str) {
		String absPath = this.getFilepath(str);
		return loadBitmap(absPath);
	}
	
	 public Bitmap loadBitmap(String str) {
		 Bitmap bitmap = null;
		 InputStream in = null;
		 OutputStream out = null;
		 if (str != null) {
			 try {
				 in = new FileInputStream(str);
				 ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				 out = new BufferedOutputStream(dataStream, Constants.IO_BUFFER_SIZE);
				 copy(in, out);
				 out.flush();
				 final byte[] data = dataStream.toByteArray();
				 bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				 Log.d(TAG, "Cache hit: " + str);
			 } catch (IOException ex) {
				 bitmap = null;
			 } finally {
		        closeStream(in);
		        closeStream(out);
			 }

		 }
		 return bitmap;
	 }

	private static void copy(InputStream fin, OutputStream out) throws IOException {
	    byte[] b = new byte[Constants.IO_BUFFER_SIZE];
	    int read;
	    while ((read = fin.read(b)) != -1) {
	        out.write(b, 0, read);
	    }
	}

	private static void closeStream(Closeable stream) {
	    if (stream != null) {
	        try {
	            stream.close();
	        } catch (IOException e) {
	            Log.e(TAG, "Could not close stream", e);
	        }
	    }
	}

    public void deleteIcons() {
		String[] list = this.sdcard.list();

    	if (list != null) { // null if sdcard is not a readable directory
        	for (int i = 0; i < list.length; i++) {
        	    File file = new File(this.sdcard, list[i]);
        	    file.delete();
        	}
    	}
    	// Succeeds only once the directory is empty, so the file deletes must run first.
    	this.sdcard.delete();
    }
    
    public int getCount() {
    	return wxDbCache.count(null);
    }
    
    public void deleteExpiredEntries(long current) {
    	// 900000 ms is 15 minutes. Example: current 1000000 deletes rows with creation_date below
    	// 100000, so creation_date must use the same millisecond clock.
    	long expiration = current - 900000L;
		wxDbCache.delete("creation_date<" + expiration);
    }
}
