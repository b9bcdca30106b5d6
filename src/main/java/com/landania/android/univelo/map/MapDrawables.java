/*
 * Static helpers for the map: pick pin drawables by level through a resource-name lookup, toggle
 * between the two display modes, and colour and size a station's bike gauge from its available
 * bikes and free places.
 */
package com.landania.android.univelo.map;

import android.view.View;
import android.widget.ImageView;

import com.landania.android.univelo.Application;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;

/**
 * Utility class for map drawable.
 * 
 */
public class MapDrawables {

   /**
    * Builds a name such as pin_5 for level 5 and resolves it with getIdentifier, which returns 0
    * when no such drawable exists, so unknown levels fall back to the generic pin.
    */
   public static final int getSelectedDrawable(final int argLevel) {
      final int id =
         Application.getInstance().getResources()
            .getIdentifier("pin_" + argLevel, "drawable", Application.getInstance().getPackageName());
      return id == 0 ? R.drawable.pin : id;
   }

   /**
    * FREE_PLACES maps to AVAILABLE_BIKES and every other mode maps to FREE_PLACES.
    */
   public static final MapActivity.DisplayMode getOtherMode(final MapActivity.DisplayMode argMode) {
      return argMode == MapActivity.DisplayMode.FREE_PLACES ? MapActivity.DisplayMode.AVAILABLE_BIKES
         : MapActivity.DisplayMode.FREE_PLACES;
   }

   public static final void updateGauge(final Station argStation, final View argGaugeTitle,
      final ImageView gaugeBackgroundFill, final ImageView gaugeBackgroundFillEnd, final ImageView gaugeBackgroundEmpty) {
      int leftDrawable;
      int repeatDrawable;
      int endDrawable;

      // set left and end gauge background based on the available bike capacity
      if (argStation.getAvailableBikes() == 0) {
         leftDrawable = R.drawable.jauge_background_left_red;
         repeatDrawable = R.drawable.jauge_background_repeat_empty;
         endDrawable = R.drawable.jauge_background_repeat_empty;
      } else if (argStation.getAvailableBikes() <= 3) {
         leftDrawable = R.drawable.jauge_background_left_orange;
         repeatDrawable = R.drawable.jauge_background_repeat_orange;
         endDrawable = R.drawable.jauge_background_repeat_orange_end;
      } else {
         leftDrawable = R.drawable.jauge_background_left_green;
         repeatDrawable = R.drawable.jauge_background_repeat_green;
         endDrawable = R.drawable.jauge_background_repeat_green_end;
      }

      // set the drawables
      argGaugeTitle.setBackgroundResource(leftDrawable);
      gaugeBackgroundFill.setBackgroundResource(repeatDrawable);
      gaugeBackgroundFillEnd.setBackgroundResource(endDrawable);

      // 100 % = background width + end
      final double gaugePercentage =
         (double) (gaugeBackgroundFill.getWidth() + gaugeBackgroundFillEnd.getWidth() + gaugeBackgroundEmpty.getWidth())
            / (double) (argStation.getAvailableBikes() + argStation.getFreePlaces()) * argStation.getAvailableBikes();
      // Only the layout params change here, so the new width takes effect at the view's next
      // layout pass.
      gaugeBackgroundFill.getLayoutParams().width = (int) gaugePercentage;

   }

   /**
    * Same lookup as getSelectedDrawable with an "_alpha" suffix, falling back to the generic alpha pin.
    */
   public static final int getUnselectedDrawable(final int argLevel) {
      final int id =
         Application
            .getInstance()
            .getResources()
            .getIdentifier("pin_" + argLevel + "_alpha", "drawable", Application.getInstance().getPackageName());
      return id == 0 ? R.drawable.pin_alpha : id;
   }
}
