/*
 * Turns the geofence feed text into PS_GeoFence objects with JSONObject's opt getters, so missing
 * numbers become 0 and missing titles become empty strings.
 */
package com.sollario.infinity.location.geofencing;

import com.sollario.infinity.location.models.PS_GeoFence;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the geofence feed, a JSON array of
 * {"locationID","title","latitude","longitude","radius","expiration","entryPush","exitPush"}.
 * Entries without a locationID are skipped; a feed that does not parse gives an empty list.
 */
public class GeoFenceParser {

	public ArrayList<PS_GeoFence> parse(String json) {
		// The returned list is never null. If the text is not a JSON array, the constructor throws
		// and the list stays empty.
		ArrayList<PS_GeoFence> fences = new ArrayList<PS_GeoFence>();
		try{
			JSONArray array = new JSONArray(json);
			for(int i=0;i<array.length();++i){
				// Elements that are not objects give null and are skipped.
				JSONObject object = array.optJSONObject(i);
				if(object == null || object.optString("locationID").equals("")){
					continue;
				}
				PS_GeoFence fence = new PS_GeoFence();
				fence.locationID = object.optString("locationID");
				fence.title = object.optString("title");
				fence.latitude = object.optDouble("latitude", 0);
				fence.longitude = object.optDouble("longitude", 0);
				// The radius is read as a double and narrowed to float.
				fence.radius = (float) object.optDouble("radius", 0);
				fence.expiration = object.optLong("expiration", 0);
				// isNull is true both for an absent key and for JSON null, so either leaves the
				// push as null.
				fence.entryPush = object.isNull("entryPush") ? null : object.optString("entryPush");
				fence.exitPush = object.isNull("exitPush") ? null : object.optString("exitPush");
				fences.add(fence);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return fences;
	}
}
