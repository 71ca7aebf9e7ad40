/*
 * A banner that opens by animating its layout height from 0 to a configured height to show an
 * error message, and closes by animating back to 0 on tap or through dismissIfPresent. The static
 * helpers look for a banner in the window's error_banner_container, or else in the window content
 * view, inflating and adding one if it is missing, then call setError or dismiss. The Fragment
 * variants post to the main looper and do nothing if the fragment has no activity or window by
 * then. isVisible keeps repeated show or dismiss calls from restarting the animation.
 */
package com.wellavan.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.animations.AnimationListener;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;

public class ErrorBanner extends RelativeLayout {

    private static final int DURATION = 300;

    public static final long AUTO_DISMISS_TIME = 3000;

    private ObjectAnimator animator;
    private TextView errorBannerTv;
    /**
     * Full open height in pixels from the banner_height attribute; a banner created in code
     * without attributes keeps 0 and opens to zero height.
     */
    private int bannerHeight;
    /**
     * Last fraction applied by setBannerHeight, so show can tell the banner is already fully open.
     */
    private float interpolator = 0f;
    private boolean isVisible = false;

    // true while the show or dismiss animation is running
    private boolean isInAnimationMode;

    public ErrorBanner(Context context) {
        super(context);
        init(null);
    }

    public ErrorBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ErrorBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ErrorBanner);
        bannerHeight = typedArray.getDimensionPixelSize(R.styleable.ErrorBanner_banner_height, 0);
        typedArray.recycle();
    }

    public static void inflateAndAddErrorBanner(final Fragment fragment, final String error, long autoDismiss) {
        // Null or empty messages are dropped before anything is posted.
        if (error == null || error.isEmpty()) {
            return;
        }

        // Posted to the main thread so callers can report from any thread; the activity is checked
        // when the task runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() == null || fragment.getActivity().getWindow() == null) {
                    return;
                }
                inflateAndAddErrorBanner(fragment.getActivity().getWindow(), error, autoDismiss);
            }
        });
    }
    public static void inflateAndAddErrorBanner(Fragment fragment, Throwable error, long autoDismiss) {
        // Only the message is used, so a Throwable with a null or empty message shows nothing.
        inflateAndAddErrorBanner(fragment, error.getMessage(), autoDismiss);
    }

    public static void dismissIfPresent(final Fragment fragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() == null || fragment.getActivity().getWindow() == null) {
                    return;
                }
                dismissIfPresent(fragment.getActivity().getWindow());
            }
        });
    }

    public static void dismissIfPresent(final Window window) {
        final ErrorBanner errorBanner = getErrorBanner(window);
        if (errorBanner == null) {
            return;
        }
        errorBanner.dismiss();
    }

    private static ErrorBanner getErrorBanner(Window window) {
        ViewGroup container;
        View containerNew = window.getDecorView().findViewById(R.id.error_banner_container);
        if (containerNew != null) {
            container = (ViewGroup) containerNew;
        } else {
            // no dedicated banner container, fall back to the window content view
            View rootContainer = window.getDecorView().findViewById(android.R.id.content);
            if (rootContainer == null) {
                return null;
            }
            container = (ViewGroup) rootContainer;
        }

        // Found by id, so one banner per container is reused across errors.
        View errorBanner = container.findViewById(R.id.error_banner);

        if (errorBanner == null) {
            errorBanner = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.layout_error_banner, container, false);
            container.addView(errorBanner);
        }
        return (ErrorBanner) errorBanner;
    }

    public static void inflateAndAddErrorBanner(final Window window, final String error, final long autoDismiss) {
        if (error == null || error.isEmpty()) {
            return;
        }

        final ErrorBanner errorBanner = getErrorBanner(window);
        if (errorBanner == null) {
            return;
        }

        errorBanner.setError(error, autoDismiss);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout editor skips the Container lookup and listeners.
        if (isInEditMode()) {
            return;
        }

        errorBannerTv = (TextView) findViewById(R.id.error_banner_message);

        HPTypeface hpTypeface = Container.obtain(HPTypeface.class);

        errorBannerTv.setTypeface(hpTypeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_REGULAR));

        // Tapping anywhere on the banner closes it.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView errorBannerIcon = (TextView) findViewById(R.id.error_banner_icon);
        // The fixed icon glyph is drawn with the icons typeface.
        errorBannerIcon.setText("E");
        errorBannerIcon.setTypeface(hpTypeface.getIconsTypeface());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        return result;
    }

    private void setError(String error, long autoDismissTime) {
        if (error == null || error.isEmpty()) {
            return;
        }

        // The text is replaced even when the banner is already open; show then returns without
        // animating.
        errorBannerTv.setText(error);
        show();
        if (autoDismissTime <= 0) {
            return;
        }
    }

    private void show() {
        if (isVisible) {
            return;
        }

        isInAnimationMode = true;
        isVisible = true;
        if (animator != null) {
            animator.cancel();
        }

        animator = new ObjectAnimator();

        // A banner already at full height is not animated again.
        if (interpolator >= 1) {
            return;
        }

        // Opens over 300 ms by feeding 0 to 1 into setBannerHeight.
        animator = ObjectAnimator.ofFloat(this, "bannerHeight", 0, 1);
        animator.setDuration(DURATION);
        animator.addListener(new AnimationListener() {

            @Override
            public void onCancelOrEnd(Animator animation) {
                isInAnimationMode = false;
                isVisible = true;
            }

        });
        animator.start();
    }

    private void dismiss() {
        if (!isVisible) {
            return;
        }

        isInAnimationMode = true;
        isVisible = false;
        if (animator != null) {
            animator.cancel();
        }

        animator = new ObjectAnimator();

        // Always starts from 1, so dismissing during an opening animation jumps to full height
        // before closing.
        animator = ObjectAnimator.ofFloat(this, "bannerHeight", 1, 0);
        animator.setDuration(DURATION);
        animator.addListener(new AnimationListener() {

            @Override
            public void onCancelOrEnd(Animator animation) {
                isInAnimationMode = false;
                isVisible = false;
            }

        });
        animator.start();
    }

    public void setBannerHeight(float interpolator) {
        this.interpolator = interpolator;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Example: banner_height 120 px at fraction 0.5 gives a height of 60. The banner must
        // already have layout params, meaning it has been added to a parent.
        layoutParams.height = Float.valueOf(bannerHeight * interpolator).intValue();
        setLayoutParams(layoutParams);
    }
}
