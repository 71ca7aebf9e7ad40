/*
 * Shows an OrderSchedulePickerFieldItem as a styled dialog with a title, a list of choices and an
 * optional footer button. The list uses a PickerAdapter built from the same item, so tapping a row
 * records the selection on the item and then dismisses the dialog. When the item marks the footer
 * button visible, the button calls footerButtonSelected and also dismisses. The item and adapter
 * are set only by the one-argument constructor, and onViewCreated relies on both.
 */
package com.elrelia.dialogs.moments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elrelia.R;
import com.elrelia.dialogs.DismissOnRotationDialogFragment;
import com.elrelia.presenter.item.OrderSchedulePickerFieldItem;

public class OrderSchedulePickerDialog extends DismissOnRotationDialogFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private PickerAdapter adapter;

    private RelativeLayout footer;
    private Button footerButton;

    private OrderSchedulePickerFieldItem item;

    public OrderSchedulePickerDialog() {
    }

    @SuppressLint("ValidFragment")
    public OrderSchedulePickerDialog(OrderSchedulePickerFieldItem orderPickerItem) {

        item = orderPickerItem;

        adapter = new PickerAdapter(orderPickerItem);
        // The style is set in the constructor, before the dialog is built, so it takes effect.
        setStyle(STYLE_NORMAL, R.style.MyDialogStyle);
    }

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_schedule_picker, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        listView = ((ListView) view.findViewById(R.id.timeslots));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        //footer
        footer = (RelativeLayout)view.findViewById(R.id.footer);
        // Footer visibility and button wiring both follow isFooterButtonVisible; when it is false
        // the button is never looked up and gets no listener.
        footer.setVisibility(item.isFooterButtonVisible() ? View.VISIBLE : View.GONE);

        if(item.isFooterButtonVisible()){
            footerButton = (Button)footer.findViewById(R.id.footerbutton);
            // toUpperCase() with no argument uses the default locale.
            footerButton.setText(item.getFooterButtonTitle().toUpperCase());
            footerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.footerButtonSelected();
                    OrderSchedulePickerDialog.this.dismiss();
                }
            });
        }

        // The title comes from the item and is applied once the dialog exists.
        getDialog().setTitle(item.getPickerTitle());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter moves the radio check and stores the index before the dialog closes.
        adapter.onItemClick(adapterView, view, position, id);
        dismiss();
    }
}
