/*
 * Reads and writes the location and orientation tags of one image file through Android's
 * ExifInterface. The constructor opens the file, then runs getExifGPS and getExifOrientation,
 * which parse the tags into a small string map that callers read with getAttribute. setExifGPS
 * goes the other way: it turns decimal degrees into degree, minute and second rationals and saves
 * them to the file. The two gpsToBaidu methods pass raw GPS coordinates to the Baidu map SDK's
 * CoordinateConverter. The static one falls back to the location stored in UserInfoKeeper when its
 * input is null or has a zero coordinate.
 */
package com.talrevel.util;

import android.media.ExifInterface;
import android.util.Log;

import com.talrevel.config.UserInfoKeeper;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.IOException;
import java.util.HashMap;

public class ExifInter {

	private String mFilename;
	private ExifInterface exif = null;
	/**
	 * String cache of parsed tag values. "degree" is always set once construction ends, while
	 * "longitude" and "latitude" exist only if the file had all four GPS tags, so getAttribute
	 * returns null for them otherwise.
	 */
	private HashMap<String,String> mAttributes = new HashMap<String,String>();  
	public ExifInterface getExif() {
		return exif;
	}
	
	/**
	 * If the file cannot be read, the error is only logged and exif stays null; the two reads
	 * below still run, leaving no coordinates and a degree of "0".
	 */
	public ExifInter(String filepath){
		mFilename = filepath;
		try {
			exif = new ExifInterface(mFilename);
		} catch (IOException ex) {
			Log.e("DeeDau","cannot read exif", ex);
		}
		 getExifGPS();
		 getExifOrientation();
	}

