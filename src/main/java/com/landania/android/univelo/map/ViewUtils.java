package com.landania.android.univelo.map;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Utility class for calls that differ between Android versions.
 * 
 */
public class ViewUtils {

   @SuppressLint("NewApi")
   @SuppressWarnings("deprecation")
   public static final void removeOnGlobalLayoutListener(final View argView,
      final ViewTreeObserver.OnGlobalLayoutListener argListener) {
      // removeOnGlobalLayoutListener exists from API 16. Older levels only have the
      // removeGlobalOnLayoutListener name.
      if (Build.VERSION.SDK_INT >= 16) {
         argView.getViewTreeObserver().removeOnGlobalLayoutListener(argListener);
      } else {
         argView.getViewTreeObserver().removeGlobalOnLayoutListener(argListener);
      }
   }

   /**
    * Saves the editor's changes in the background where the platform can (API level 9).
    */
   @SuppressLint("NewApi")
   public static final void apply(final SharedPreferences.Editor argEditor) {
      if (Build.VERSION.SDK_INT >= 9) {
         // apply writes in the background with no result. commit blocks and returns a success
         // flag, which is ignored here.
         argEditor.apply();
      } else {
         argEditor.commit();
      }
   }

   /**
    * View property animations exist from API level 12.
    */
   public static final boolean supportsAnimations() {
      return Build.VERSION.SDK_INT >= 12;
   }
}
