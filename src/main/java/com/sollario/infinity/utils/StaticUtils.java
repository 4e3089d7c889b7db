package com.sollario.infinity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Small helpers used all over the app.
 */
public class StaticUtils {

	public static boolean isNotEmptyOrNull(String string) {
		// True for any string of at least one character, including " ".
		return string != null && string.length() > 0;
	}

	/**
	 * Splits the whole string on '&' and each pair on its first '=', keeping the order of the
	 * pairs. Values are URL-decoded. The first key of a full URL keeps the address before it, so
	 * "http://h/p.aspx?viewid=5&w=1" gives {"http://h/p.aspx?viewid"="5", "w"="1"}, and the entries
	 * written back as key=value joined by '&' give the URL again. A pair without '=' maps to "".
	 * get and containsKey also find the first key by its own name ("viewid"), as EventMinion asks.
	 */
	public static Map<String, String> splitQuery(String url) throws UnsupportedEncodingException {
		Map<String, String> queryPairs = new LinkedHashMap<String, String>() {
			@Override
			public String get(Object key) {
				String value = super.get(key);
				// Only the first key is checked, since only it can carry the address before '?'.
				if (value == null && !isEmpty() && keySet().iterator().next().endsWith("?" + key)) {
					value = values().iterator().next();
				}
				return value;
			}

			@Override
			public boolean containsKey(Object key) {
				// Goes through get, so the first key's bare name also counts.
				return super.containsKey(key) || get(key) != null;
			}
		};
		if(url == null){
			return queryPairs;
		}
		// Only values are decoded. Keys keep their percent escapes and the address before '?'.
		String[] pairs = url.split("&");
		for(String pair : pairs){
			// Repeated or trailing '&' give empty pairs, which are skipped.
			if(pair.length() == 0){
				continue;
			}
			// Splits at the first '=' only, so "a=b=c" maps a to "b=c".
			int index = pair.indexOf("=");
			if(index == -1){
				// A repeated key keeps its first position but takes the last value.
				queryPairs.put(pair, "");
			} else{
				// URLDecoder turns '+' into a space, and a bad % escape throws
				// IllegalArgumentException out of this method.
				queryPairs.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		return queryPairs;
	}

	/**
	 * The device's Android id, or, where there is none, a random id made once and kept.
	 */
	public static String getUdid(Context context) {
		String udid = null;
		try{
			// A failure here is treated the same as having no id.
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		if(!isNotEmptyOrNull(udid)){
			SharedPreferences prefs = context.getSharedPreferences("deviceSettings", Context.MODE_PRIVATE);
			udid = prefs.getString("udid", null);
			// Made only once; later calls read the same id back.
			if(udid == null){
				udid = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the id is stored before it is returned.
				prefs.edit().putString("udid", udid).commit();
			}
		}
		return udid;
	}

	/**
	 * The versionName of the app's package, or "" when it has none.
	 */
	public static String getAppVersion(Context context) {
		try{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(info.versionName != null){
				return info.versionName;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Pixels per dp.
	 */
	public static float getScreenDensityScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * [0] = width and [1] = height of the display, in pixels.
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	/**
	 * The density bucket of the display, such as "hdpi" or "xxhdpi".
	 */
	public static String getScreenDensity(Activity activity) {
		int dpi = activity.getResources().getDisplayMetrics().densityDpi;
		// Each bucket takes every dpi up to and including its constant. For example, 280 and 320
		// both give xhdpi, and anything above 480 gives xxxhdpi.
		if(dpi <= DisplayMetrics.DENSITY_LOW){
			return "ldpi";
		} else if(dpi <= DisplayMetrics.DENSITY_MEDIUM){
			return "mdpi";
		} else if(dpi <= DisplayMetrics.DENSITY_HIGH){
			return "hdpi";
		} else if(dpi <= DisplayMetrics.DENSITY_XHIGH){
			return "xhdpi";
		} else if(dpi <= DisplayMetrics.DENSITY_XXHIGH){
			return "xxhdpi";
		}
		return "xxxhdpi";
	}

	/**
	 * The first non-loopback address of the device, IPv4 or IPv6 as asked, or "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(NetworkInterface networkInterface : interfaces){
				List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
				for(InetAddress address : addresses){
					// Addresses are tried in the order the interfaces list them, and the first
					// match wins.
					if(!address.isLoopbackAddress()){
						String host = address.getHostAddress();
						// The text form of an IPv6 address always holds ':', and an IPv4 address
						// never does.
						boolean isIPv4 = host.indexOf(':') < 0;
						if(useIPv4 && isIPv4){
							return host;
						} else if(!useIPv4 && !isIPv4){
							int zone = host.indexOf('%'); //Drop the zone suffix
							// The zone after '%' is cut off and the hex is upper-cased.
							return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
						}
					}
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * The English name of the calendar's day, e.g. "Monday".
	 */
	public static String getDayOfWeek(Calendar calendar) {
		// Locale.US keeps the name in English whatever language the device uses.
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
	}

	/**
	 * The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits ("" on failure).
	 */
	public static String makeMd5(String string) {
		try{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// A null string throws here, which is caught and gives "".
			byte[] hash = digest.digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for(byte b : hash){
				// & 0xff gives 0 to 255 and %02x pads, so every byte is exactly two digits: 10
				// gives "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * UTF-8 form encoding of the string, or null when it cannot be encoded.
	 */
	public static String urlEncode(String string) {
		try{
			// Form encoding: a space becomes '+', not %20.
			return URLEncoder.encode(string, "UTF-8");
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory == null){
			return;
		}
		if(fileOrDirectory.isDirectory()){
			// listFiles can give null. The children are then kept, and the folder's own delete
			// fails.
			File[] children = fileOrDirectory.listFiles();
			if(children != null){
				for(File child : children){
					deleteRecursive(child);
				}
			}
		}
		// Children go first because only an empty folder can be deleted. The result is ignored.
		fileOrDirectory.delete();
	}
}
