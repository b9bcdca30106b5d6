/*
 * Builds the map's city rectangle from the same four coordinate string resources that GeocodeTask
 * uses to bound its search, so both areas stay in step.
 */
package com.landania.android.univelo.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.landania.android.univelo.Application;
import com.landania.android.univelo.nancy.R;

public class CityBounds {

   public static final LatLngBounds getCityBounds() {
      final double swLat = Double.parseDouble(Application.getInstance().getString(R.string.city_southwest_bound_latitude));
      final double swLng = Double.parseDouble(Application.getInstance().getString(R.string.city_southwest_bound_longitude));
      final double neLat = Double.parseDouble(Application.getInstance().getString(R.string.city_northeast_bound_latitude));
      final double neLng = Double.parseDouble(Application.getInstance().getString(R.string.city_northeast_bound_longitude));

      // LatLngBounds rejects a southwest latitude above the northeast one, so the resources must
      // keep that order; unparsable values already threw NumberFormatException above.
      return new LatLngBounds(new LatLng(swLat, swLng), new LatLng(neLat, neLng));
   }
}
