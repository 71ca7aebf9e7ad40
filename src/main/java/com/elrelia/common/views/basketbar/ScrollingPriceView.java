/*
 * Displays a formatted price as seven scrolling digit slots plus labels for the currency symbol,
 * decimal separator and thousands separator, whose strings come from the basket bar presenter.
 * setPrice strips those symbols and left-pads the digits with "_" to one character per slot. It
 * then hands each character to its slot, staggering animated changes from right to left. While any
 * slot is animating, a new price waits in a queue that keeps only the latest request. The slot
 * that will finish last calls onSlotAnimationEnd, which replays the waiting price.
 */
package com.elrelia.common.views.basketbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.elrelia.R;
import com.elrelia.common.AppFacade;
import com.elrelia.presenter.BasketBarPresenter;

import java.util.ArrayList;

public class ScrollingPriceView extends RelativeLayout implements ScrollingPriceSlotView.SlotAnimationListener {

    TextView currencySlot;
    TextView currencySlotEnd;
    TextView dotSlot;
    TextView groupingSlot;
    ScrollingPriceSlotView slot1;
    ScrollingPriceSlotView slot1_0;
    ScrollingPriceSlotView slot10000;
    ScrollingPriceSlotView slot1000;
    ScrollingPriceSlotView slot100;
    ScrollingPriceSlotView slot10;
    ScrollingPriceSlotView slot1_00;
    /**
     * Index i receives character i of the padded digit string, so index 0 takes the leftmost
     * digit.
     */
    ArrayList<ScrollingPriceSlotView> slots;
    /**
     * Holds at most one request, because stackUpdateRequest clears it before adding.
     */
    ArrayList<UpdateRequest> updateRequestQueue;
    String currencySymbol;
    String dotSymbol;
    String groupingSymbol;

    public ScrollingPriceView(Context context) {
        super(context);
        init();
    }

    public ScrollingPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        slots = new ArrayList<>();
        updateRequestQueue = new ArrayList<>();

        LayoutInflater.from(getContext()).inflate(R.layout.scrolling_price_view, this);
        if (isInEditMode()) {
            return;
        }

        slot10000 = (ScrollingPriceSlotView) findViewById(R.id.slot10000);
        slot1000 = (ScrollingPriceSlotView) findViewById(R.id.slot1000);
        slot100 = (ScrollingPriceSlotView) findViewById(R.id.slot100);
        slot10 = (ScrollingPriceSlotView) findViewById(R.id.slot10);
        slot1 = (ScrollingPriceSlotView) findViewById(R.id.slot1);
        slot1_0 = (ScrollingPriceSlotView) findViewById(R.id.slot1_0);
        slot1_00 = (ScrollingPriceSlotView) findViewById(R.id.slot1_00);

        slots.add(slot10000);
        slots.add(slot1000);
        slots.add(slot100);
        slots.add(slot10);
        slots.add(slot1);
        slots.add(slot1_0);
        slots.add(slot1_00);

        currencySlot = (TextView) findViewById(R.id.currencyLabel);
        currencySlotEnd = (TextView) findViewById(R.id.currencyLabelEnd);
        dotSlot = (TextView) findViewById(R.id.dotLabel);

        final BasketBarPresenter basketBarPresenter = Container.obtain(AppFacade.class).getBasketBarPresenter();

        dotSymbol = basketBarPresenter.getCurrencySeparator();
        dotSlot.setText(dotSymbol);

        currencySymbol = basketBarPresenter.getCurrencySymbol();
        currencySlot.setText(currencySymbol);
        currencySlotEnd.setText(currencySymbol);

        groupingSlot = (TextView) findViewById(R.id.separator1000);

