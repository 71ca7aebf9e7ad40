/*
 * Runs the onboarding walkthrough as pages of a non-swipeable view pager, so pages change only
 * through step() and back handling. onCreate builds the layout and an adapter that takes the
 * background and foreground images and the presenter. The adapter also serves as the page-change
 * listener, and onCreate restores the saved page. Back moves one page back, or on the first page
 * sends the task to the background or finishes the activity. The pager's event acceptance is
 * switched off in onPause and back on in onResume. onEnd reports completion to the facade and sets
 * a fade transition.
 */
package com.elrelia.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.activity.ElreliaBaseActivity;
import com.elrelia.onboarding.steps.fragments.StepFragment;
import com.elrelia.onboarding.steps.fragments.Steppable;
import com.elrelia.onboarding.steps.listener.EndListener;
import com.elrelia.onboarding.steps.pager.NonSwipeableViewPager;
import com.elrelia.onboarding.steps.pager.OnboardingAdapter;
import com.elrelia.presenter.OnboardingPresenter;

public class OnboardingActivity extends ElreliaActivity implements Steppable, ElreliaBaseActivity.BackPressedListener, EndListener
{
    private NonSwipeableViewPager viewPager;
    /**
     * Bundle key for the current page index, written in onSaveInstanceState and read in onCreate.
     */
    public static final String CURRENT_PAGE_KEY = "current_page";

    public static Intent newInstance(Context context)
    {
        return new Intent(context, OnboardingActivity.class);
    }

    @Override
    public void doBack()
    {
        if (viewPager.getCurrentItem() > 0)
        {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        else
        {
            // moveTaskToBack returns false when the task could not be moved, and only then is the
            // activity finished.
            if (!moveTaskToBack(true))
            {
                finish();
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only API levels strictly between KitKat and M use the support-library call. All other
        // levels use the platform call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        else
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen edges.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        hideKeyboard();

        setContentView(R.layout.activity_walkthrough);
        viewPager = (NonSwipeableViewPager)findViewById(R.id.view_pager);
        OnboardingPresenter presenter = getFacade().getOnboardingPresenter();
        OnboardingAdapter pagerAdapter = new OnboardingAdapter(this, (ImageView)findViewById(R.id.background), (ImageView)findViewById(R.id.foreground), presenter);
        // The adapter is registered as a page-change listener as well as being the pager's
        // adapter, so it hears every page change.
        viewPager.addOnPageChangeListener(pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        addBackPressedListener(this);

        // The page is restored only after setAdapter, so the saved index has pages to select. A
        // fresh start stays on page 0.
        if(savedInstanceState != null && savedInstanceState.containsKey(CURRENT_PAGE_KEY))
        {
            viewPager.setCurrentItem(savedInstanceState.getInt(CURRENT_PAGE_KEY));
        }
    }

    @Override
    public void onPause()
    {
        if (viewPager != null)
        {
            // Paired with onResume, which sets it back to true.
            viewPager.setAcceptingEvents(false);
        }
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Relies on onCreate having set viewPager.
        outState.putInt(CURRENT_PAGE_KEY, viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (viewPager != null)
        {
            viewPager.setAcceptingEvents(true);
        }
        ((ElreliaApplication)getApplication()).enableAccelerometer(false);
    }

    public void end()
    {
        getFacade().walkthroughCompleted();
    }

    @Override
    public void step(boolean checkCanContinue)
    {
        if (viewPager != null && viewPager.getCurrentItem() < viewPager.getAdapter().getCount())
        {
            StepFragment currentFragment = (StepFragment)((OnboardingAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
            // When checkCanContinue is false, the pager advances without asking. When it is true,
            // the current fragment's canStep() must agree. The move is animated.
            if (!checkCanContinue || currentFragment.canStep())
            {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    }

    public StepFragment getNextStep()
    {
        if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount())
        {
            // Fetches the fragment at the index after the current one from the adapter.
            StepFragment step = (StepFragment)((OnboardingAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem() + 1);
            return step;
        }
        return null;
    }

    private String getFragmentTag(int viewPagerId, int fragmentPosition)
    {
        // For example, pager id 5 and position 2 give "android:switcher:5:2".
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    @Override
    public void onEnd()
    {
        end();
        // The fade animations apply to the transition that follows the completion call.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
