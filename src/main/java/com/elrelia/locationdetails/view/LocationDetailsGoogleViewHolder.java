/*
 * Holds the views of a location-details screen: a toolbar, a view flipper, a banner and its text,
 * a map view, a pin image and a confirm button. The constructor binds every annotated field from
 * the activity's layout through ButterKnife. The getters then hand those views to the code that
 * drives the screen.
 */
package com.elrelia.locationdetails.view;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.MapView;
import com.wellavan.views.toolbars.GenericChildToolbar;
import com.elrelia.R;

public class LocationDetailsGoogleViewHolder {

  @BindView(R.id.toolbar) GenericChildToolbar toolbar;
  @BindView(R.id.flipper) ViewFlipper viewFlipper;
  @BindView(R.id.banner_text) TextView bannerText;
  @BindView(R.id.bannerContainer) LinearLayout bannerContainer;
  @BindView(R.id.map) MapView map;
  @BindView(R.id.newLocationPin) ImageView newLocationPin;
  @BindView(R.id.button_confirm) Button buttonConfirm;

  public LocationDetailsGoogleViewHolder(Activity container) {
    // Binding has to run before any getter is used, because until then every field is null.
    ButterKnife.bind(this, container);
  }

  public GenericChildToolbar getToolbar() {
    return toolbar;
  }

  public TextView getBannerText() {
    return bannerText;
  }

  public LinearLayout getBannerContainer() {
    return bannerContainer;
  }

  public MapView getMapView() {
    return map;
  }

  public ImageView getNewLocationPin() {
    return newLocationPin;
  }

  public Button getButtonConfirm() {
    return buttonConfirm;
  }

  public ViewFlipper getViewFlipper() {
    return viewFlipper;
  }
}