        groupingSymbol = basketBarPresenter.getThousandSeparator();
        groupingSlot.setText(groupingSymbol);

    }

    /**
     * A request matching a queued one in text and direction is ignored, whatever its animate flag.
     * Otherwise it replaces any pending request, so intermediate prices are dropped.
     */
    public void stackUpdateRequest(String text, boolean increase, boolean animate) {
        for (final UpdateRequest request :
                updateRequestQueue) {
            if (request.getText().equals(text) && request.isIncreasing() == increase) {
                return;
            }
        }

        updateRequestQueue.clear();
        updateRequestQueue.add(new UpdateRequest(text, increase, animate));
    }

    /**
     * Outside callers pass fromQueue false, and their price is queued while slots animate or
     * another request waits. If nothing is animating, the queue is drained at once, which
     * re-enters here with fromQueue true and passes this gate.
     */
    public void setPrice(String text, boolean increase, boolean animate, boolean fromQueue) {
        if (isAnimationRunning() || (updateRequestQueue.size() > 0 && !fromQueue)) {
            if (!fromQueue) {
                stackUpdateRequest(text, increase, animate);
            }

            if (!isAnimationRunning()) {
                popUpdateRequest();
            }

            return;
        }

        if (!text.contains(groupingSymbol)) {
            groupingSlot.setVisibility(View.GONE);
        } else {
            groupingSlot.setVisibility(View.VISIBLE);
        }

        // A symbol found after the first two characters is treated as trailing, so the end label
        // is shown and the leading one hidden.
        if (text.indexOf(currencySymbol) > 1) {
            currencySlot.setVisibility(View.GONE);
            currencySlotEnd.setVisibility(View.VISIBLE);
        }

        // Example with dot "." and symbol "$" in "$12.34": clean becomes "1234", which is then
        // padded to "___1234". A result longer than seven characters fails the length check below
        // and leaves every slot as it is.
        String clean = text.replace(currencySymbol, "").replace(dotSymbol, "").replace(groupingSymbol, "").replace("\u00A0", "").trim();
        if (clean.length() < slots.size()) {
            final int diff = slots.size() - clean.length();

            String temp = clean;

            // "_" marks a leading slot that shows no digit
            for (int i = 0; i < diff; i++) {
                temp = "_" + temp;
            }

            clean = temp;
        }

        int delaySum = 0;
        if (clean.length() == slots.size()) {
            // First pass: because the loop runs right to left, its final assignment is the
            // leftmost slot that will change, which gets the largest delay and starts its scroll
            // last.
            ScrollingPriceSlotView lastChangedSlot = null;
            for (int i = slots.size() - 1; i >= 0; i--) {
                final ScrollingPriceSlotView slot = slots.get(i);

                final char charAtIndex = clean.charAt(i);

                boolean doChange;

                if (animate) {
                    // A slot changes when its shown character differs from the new one, or when it
                    // is blank and receives a digit; a blank slot receiving "_" is no change.
                    doChange = (slot.getCurrentText() != null && !slot.getCurrentText().equals("" + charAtIndex)) ||
                            (slot.getCurrentText() == null && charAtIndex != '_');

                    if (!doChange) {
                        continue;
                    }

                    lastChangedSlot = slot;
                }
            }

            for (int i = slots.size() - 1; i >= 0; i--) {
                final ScrollingPriceSlotView slot = slots.get(i);

                final char charAtIndex = clean.charAt(i);

                if (animate) {
                    final boolean doChange = (slot.getCurrentText() != null && !slot.getCurrentText().equals("" + charAtIndex)) ||
                            (slot.getCurrentText() == null && charAtIndex != '_');

                    if (slot == lastChangedSlot) {
                        slot.setSlotAnimationListener(this);
                    } else {
                        // When nothing changes, the rightmost slot gets the listener; its
                        // non-animated setText calls back at once, so the queue still drains.
                        if (lastChangedSlot == null && i == slots.size() - 1) {
                            slot.setSlotAnimationListener(this);
                        } else {
                            slot.setSlotAnimationListener(null);
                        }
                    }

                    if (doChange) {
                        if (delaySum == 0) {
                            slot.setText("" + charAtIndex, increase, true);
                        } else {
                            slot.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    slot.setText("" + charAtIndex, increase, true);
                                }
                            }, delaySum);
                        }

                        // Starts are staggered 40 ms apart from right to left. Replacing "___1234"
                        // with "___1299" starts the last slot at 0 ms and the one before it at 40
                        // ms.
                        delaySum += 40;
                    } else {
                        slot.setText("" + charAtIndex, increase, false);
                    }
                } else {
                    // Without animation every slot is set directly, and no listener is assigned in
                    // this branch.
                    slot.setText("" + charAtIndex, increase, false);
                }
            }
        }
    }

    public boolean isAnimationRunning() {
        for (final ScrollingPriceSlotView slot :
                slots) {
            if (slot.isAnimating()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The request is removed before it is replayed, so the replay sees an empty queue unless a
     * newer request arrives meanwhile.
     */
    public void popUpdateRequest() {
        if (updateRequestQueue.size() == 0) {
            return;
        }

        final UpdateRequest updateRequest = updateRequestQueue.remove(0);
        setPrice(updateRequest.getText(), updateRequest.isIncreasing(), updateRequest.isAnimate(), true);
    }

    @Override
    public void onSlotAnimationEnd() {
        popUpdateRequest();
    }

    /**
     * Holds the arguments of one pending setPrice call.
     */
    class UpdateRequest {
        String text;
        boolean isIncreasing;
        boolean animate;

        public UpdateRequest(String text, boolean isIncreasing, boolean animate) {
            this.text = text;
            this.isIncreasing = isIncreasing;
            this.animate = animate;
        }

        public String getText() {
            return text;
        }

        public boolean isIncreasing() {
            return isIncreasing;
        }

        public boolean isAnimate() {
            return animate;
        }
    }

}
