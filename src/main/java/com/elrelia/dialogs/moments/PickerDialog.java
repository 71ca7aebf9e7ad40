/*
 * Shows a PickerFieldItem as a styled dialog with a title, a single-choice list and optional
 * footer text. Rows come from a PickerAdapter. A tap goes through the private onItemClick, which
 * lets the adapter move the check and store the index, then dismisses. The item is set only by the
 * one-argument constructor, and onViewCreated reads it for the footer text and the title.
 */
package com.elrelia.dialogs.moments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavan.presenter.item.PickerFieldItem;
import com.elrelia.R;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.dialogs.DismissOnRotationDialogFragment;

public class PickerDialog extends DismissOnRotationDialogFragment {
    private PickerAdapter adapter;

    private PickerFieldItem item;

    public PickerDialog() {
    }

    @SuppressLint("ValidFragment")
    public PickerDialog(PickerFieldItem orderPickerItem) {

        item = orderPickerItem;

        adapter = new PickerAdapter(orderPickerItem);
        setStyle(STYLE_NORMAL, R.style.MyDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; with false the view is not attached
        // to it.
        return inflater.inflate(R.layout.fragment_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.pickeritems);
        listView.setAdapter(adapter);
        // The dialog does not implement the listener interface itself, so a lambda routes clicks
        // to the private handler.
        listView.setOnItemClickListener((adapterView, itemView, position, id) -> PickerDialog.this.onItemClick(adapterView, itemView, position, id));

        String footerText = item.getFooterText();
        // The footer is only ever made visible here. With non-empty text it shows; otherwise it
        // keeps the visibility it was inflated with.
        if(TextUtils.isNotEmpty(footerText)) {
            view.findViewById(R.id.footer).setVisibility(View.VISIBLE);
            TextView footerTextView = (TextView) view.findViewById(R.id.footer_text);
            footerTextView.setText(footerText);
        }

        getDialog().setTitle(item.getPickerTitle());
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        adapter.onItemClick(adapterView, view, position, id);
        dismiss();
    }
}
