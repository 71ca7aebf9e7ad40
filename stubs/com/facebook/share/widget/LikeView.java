// Stand-in for the Facebook SDK's LikeView: an empty view that keeps what it is set to.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws no like button, unlike the real view; the setters only store their values.
 */
public class LikeView extends FrameLayout {

    public enum ObjectType { PAGE }

    public enum Style { STANDARD }

    public enum AuxiliaryViewPosition { INLINE }

    private String objectId;
    private ObjectType objectType;
    private Style likeViewStyle;
    private AuxiliaryViewPosition auxiliaryViewPosition;

    public LikeView(Context context) {
        super(context);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public void setLikeViewStyle(Style likeViewStyle) {
        this.likeViewStyle = likeViewStyle;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
        this.auxiliaryViewPosition = auxiliaryViewPosition;
    }
}
