/*
 * Supplies the onboarding step fragments to a pager and, as its page-change listener, crossfades
 * two stacked ImageViews that show each step's background drawable. The step list is static and
 * rebuilt by populateSteps on every construction, and fragments are created once per class name
 * and then reused. During a drag, onPageScrolled compares the stored currentPage with the reported
 * position to tell forward from back and swaps or reloads the image views. update then turns the
 * scroll offset into the foreground's alpha and records the new currentPage. Dragging far enough
 * off the second-to-last step tells the EndListener once that onboarding has ended.
 */
package com.elrelia.onboarding.steps.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.onboarding.steps.fragments.FinalDynamicStepFragment;
import com.elrelia.onboarding.steps.fragments.OpenProductsStepFragment;
import com.elrelia.onboarding.steps.fragments.StepFragment;
import com.elrelia.onboarding.steps.fragments.postcode.PostCodeStepFragment;
import com.elrelia.onboarding.steps.fragments.postcode.RegionalPostcodeStepFragment;
import com.elrelia.onboarding.steps.listener.EndListener;
import com.elrelia.onboarding.steps.model.StepInfo;
import com.elrelia.presenter.OnboardingPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnboardingAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private static final float END_THRESHOLD_ON_LAST_PAGE = 0.4F;
    /**
     * Shared by every instance and cleared in populateSteps, so constructing a new adapter
     * replaces the steps that any earlier adapter sees.
     */
    protected static List<StepInfo> steps = new ArrayList<>();
    private final FragmentManager fragmentManager;
    private final Context context;
    /**
     * Keyed by class name, so a class listed twice yields a single fragment carrying the StepInfo
     * it was first created with.
     */
    private final Map<String, StepFragment> fragmentMap = new HashMap<>();
    private ImageView background;
    private ImageView foreground;
    private final EndListener endlistener;
    private int currentPage = 0;
    private boolean inverseAlpha;
    private boolean movingBack;
    private boolean ended;
    private final OnboardingPresenter presenter;
    private static final boolean DEBUG = false;
    private String previousDump;

    public OnboardingAdapter(AppCompatActivity activity, ImageView background, ImageView foreground, OnboardingPresenter presenter) {
        super(activity.getSupportFragmentManager());
        this.fragmentManager = activity.getSupportFragmentManager();
        this.context = activity;

        populateSteps();

        this.background = background;
        this.foreground = foreground;
        // The activity must implement EndListener; onPageSelected also requires it to be a
        // ElreliaActivity.
        this.endlistener = (EndListener) activity;

        // Background shows step 1 and foreground step 0, so at least two steps must exist;
        // inverseAlpha true makes the first forward drag fade the foreground out.
        setBackground(1);
        setForeground(0);
        this.inverseAlpha = true;
        this.presenter = presenter;
    }

    @Override
    public Fragment getItem(int position) {
        StepInfo info = steps.get(position);
        StepFragment f;

        if (fragmentMap.containsKey(info.getClassName())) {
            f = fragmentMap.get(info.getClassName());
        } else {
            f = (StepFragment) Fragment.instantiate(context, info.getClassName());
            f.setPresenter(presenter);
            f.setStepInfo(info);
            fragmentMap.put(info.getClassName(), f);
        }

        return f;
    }

    public Fragment getFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // currentPage holds the position from the previous callback, so a smaller position now
        // means the drag went back a page and a larger one means it went forward.
        if (currentPage > position) {
            movingBack = true;
            onBack(position);
        } else if (currentPage < position) {
            onForward(currentPage);
            movingBack = false;
        }

        // Offset 0 while moving back means the earlier page has settled, so the views are swapped
        // and the direction flag cleared.
        if (movingBack && positionOffset == 0) {
            onBackEnd(position);
            movingBack = false;
            update(position, positionOffset);
            return;
        }

        if (!movingBack) {
            if (positionOffset == 0) {
                onForwardEnd(position);
            } else {
                onForward(position);
            }
        }

        update(position, positionOffset);
    }

    @Override
    public void onPageSelected(int i) {
        ((ElreliaActivity) context).hideKeyboard();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Loads the page being returned to into the background and switches update to alpha = offset,
     * so the foreground fades as the offset falls toward 0.
     */
    private void onBack(int position) {
        inverseAlpha = false;

        if (currentPage != position) {
            setBackground(position);
        }
    }

    private void onBackEnd(int position) {
        inverseAlpha = true;
        // For position 0 this asks for page -1, which setBackground maps to step 1.
        swap(position - 1);
    }

    /**
     * Once the position has moved past currentPage, the foreground is discarded and the background
     * promoted; otherwise the next page is only loaded behind the foreground.
     */
    private void onForward(int position) {
        inverseAlpha = true;
        if (currentPage != position) {
            swap(position);
        } else {
            setBackground(position + 1);
        }
    }

    private void onForwardEnd(int position) {
        inverseAlpha = true;

        // Settling on the first page leaves the views as they are.
        if (position == 0) return;

        if (currentPage != position) {
            swap(position + 1);
        }
    }

    private void populateSteps() {
        ConfigurationLoader configurationLoader = new ConfigurationLoader();

        steps.clear();
        // The configuration decides which postcode fragment opens the flow; the two steps after it
        // are fixed.
        String postCodeClassName = configurationLoader.isOnboardingPostcodeOnly()
                ? PostCodeStepFragment.class.getName()
                : RegionalPostcodeStepFragment.class.getName();

        steps.add(new StepInfo(R.drawable.ob_postcode_background, postCodeClassName));
        steps.add(new StepInfo(R.drawable.ob_postcode_background_blurred, FinalDynamicStepFragment.class.getName()));
        steps.add(new StepInfo(R.drawable.ob_postcode_background_blurred, OpenProductsStepFragment.class.getName()));
    }

    /**
     * Last alpha given to the foreground; the update parameter of the same name shadows it.
     */
    private float interpolator = 0;

    private void update(int position, float interpolator) {
        if (this.inverseAlpha) {
            // Fires once, on the first scroll callback past 40% while leaving the second-to-last
            // step; the later callbacks of that swipe do not end onboarding again.
            if (!ended && interpolator > END_THRESHOLD_ON_LAST_PAGE && position == steps.size() - 2) {
                ended = true;
                endlistener.onEnd();
            }

            // Forward drags fade the foreground out: offset 0.25 gives alpha 0.75, and offset near
            // 1 leaves it almost invisible as the next page arrives.
            this.interpolator = (1 - interpolator);
        } else {
            this.interpolator = interpolator;
        }

        this.foreground.setAlpha(this.interpolator);
        // swap creates the background at alpha 0; it is made opaque here so it shows through as
        // the foreground fades.
        this.background.setAlpha(1.0f);

        this.currentPage = position;
    }

    /**
     * Builds a comma list of the tags on the image views' parent; with alpha false it stores the
     * text, with alpha true it logs the stored text next to the new one.
     */
    private void dumpView(String s, boolean alpha) {
        String tagList = "";
        ViewGroup parent = (ViewGroup) this.foreground.getParent();

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            tagList += parent.getChildAt(i).getTag() + ",";
        }

        if (alpha) {
            AppLog.v(previousDump + " | " + s + tagList);
        } else {
            previousDump = s + tagList + " | ";
        }
    }

    /**
     * Removes the foreground, promotes the background to foreground and inserts a fresh ImageView
     * at index 0, beneath it, showing the given page; the new view borrows the promoted view's
     * layout params.
     */
    private void swap(int page) {
        ViewGroup parent = (ViewGroup) this.foreground.getParent();
        parent.removeView(this.foreground);

        this.foreground = this.background;

        this.background = new ImageView(parent.getContext());
        this.background.setLayoutParams(this.foreground.getLayoutParams());
        this.background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackground(page);
        this.background.setAlpha(0.0f);

        parent.addView(this.background, 0);
    }

    private void setBackground(int page) {
        // Out-of-range pages are clamped: with three steps, page 3 maps to index 1, and so does
        // page -1.
        if (page >= steps.size()) {
            this.background.setImageResource(steps.get(steps.size() - 2).getBackground());
            return;
        }
        if (page < 0) {
            this.background.setImageResource(steps.get(1).getBackground());
            return;
        }

        this.background.setImageResource(steps.get(page).getBackground());
    }

    private void setForeground(int page) {
        this.foreground.setImageResource(steps.get(page).getBackground());
    }

}
