/*
 * Holds a child screen's toolbar: a back button, a title and a version label. onFinishInflate
 * looks up the three child views, shows the version only for debug builds reported by
 * BuildServices, and routes back clicks to the listener set through setToolbarListener. The view
 * must finish inflating before setTitle is called, since titleView is only assigned there.
 */
package com.wellavan.views.toolbars;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.services.BuildServices;
import com.wellavan.utils.HPTypeface;

public class GenericChildToolbar extends RelativeLayout {

    private ToolbarButton backIcon;
    private TextView titleView;
    private ToolbarListener toolbarListener;

    public GenericChildToolbar(Context context) {
        super(context);
    }

    public GenericChildToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenericChildToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor it returns before lookups, so backIcon and titleView stay null and
        // Container is never used.
        if (isInEditMode()) return;

        TextView version = findViewById(R.id.version);
        BuildServices buildServices = Container.obtain(BuildServices.class);
        if (buildServices.isDebugBuild()) {
            version.setText(buildServices.getVersionNumber());
        } else {
            version.setVisibility(GONE);
        }

        backIcon = findViewById(R.id.back_icon);
        // The listener is read when the click happens, so a listener set after inflation still
        // receives it, and a click with no listener set does nothing.
        backIcon.setOnClickListener(v -> {
            if (toolbarListener != null) {
                toolbarListener.onBack();
            }
        });

        titleView = findViewById(R.id.toolbar_title);
        Container.obtain(HPTypeface.class).setRegularFontOn(titleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setToolbarListener(ToolbarListener toolbarListener) {
        this.toolbarListener = toolbarListener;
    }

    public interface ToolbarListener {
        void onBack();
    }
}
