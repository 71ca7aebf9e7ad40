/*
 * A SwipeableRecyclerView that shows one column when its adapter is a ProductRecyclerAdapter with
 * a single featured item. It keeps that item's height equal to the view's height. setAdapter
 * reclassifies the adapter before choosing a layout manager. onSizeChanged records the new height
 * and pushes it to a feature adapter.
 */
package com.elrelia.product.views.product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.wellavan.views.recycler.SwipeableRecyclerView;

public class ProductRecyclerView extends SwipeableRecyclerView {

    private boolean isFeatureCell;
    private int leftMargin;
    /**
     * The last height from onSizeChanged, kept so that an adapter set later receives it.
     */
    private int featureCellHeight;

    public ProductRecyclerView(Context context) {
        this(context, null);
    }

    public ProductRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getNumberOfColumns() {
        // A feature list is forced to one column; otherwise the base class decides.
        return isFeatureCell ? 1 : super.getNumberOfColumns();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        RecyclerView.Adapter adapter = getAdapter();
        // The height is stored even when the list is not a feature list, so a later setAdapter can
        // apply it.
        featureCellHeight = h;
        if (adapter != null && isFeatureCell) {
            ((ProductRecyclerAdapter) adapter).setFeatureCellHeight(h);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // isFeatureCell is updated before setLayoutManager runs, so any column count read there
        // reflects the new adapter.
        checkType(adapter);
        setLayoutManager();
        super.setAdapter(adapter);
        // An adapter set before the first size change receives a height of 0 until onSizeChanged
        // runs.
        if (adapter != null && isFeatureCell) {
            ((ProductRecyclerAdapter) adapter).setFeatureCellHeight(featureCellHeight);
        }
    }

    private void checkType(RecyclerView.Adapter adapter) {
        isFeatureCell = adapter instanceof ProductRecyclerAdapter && ((ProductRecyclerAdapter) adapter).isFeatureCell();
    }

    @Override
    public void handleStart(Context context) {

    }

    @Override
    public void handleStop(Context context) {

    }


}