    public String getAttribute(String tag) { 
        return mAttributes.get(tag); 
    } 
    public void setAttribute(String tag, String value) { 
        mAttributes.put(tag,value); 
    } 
	   //获得照片的信息  
    public int getExifOrientation() {  
       int degree = 0;  
       if (exif != null) {  
          // 读取图片中相机方向信息  
          int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);  
          // A missing tag reads as the -1 default, and that, like the normal or flipped
          // orientations, matches no case, so degree stays 0; only the three rotations give 90,
          // 180 or 270.
          switch (ori) {  
	          case ExifInterface.ORIENTATION_ROTATE_90:  
	             degree = 90;  
	             break;  
	          case ExifInterface.ORIENTATION_ROTATE_180:  
	             degree = 180;  
	             break;  
	          case ExifInterface.ORIENTATION_ROTATE_270:  
	             degree = 270;  
	             break;  
          }
      }  
       // The value is cached as a string so later getAttribute("degree") calls need not reread the
       // tags.
       setAttribute("degree", ""+degree); 
       return degree;  
    }  
       
    /**  
	  * Convert the latitude or longitude which exifData contains to double.
	  * The value is read as "degrees,minutes,seconds", each a numerator/denominator pair.
	  * Returns 0.0 if the value cannot be parsed.
	  *   
	  * @param rationalString the latitude or longitude which exifData contains   
	  * @param ref the ref value of latitude or longitude   
	  * @return return the value of latitude and longitude   
	  */  
	 private static double convertRationalLatLonToDouble(String rationalString, String ref) {   
	  double result = 0.0;   
	  try {   
	        // Any RuntimeException leaves result at 0.0, for example fewer than three
	        // comma-separated parts, a part without a slash, a non-numeric field or a null ref.
	        String [] parts = rationalString.split(",");   
	          
	        String [] pair;   
	        pair = parts[0].split("/");   
	        Double degrees = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());   
	          
	        pair = parts[1].split("/");   
	        Double minutes = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());   
	          
	        pair = parts[2].split("/");   
	        Double seconds = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());   
	          
	        Double r;   
	        // For "30/1,15/1,36000/1000" this gives 30 + 15/60 + 36/3600 = 30.26, which the ref
	        // "S" or "W" turns into -30.26; any other ref keeps it positive.
	        r = degrees + (minutes / 60.0) + (seconds / 3600.0);   
	        result = (ref.equals("S") || ref.equals("W")) ? -r : r;   
	    } catch (RuntimeException e) {   
	        return result;   
	    }   
	    return result;   
	 }
	 
	 /**
	  * Returns true and caches both coordinates only when longitude, latitude and both ref tags
	  * are present; otherwise the map keeps whatever it held before. Because it reads the live
	  * ExifInterface, calling it after setExifGPS refreshes the cache with the values just
	  * written.
	  */
	 public boolean getExifGPS(){
		 boolean result = false;
		 if(exif != null){
			 String tempString = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);   
			 String tempLonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);   
			 String tempLatString = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);   
			 String tempLatRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);   
			 if((tempString != null) && (tempLonRef != null) && (tempLatString != null) && (tempLatRef != null)){
				 double gpsLon = convertRationalLatLonToDouble(tempString, tempLonRef);
				 double gpsLat = convertRationalLatLonToDouble(tempLatString, tempLatRef);
				 setAttribute("longitude", String.valueOf(gpsLon));
				 setAttribute("latitude", String.valueOf(gpsLat));
				 Log.e("gpsLon = ",String.valueOf(gpsLon));
				 Log.e("gpsLat = ",String.valueOf(gpsLat));
				 result = true;
			 }
		 }
		 return result;
	 }
	 
	 /**
	  * Splits each magnitude into whole degrees, whole minutes and the remaining seconds scaled by
	  * 1000 to pair with the /1000 denominator. For latitude 30.26: degrees 30, minutes floor(0.26
	  * × 60) = 15, and the remaining 0.01 degree × 3600000 gives about 36000, that is 36 seconds.
	  * Returns false when no file was opened or saving fails.
	  */
	 public boolean setExifGPS(double longitude, double latitude){
			boolean result = false;
			try
			{
				if(exif != null)
				{
			        // The degrees are split from the magnitude; the sign is carried only by the ref
			        // tags below.
			        double absLat = Math.abs(latitude), absLon = Math.abs(longitude);
			        int num1Lat = (int)Math.floor(absLat);       
		            int num2Lat = (int)Math.floor((absLat - num1Lat)*60);   
		            double num3Lat = (absLat - ((double)num1Lat+((double)num2Lat/60)))*3600000;   
		              
		            //gps longitude coordinate Transform   
		            int num1Lon = (int)Math.floor(absLon);   
		            int num2Lon = (int)Math.floor((absLon - num1Lon)*60);   
		            double num3Lon = (absLon - ((double)num1Lon+((double)num2Lon/60)))*3600000;   
		              
		            this.exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1Lat+"/1,"+num2Lat+"/1,"+num3Lat+"/1000");   
		            this.exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num1Lon+"/1,"+num2Lon+"/1,"+num3Lon+"/1000");   
		              
		            // Zero counts as non-positive, so a latitude of exactly 0 is tagged "S" and a
		            // longitude of exactly 0 is tagged "W"; with a zero magnitude the ref does not
		            // change the value read back.
		            if (latitude > 0){   
		                this.exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");   
		            }   
		            else{   
		                this.exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");   
		            }   
		            if (longitude > 0){   
		            	this.exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");   
		            }   
		            else{   
		            	this.exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");   
		            } 
		            // Tags set above live only in memory until this call rewrites the file; an
		            // IOException here is logged and the method returns false.
		            this.exif.saveAttributes();
		            result  = true;
				}
			}catch(IOException e)
			{
				Log.e("PictureActivity",e.getLocalizedMessage());
			}
			return result;
	 }
	 
	/**
	 * 原始坐标转换为百度地图坐标
	 */
	public LatLng gpsToBaidu(double lat,double lon){
		// Uses no instance state; the arguments come latitude first, then longitude, matching the
		// LatLng constructor.
		LatLng GPSlatLng = new LatLng(lat,lon);
		CoordinateConverter converter = new CoordinateConverter();   
		converter.from(CoordinateConverter.CoordType.GPS);   
		converter.coord(GPSlatLng);   
		LatLng  convertedLatLng = converter.convert();
		return convertedLatLng;
	}
	
	/**
	 * 对坐标进行转换
	 */
	public static LatLng gpsToBaidu(LatLng srcLatLng){
		// A coordinate of exactly 0 on either axis counts as no fix, so points on the equator or
		// the prime meridian also fall back to the stored location.
		if(srcLatLng ==null||srcLatLng.latitude ==0 || srcLatLng.longitude ==0){
			// 坐标无效时使用本地保存的位置
			return UserInfoKeeper.getLocationLatLng();
		}
		CoordinateConverter converter = new CoordinateConverter();   
		converter.from(CoordinateConverter.CoordType.GPS);   
		converter.coord(srcLatLng);   
        return converter.convert();
	}

}
