/*
 * Maps a latitude, longitude and zoom onto a 256-pixel Mercator tile, then records that tile's
 * grid cell, its centre and its size in degrees, and fetches its image from a makeTile.php
 * endpoint. The constructor fills per-zoom lookup tables before any coordinate method runs,
 * because those methods index the tables by z. Zoom runs backwards from the server's: z = 17 is
 * one tile for the whole world, and the server receives 17 - z. setBitmap does blocking network
 * I/O and sets the exception flag when it gives up.
 */
package com.sylara.handwx.stormmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.sylara.handwx.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Tile {
	private static final String TAG = "HandWxTile";

	/**
	 * Set only when setBitmap stops on an I/O error; read through getException.
	 */
	private boolean exception = false;
	Bitmap bitmap;
	String wxURLBase;
	String tileset;
	GeoPoint tileLatLong;
	GeoPoint center;
	int z;
	SimplePoint tileCoord;

	double PI = Math.PI;
	int tileSize = 256;
	double degToRad, twoPi;

	/**
	 * Per-zoom tables indexed by z from 0 to 17; a z outside that range throws
	 * ArrayIndexOutOfBoundsException in every coordinate method.
	 */
	double [] pixelsPerLonDegree = new double[18]; 
	double [] pixelsPerLonRadian = new double[18]; 
	int [] numTiles = new int[18]; 
	SimplePoint [] bitmapOrigo = new SimplePoint[18];
	/**
	 * fillInConstants doubles this 18 times, so the per-zoom values live in the tables; a second
	 * call would start from the doubled value.
	 */
	int worldSize = 256;

	/**
	 * Tile extent in degrees, set by setCenter.
	 */
	double height, width;

	// constructor
	public Tile(String url, double lat, double lon, int z, String tileset) {
		this.tileset = tileset;
		wxURLBase = url;
		// Must come before getTileCoordinate, setLatLong and setCenter, which read the tables
		// filled here.
		fillInConstants();		
		this.z = z;
		tileCoord = getTileCoordinate(lat,lon,z);
		setLatLong(lat,lon,z);
		setCenter(tileCoord.x, tileCoord.y, z);
	}

	public void setBitMap(Bitmap bm) {
		bitmap = bm;
	}
	
	// The blocking I/O happens here, so we have to run this threaded.
	public void setBitmap() {
		InputStream in = null;
		OutputStream out = null;
		// Example: z = 15 sends z=2 to the server.
		int serverZoom = 17 - this.z;
		String tileUrl = wxURLBase + "makeTile.php?f=" + tileset  + "&x=" + tileCoord.x + "&y=" + tileCoord.y + "&z=" + serverZoom;
		// retry while the server returns no decodable image, at most seven attempts
		for (int i = 0; ; i++) {
			try {
		        in = new BufferedInputStream(new URL(tileUrl).openStream(), Constants.IO_BUFFER_SIZE);
		
		        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		        out = new BufferedOutputStream(dataStream, Constants.IO_BUFFER_SIZE);
		        copy(in, out);
		        out.flush();
		
		        final byte[] data = dataStream.toByteArray();
		        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		        // Only a null decode retries, so the loop makes at most seven requests; a null on
		        // the last try leaves bitmap null and the exception flag false.
		        if (bitmap != null || i > 5) break;
			} catch (MalformedURLException ex) {
		    	this.exception = true;
		    	Log.d(TAG, "Tile threw " + ex.toString() + ".  Skipping this tile.");
		    	return;
			} catch (IOException ex) {
		    	this.exception = true;
		    	Log.d(TAG, "Tile threw " + ex.toString() + ".  Skipping this tile.");
		    	return;
			} finally {
		        // Runs on every pass, so each attempt's streams close before the next attempt
		        // opens new ones.
		        closeStream(in);
		        closeStream(out);
		    }
		}
	}

    public void fillInConstants() {
    	twoPi = 2 * PI;        
    	degToRad = PI / 180;
    	int n = 17;
    	// Walks from z = 17 (256 px world, one tile) down to z = 0 (256 * 2^17 px), doubling at
    	// each step; origin is the world's midpoint.
    	while(n >= 0) {
    		pixelsPerLonDegree[n] = worldSize / 360.0;
    		pixelsPerLonRadian[n] = worldSize / twoPi;
    		bitmapOrigo[n] = new SimplePoint(worldSize / 2, worldSize / 2);
    		numTiles[n] = worldSize / tileSize;
    		worldSize = 2 * worldSize;
    		n--;
    	}
    }
    
    public SimplePoint getTileCoord() {
    	return tileCoord;
    }
    
    public GeoPoint getTileLatLong() {
    	return tileLatLong;
    }
    
    public GeoPoint getCenter() {
    	return center;
    }
    
    // keyhole uses a tile coordinate system where the key is constructed according
    // to where you are in the quad tree.
    // This function translates from the programmer coordinate system to the Google one.
    
    public String getKeyholeString() {
    	String key = "";
    	int myX = tileCoord.x;
    	int myY = tileCoord.y;
    	// Emits one letter per level from 17 down to z + 1, taking the low bits first and
    	// prepending. Example: z = 15, x = 3, y = 2 gives "r" then "s", so the result is "tsr".
    	for (int i = 17, rx, ry; i > z; i--) {
	        rx = myX % 2;
	        myX = (int) Math.floor((double)myX/2);
	        ry = myY % 2;
	        myY = (int) Math.floor((double)myY/2);

	        key = getKeyholeDirection(rx, ry) + key;
	    }
	    return 't' + key;
    }

    public String getKeyholeDirection(int x,int y) {
	    if ( x == 1 ) {
		    if ( y == 1) {
			    return "s";
			}
		    else if ( y == 0 ) {
			    return "r";
			}
		}
	    else if ( x == 0 ) {
		    if ( y == 1 ) {
			    return "t";
			}
		    else if ( y == 0 ) {
			    return "q";
		    }
		}
	    // failed;
	    return "";
	}
    
    public SimplePoint getBitmapCoordinate(double lat, double lon, int z) {
    	SimplePoint p = new SimplePoint(0,0);
    	p.x = (int) Math.floor(bitmapOrigo[z].x + pixelsPerLonDegree[z] * lon);
    	double siny = Math.sin( degToRad * lat );
        // Keeps the Mercator log finite near the poles, where siny of 1 would divide by zero.
        siny = (siny > 0.9999) ? 0.9999 : (siny < -0.9999) ? -0.9999 : siny;
        // Example: z = 17 with lat 0, lon 0 gives siny 0 and the pixel (128, 128). North maps to
        // smaller y.
        p.y = (int) Math.floor( bitmapOrigo[z].y + 0.5 * Math.log( (1 + siny) / (1 - siny) ) * -1 * pixelsPerLonRadian[z] );
        return p;
    }
    
    public SimplePoint getTileCoordinate(double lat, double lon, int z) {
        SimplePoint p = getBitmapCoordinate(lat,lon,z);
    	// Integer division by 256. Example: z = 16, lat 0, lon 0 gives pixel (256, 256), which is
    	// tile (1, 1).
    	p.x = (int) Math.floor(p.x / tileSize);
        p.y = (int) Math.floor(p.y / tileSize);
        return p;
    }
    
    public void setLatLong(double lat, double lon, int z) {
    	SimplePoint p = getBitmapCoordinate(lat,lon, z);
    	double x = p.x;
    	double y = p.y;
    	// Inverts getBitmapCoordinate, so tileLatLong is the input point snapped to its pixel,
    	// stored in microdegrees.
    	double lond = (x - bitmapOrigo[z].x) / pixelsPerLonDegree[z];
    	double latRadians = (y - bitmapOrigo[z].y) / (-1 * pixelsPerLonRadian[z]);
    	double latd = (2 * Math.atan(Math.exp(latRadians)) - (PI / 2)) / degToRad;
    	int latu = (int) (1E6 * latd);
    	int lonu = (int) (1E6 * lond);
    	tileLatLong = new GeoPoint(latu,lonu);
    }
    
    public void setCenter(int x, int y, int z) {
    	// lat/lng points
    	int scale = 1 << 17 - z;
    	double lon1 = -180 + x * (360/(double)scale);
    	// Mercator y scaled so the top edge is 1 and the bottom is -1; the next lines turn it into
    	// degrees through the inverse Gudermannian function.
    	double lat1 = 1 + y * (-2/(double)scale);
    	double w = 360/(double)scale;
    	double lat2 = 1 + (y + 1) * (-2/(double)scale);
    	lat2 = (180/PI) * (2 * Math.atan(Math.exp(PI * lat2)) - (PI/2));
    	lat1 = (180/PI) * (2 * Math.atan(Math.exp(PI * lat1)) - (PI/2));
    	double h = (lat2 - lat1);
    	if (w < 0) {
    		lon1 = lon1 + w;
    		w = -w;
    	}
    	// Top edge lies north of bottom, so h starts negative and lat1 moves to the south edge.
    	// Example: z = 17, tile (0, 0) gives about 85.05 and -85.05, so h is about 170.1 and the
    	// centre is (0, 0).
    	if (h < 0) {
    		lat1 = lat1 + h;
    		h = -h;
    	}
    	height = h;
    	width = w;
    	double lond = lon1 + w/2;
    	double latd = lat1 + h/2;
    	int lonu = (int) (1E6 * lond);
    	int latu = (int) (1E6 * latd);
    	center = new GeoPoint(latu,lonu);
    }
 

    
    // getters
    public double getHeight() {
    	return height;
    }
    
    public double getWidth() { 
    	return width;
    }
    
    public Bitmap getBitmap() { 
    	return bitmap;
    }
    
    public String getURL() {
    	int serverZoom = 17 - this.z;
	    return wxURLBase + "makeTile.php?f=" + tileset  + "&x=" + tileCoord.x + "&y=" + tileCoord.y + "&z=" + serverZoom;
    }
    
    public boolean getException() {
    	return exception;
    }
    
    public String getTileset() {
    	return tileset;
    }
    
    public int getZoom() {
    	return z;
    }
    
	private static void copy(InputStream in, OutputStream out) throws IOException {
	    byte[] b = new byte[Constants.IO_BUFFER_SIZE];
	    int read;
	    // Copies until end of stream, writing only the bytes each read returned.
	    while ((read = in.read(b)) != -1) {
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

}
