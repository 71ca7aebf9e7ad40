/*
 * Multi-line variant of EditTextItemLayout: after the base binding, it adds the multi-line flag to
 * the input type that binding left. The text-change listener is detached while the input type
 * changes and attached again afterwards.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.wellavan.presenter.item.EditTextItemLayout;
import com.elrelia.R;

public class TextAreaFieldLayout extends EditTextItemLayout {


    public TextAreaFieldLayout(final Context context) {
        super(context);
    }

    public TextAreaFieldLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAreaFieldLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static TextAreaFieldLayout inflate(ViewGroup parent) {
        return (TextAreaFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_text_area, parent, false);
    }

    @Override
    public void setField(Object item) {
        super.setField(item);
        removeTextChangeListener();
        // OR keeps the class and flags the base set and only adds multi-line, so a repeated
        // setField leaves the result unchanged.
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        addTextChangeListener();
    }
}
