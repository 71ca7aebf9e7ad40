/*
 * Shows a moment picker as a dialog without a title bar: a pop-up message, a list of moments
 * backed by the MomentsAdapter passed in, and a footer, all filled from the adapter's
 * OrderMomentPickerItem. Tapping a row forwards the click to the adapter, which stores the
 * position as the item's selected index, and then closes the dialog. onViewCreated reads the item
 * through the adapter, so the dialog relies on the adapter given to the one-argument constructor.
 */
package com.elrelia.dialogs.moments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelia.R;
import com.elrelia.dialogs.DismissOnRotationDialogFragment;
import com.elrelia.presenter.item.OrderMomentPickerItem;

public class MomentPickerDialog extends DismissOnRotationDialogFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private MomentsAdapter adapter;

    private MomentsPopUpMessageView popUpMessageView;

    private RelativeLayout footer;

    public MomentPickerDialog() {
    }

    @SuppressLint("ValidFragment")
    public MomentPickerDialog(MomentsAdapter adapter) {
        this.adapter = adapter;
    }

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be removed before the dialog's content is set, so it is
        // requested while the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.fragment_order_details_picker, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        popUpMessageView = (MomentsPopUpMessageView)view.findViewById(R.id.popUpMessageView);

        listView = ((ListView) view.findViewById(R.id.timeslots));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        OrderMomentPickerItem momentFieldItem = adapter.getMomentFieldItem();
        String popupMessage = momentFieldItem.getPopupMessage();

        // A null message hides the pop-up; any other value shows it. The item is handed over too,
        // so the pop-up's close button can report back to it.
        popUpMessageView.setText(popupMessage, momentFieldItem);

        //footer
        footer = (RelativeLayout)view.findViewById(R.id.footer);
        TextView footerTextView = (TextView)footer.findViewById(R.id.footer_text);
        footerTextView.setText(momentFieldItem.getFooterTitle());

        // The footer text is set either way; a false isFooterVisible hides the footer, and true
        // leaves it as the layout inflated it.
        if(!momentFieldItem.isFooterVisible()){
            footer.setVisibility(View.GONE);
        }


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The selection is stored before dismissing, so code reading the item once the dialog
        // closes sees the new index.
        adapter.onItemClick(adapterView, view, position, id);
        dismiss();
    }
}
