/*
 * Builds a details screen from the shared generic layout. It takes its DetailsFragment from the
 * subclass, places it in the fragment container, and turns the toolbar into an up-enabled action
 * bar without a title. The fragment's class name is saved in the instance state. After recreation,
 * the fragment transaction is skipped when the saved name matches the current fragment class, and
 * repeated when the subclass now supplies a different class. An analytics session is started on
 * resume and ended on pause.
 */
package com.elrelia.common.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.Presenter;
import com.wellavan.service.AnalyticsService;
import com.elrelia.R;

public abstract class ElreliaDetailsActivity<T, U extends Presenter<T>> extends ElreliaActivity {

    protected DetailsFragment<T, U> fragment;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic);

        // getFragment runs on every create; when the saved name matches, the returned instance is
        // kept in this field but never added, so the field need not be the fragment on screen.
        fragment = getFragment();

        Log.d("FRAG", "Fragment name = " + fragment.getClass().getName());

        if (savedInstanceState == null || !savedInstanceState.getString("FRAGMENT_NAME", "").equals(fragment.getClass().getName())) {

            Log.d("FRAG", "SavedInstanceFragmentName: " + ((savedInstanceState != null) ? savedInstanceState.getString("FRAGMENT_NAME", "") : "NULL"));

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frag_container, fragment);
            transaction.commit();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("FRAGMENT_NAME", fragment.getClass().getName());
        super.onSaveInstanceState(savedInstanceState);
    }

    protected Toolbar getToolbar() {
        if (toolbar != null)
            return toolbar;
        else
            return (Toolbar) findViewById(R.id.toolbar);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    protected void onToolbarBackPressed() {
        // NavUtils throws when no parent activity is declared; the catch then simply finishes this
        // activity.
        try {
            NavUtils.navigateUpFromSameTask(ElreliaDetailsActivity.this);
        } catch (Exception e) {
            finish();
        }
    }

    public abstract DetailsFragment<T, U> getFragment();

    @Override
    protected void onResume() {
        super.onResume();

        Container.obtain(AnalyticsService.class).startSession();
    }

    @Override
    protected void onPause() {
        // The session is ended before super.onPause, mirroring onResume, which starts it after
        // super.onResume.
        Container.obtain(AnalyticsService.class).endSession();
        super.onPause();
    }
}
