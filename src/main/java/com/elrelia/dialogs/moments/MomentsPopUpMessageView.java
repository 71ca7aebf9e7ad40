/*
 * Shows a message banner that the user can close above the moment list. All three constructors
 * inflate its content. The close button is wired once inflation finishes, and setText decides
 * visibility from whether a message is present. Closing hides the banner and, if setText has
 * attached an item, calls popupCloseSelected on it.
 */
package com.elrelia.dialogs.moments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.presenter.item.OrderMomentPickerItem;

public class MomentsPopUpMessageView extends RelativeLayout {

    private TextView popUpMessageTextView;
    OrderMomentPickerItem item;

    public MomentsPopUpMessageView(Context context) {
        super(context);
        init();
    }

    public MomentsPopUpMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MomentsPopUpMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Passing this view as the root attaches the inflated pop-up layout as children of this
        // RelativeLayout.
        inflate(getContext(), R.layout.popup_order_details_picker_view, MomentsPopUpMessageView.this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode())
            return;

        HPTypeface t = Container.obtain(HPTypeface.class);

        popUpMessageTextView = (TextView) findViewById(R.id.popUpMessage);
        t.setRegularFontOn(popUpMessageTextView);

        ImageView closeBtn = (ImageView) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                // The item is null until setText has run; in that case the button only hides the
                // banner.
                if(item != null){
                    item.popupCloseSelected();
                }
                setVisibility(GONE);
            }
        });
    }

    public void setText(final String text, final OrderMomentPickerItem momentFieldItem) {
        item = momentFieldItem;
        // Only null hides the banner; an empty string still shows it, with blank text.
        if(text != null){
            MomentsPopUpMessageView.this.setVisibility(VISIBLE);
            popUpMessageTextView.setText(text);
        } else {
            popUpMessageTextView.setText("");
            MomentsPopUpMessageView.this.setVisibility(GONE);
        }
    }
}
