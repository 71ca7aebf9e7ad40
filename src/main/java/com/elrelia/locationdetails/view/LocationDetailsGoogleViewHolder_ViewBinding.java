/*
 * Sets the holder's view fields by looking each id up in a source view, and clears them again on
 * unbind. The constructor fills all seven fields of the target. findRequiredViewAsType fails there
 * if a view is missing or has the wrong type. unbind nulls the same seven fields once, and a
 * second call throws because the stored target has already been cleared.
 */
package com.elrelia.locationdetails.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.wellavan.views.toolbars.GenericChildToolbar;
import com.elrelia.R;

public class LocationDetailsGoogleViewHolder_ViewBinding implements Unbinder {
  /**
   * Set only between construction and the first unbind; a null value here is what marks the
   * bindings as cleared.
   */
  private LocationDetailsGoogleViewHolder target;

  @UiThread
  public LocationDetailsGoogleViewHolder_ViewBinding(LocationDetailsGoogleViewHolder target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is not found under source or
    // the view found is not of the requested class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", GenericChildToolbar.class);
    target.viewFlipper = Utils.findRequiredViewAsType(source, R.id.flipper, "field 'viewFlipper'", ViewFlipper.class);
    target.bannerText = Utils.findRequiredViewAsType(source, R.id.banner_text, "field 'bannerText'", TextView.class);
    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.bannerContainer, "field 'bannerContainer'", LinearLayout.class);
    target.map = Utils.findRequiredViewAsType(source, R.id.map, "field 'map'", MapView.class);
    target.newLocationPin = Utils.findRequiredViewAsType(source, R.id.newLocationPin, "field 'newLocationPin'", ImageView.class);
    target.buttonConfirm = Utils.findRequiredViewAsType(source, R.id.button_confirm, "field 'buttonConfirm'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationDetailsGoogleViewHolder target = this.target;
    // The target is copied to a local and the field is nulled before the views are released, so a
    // repeated unbind throws here instead of touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.viewFlipper = null;
    target.bannerText = null;
    target.bannerContainer = null;
    target.map = null;
    target.newLocationPin = null;
    target.buttonConfirm = null;
  }
}
