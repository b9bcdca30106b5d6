/*
 * Draws one station as a horizontal gauge: title, counts of available bikes and free places, and a
 * coloured fill whose width follows the available share. Child views are bound by id in
 * onFinishInflate, setStation fills the texts and picks colours then asks for a new layout, and
 * onMeasure splits the remaining width between the fill and empty parts. The view must be inflated
 * from a layout holding those ids and given a station before it is measured.
 */
package com.landania.android.univelo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;

public class JaugeView extends RelativeLayout {

   private View availableView;

   private TextView availableText;

   private TextView freeText;

   private TextView titleText;

   private View freeView;

   private View fillView;

   private View fillEndView;

   private View emptyView;

   private Station station;

   public JaugeView(final Context context) {
      super(context);
      init();
   }

   public JaugeView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   public JaugeView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   private void init() {

   }

   /**
    * The child fields stay null until this runs, so setStation called earlier would fail on
    * titleText.
    */
   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      titleText = (TextView) findViewById(R.id.jauge_view_title);
      availableText = (TextView) findViewById(R.id.jauge_view_available_text);
      freeText = (TextView) findViewById(R.id.jauge_view_free_text);
      availableView = findViewById(R.id.jauge_view_available_view);
      freeView = findViewById(R.id.jauge_view_free_view);
      fillView = findViewById(R.id.jauge_view_background_fill_view);
      fillEndView = findViewById(R.id.jauge_view_background_fill_end_view);
      emptyView = findViewById(R.id.jauge_view_background_empty_view);
   }

   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      // Children are measured first so the fixed-width parts below have measured widths to
      // subtract.
      measureChildren(widthMeasureSpec, heightMeasureSpec);

      final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      // Width left for the fill and empty parts after padding, the two count views and the fill
      // end.
      final int suggestedWidth =
         widthSize - getPaddingLeft() - getPaddingRight() - availableView.getMeasuredWidth()
            - freeView.getMeasuredWidth() - fillEndView.getMeasuredWidth();

      // Example: width 300, padding 10 each side, count views 40 each and end 10 leave 190; with 5
      // bikes and 14 free places the fill gets 190 / 19 * 5 = 50 and the empty part 140. With zero
      // total places both widths come out 0 through NaN.
      final double gaugePercentage =
         (double) suggestedWidth / (double) (station.getAvailableBikes() + station.getFreePlaces())
            * station.getAvailableBikes();
      fillView.getLayoutParams().width = (int) gaugePercentage;
      emptyView.getLayoutParams().width = (int) (suggestedWidth - gaugePercentage);
      // Widths are set before the parent measure so RelativeLayout measures the children with
      // them.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   public void setStation(final Station station) {
      this.station = station;
      titleText.setText(this.station.getName());
      availableText.setText(String.valueOf(this.station.getAvailableBikes()));
      freeText.setText(String.valueOf(this.station.getFreePlaces()));

      final int leftDrawable;
      final int repeatDrawable;
      final int endDrawable;

      // set left and end gauge background based on the available bike capacity
      if (this.station.getAvailableBikes() == 0) {
         leftDrawable = R.drawable.jauge_background_left_red;
         repeatDrawable = R.drawable.jauge_background_repeat_empty;
         endDrawable = R.drawable.jauge_background_repeat_empty;
      } else if (this.station.getAvailableBikes() <= 3) {
         leftDrawable = R.drawable.jauge_background_left_orange;
         repeatDrawable = R.drawable.jauge_background_repeat_orange;
         endDrawable = R.drawable.jauge_background_repeat_orange_end;
      } else {
         leftDrawable = R.drawable.jauge_background_left_green;
         repeatDrawable = R.drawable.jauge_background_repeat_green;
         endDrawable = R.drawable.jauge_background_repeat_green_end;
      }

      // set the drawables
      availableView.setBackgroundResource(leftDrawable);
      fillView.setBackgroundResource(repeatDrawable);
      fillEndView.setBackgroundResource(endDrawable);

      // update layout
      invalidate();
      // requestLayout makes onMeasure run again so the fill and empty widths follow the new
      // counts.
      requestLayout();
   }
}
