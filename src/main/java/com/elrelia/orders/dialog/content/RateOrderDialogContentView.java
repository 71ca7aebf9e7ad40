/*
 * Presents three face buttons for rating an order and passes the tapped face's rating to the
 * presenter: happy 0, normal 1, sad 2. Click handlers and the icons font are set at inflation. The
 * button text and the title color come from setContentView, which must run before any tap because
 * setRating needs the presenter.
 */
package com.elrelia.orders.dialog.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellavan.dialogs.RequestDialogPresenterView;
import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.dialogs.content.RequestDialogContentView;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.presenter.RateOrderDialogPresenter;

public class RateOrderDialogContentView extends RequestDialogContentView<RateOrderDialogPresenter, RequestDialogPresenterView> {

	/**
	 * Rating values sent to the presenter, one for each face button.
	 */
	private static final Integer HAPPY = 0;
	private static final Integer NORMAL = 1;
	private static final Integer SAD = 2;

	private Button happyFaceView;
    private Button sadFaceView;
    private Button normalFaceView;

    public RateOrderDialogContentView(Context context) {
        super(context);
    }

    public RateOrderDialogContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateOrderDialogContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static DialogContentView inflate(LayoutInflater inflater, ViewGroup parent) {
        return (DialogContentView) inflater.inflate(R.layout.dialog_rate_content, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The buttons are bound only outside the layout editor; in the editor they stay unset.
        if (!isInEditMode()) {
            HPTypeface typeface = Container.obtain(HPTypeface.class);

            happyFaceView = (Button) findViewById(R.id.happy_face);
            happyFaceView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    setRating(HAPPY);
                }
            });

            sadFaceView = (Button) findViewById(R.id.sad_face);
            sadFaceView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    setRating(SAD);
                }
            });

            normalFaceView = (Button) findViewById(R.id.normal_face);
            normalFaceView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    setRating(NORMAL);
                }
            });

            // One call applies the icons font to all three buttons, so the text the presenter
            // gives them is drawn in that font.
            typeface.setIconsFontOn(happyFaceView, sadFaceView, normalFaceView);
        }
    }

	@Override public void setContentView(RateOrderDialogPresenter presenter) {
		super.setContentView(presenter);

        // Stores the presenter that setRating reads when a face is tapped.
        this.presenter = presenter;

        happyFaceView.setText(presenter.getHappyFace());
        sadFaceView.setText(presenter.getSadFace());
        normalFaceView.setText(presenter.getNormalFace());

        setDialogTitleTextColor(getResources().getColor(R.color.rate_order_title));
	}

	private void setRating(Integer rating) {
        presenter.setRating(rating);
	}
}
