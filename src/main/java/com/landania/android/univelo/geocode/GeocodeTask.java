/*
 * Looks up a typed address with the platform Geocoder, limited to a city box read from string
 * resources, and hands the first match's position to the MapActivity given at construction.
 * geocode does the lookup and returns null when no geocoder is present, the search throws or
 * nothing matches. doInBackground calls it, and its return value reaches onPostExecute, which
 * passes it on through deliverResult.
 */
package com.landania.android.univelo.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.landania.android.univelo.Application;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.nancy.R;

import java.util.List;

/**
 * Geocode task execute the geocode on the given address to locate it and returns the GPS position accordingly.
 * 
 */
public class GeocodeTask extends MapAsyncTask {

   private String address;

   public GeocodeTask(final MapActivity argActivity, final String argAddress) {
      super(argActivity);
      address = argAddress;
   }

   protected LatLng geocode(final Void... voids) {
      LatLng result = null;
      Log.d(getClass().getName(), "Start geocoder task on address : " + address);
      // Geocoder.isPresent() only exists from API level 9
      if (Build.VERSION.SDK_INT >= 9 && !Geocoder.isPresent()) {
         Log.w(getClass().getName(), "Geocoder is not available, exit");
      } else {
         // These parses sit outside the try, so a resource that is not a number throws
         // NumberFormatException out of geocode.
         final double swLat = Double.parseDouble(Application.getInstance().getString(R.string.city_southwest_bound_latitude));
         final double swLng = Double.parseDouble(Application.getInstance().getString(R.string.city_southwest_bound_longitude));
         final double neLat = Double.parseDouble(Application.getInstance().getString(R.string.city_northeast_bound_latitude));
         final double neLng = Double.parseDouble(Application.getInstance().getString(R.string.city_northeast_bound_longitude));

         // search is restricted to the city bounds
         final Geocoder geocoder = new Geocoder(Application.getInstance());
         List<Address> addresses = null;
         try {
            // At most one result is requested, bounded by the southwest corner then the northeast
            // corner.
            addresses = geocoder.getFromLocationName(address, 1, swLat, swLng, neLat, neLng);
         } catch (final Exception e) {
            Log.e(getClass().getName(), "Geocoder error on address : " + address, e);
         }

         if (addresses != null && !addresses.isEmpty()) {
            final Address firstResult = addresses.get(0);
            result = new LatLng(firstResult.getLatitude(), firstResult.getLongitude());
         }
      }
      return result;
   }

   /**
    * A null location is forwarded too, so onAddressFound must handle the not-found case; the cast
    * relies on the activity being the MapActivity passed to the constructor.
    */
   protected void deliverResult(final LatLng location) {
      if (activity != null) {
         ((MapActivity) activity).onAddressFound(location);
      }
   }

   @Override
   protected Object doInBackground(final Object[] argObj) {
      // The task is executed without arguments, and geocode needs none.
      return geocode();
   }

   @Override
   protected void onPostExecute(final Object result) {
      deliverResult((LatLng) result);
   }

}
