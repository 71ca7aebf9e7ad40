/*
 * Binds a TextFieldItem to an editable field and a read-only twin view, and keeps the item's text
 * in step with what the user types. setField builds the input type from the item's keyboard type,
 * the single-line flag and its text traits, then loads the text and label into both views. One
 * shared TextWatcher writes each edit back into the bound item and refreshes its icon. The watcher
 * is detached while setField loads a new item and reattached afterwards, so text set by code never
 * writes into an item. setReadOnly swaps the editable view for the read-only one and copies the
 * current text and hint across.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellavan.android.R;

public class EditTextItemLayout extends BaseItemLayout
{
    /**
     * Editable view found by id in onFinishInflate; it stays null in the layout editor, where
     * onFinishInflate returns early.
     */
    protected EditText editText;
    private TextView readOnlyView;

    /**
     * Item bound by the latest setField; the watcher writes into it, so it has to be assigned
     * before the watcher is attached.
     */
    private TextFieldItem item;
    /**
     * Read only inside setField, so a change takes effect on the next setField call, not on the
     * item already shown.
     */
    boolean isSingleLineText = true;
    /** The input type the layout inflated with; keyboards other than 6 and 8 start from it. */
    private int layoutInputType;

    /**
     * One watcher serves every item this view shows; it reads the item field when it fires, so
     * after setField it writes to the newly bound item.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        public void onTextChanged(CharSequence text, int start, int before, int count)
        {
            // A null sequence is treated as empty text so the comparison and toString below cannot
            // fail.
            if (text == null)
                text = "";

            // Edits made before any item is bound are ignored.
            if (item == null)
                return;

            // Skips the write and the icon refresh when the typed text already matches the item's
            // stored text.
            if (text.equals(item.getText()))
                return;

            // The text is stored before the refresh so the icon reflects the new value.
            item.setText(text.toString());
            refreshIcon(item);
        }

        public void afterTextChanged(Editable editable)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
    };

    public EditTextItemLayout(Context context)
    {
        super(context);
    }

    public EditTextItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public static EditTextItemLayout inflate(ViewGroup parent)
    {
        // Inflates without attaching to the parent; the layout's root must be this class or the
        // cast throws.
        return (EditTextItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_edit_text, parent, false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // In the layout editor the child lookups and font setup are skipped.
        if (isInEditMode())
            return;

        editText = (EditText) findViewById(R.id.text_field);
        readOnlyView = (TextView) findViewById(R.id.text_field_read_only);
        // Captured once, before any setField changes it, so the default keyboard case can restore
        // the inflated type.
        layoutInputType = editText.getInputType();
        setRegularFontOn(editText, readOnlyView);
    }

    public void setEditTextSingleLine(boolean singleLine)
    {
        isSingleLineText =     singleLine;
    }

    @Override
    public void setField(Object field)
    {
        // Detaching first stops the text loading below from firing the watcher against either the
        // old or the new item.
        removeTextChangeListener();

        item = (TextFieldItem) field;

        // Switches to the editable view only for an enabled item; a disabled item leaves the
        // current visibility as it was.
        if (item.isEnabled())
            setReadOnlyView(false);

        setIconInvisible(item.hasStyle(4));

        // Keyboard type 6 selects a phone keypad and 8 an email-address text keyboard; every other
        // type falls back to the inflated type.
        switch (item.getKeyboardType())
        {
            case 6:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 8:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                editText.setInputType(layoutInputType);
                break;
        }

        // Each flag is OR-ed onto the current type, so this and the traits below only add bits. The
        // switch above resets the type, so bits from an earlier setField on this view are dropped.
        if(!isSingleLineText)
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        else
            editText.setInputType(editText.getInputType() | InputType.TYPE_CLASS_TEXT);

        // Set TextField style
        if(item.hasTextTrait(8))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        if(item.hasTextTrait(16))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        if(item.hasTextTrait(32))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        if(item.hasTextTrait(64))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        // Traits 128 and 512 both turn suggestions off.
        if(item.hasTextTrait(128) || item.hasTextTrait(512))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if(item.hasTextTrait(256))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        // The password variation is OR-ed on top of whatever class and flags are already set.
        if(item.hasTextTrait(1024))
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        // The read-only view is filled as well, so it shows this item if it is still visible from
        // an earlier setReadOnly.
        readOnlyView.setText(item.getText());
        readOnlyView.setHint(item.getLabel());

        editText.setText(item.getText());
        editText.setHint(item.getLabel());
        // Editability is separate from the enabled check above: an enabled but non-editable item
        // shows the editable view but refuses input.
        editText.setEnabled(item.isEditable());

        // Attached only after setText, so loading the item's own text does not echo back into it.
        addTextChangeListener();

        // The length filter is set only for a positive max length, and it replaces any filters
        // already on the view.
        if (item.getMaxLength() > 0)
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter((int) item.getMaxLength()) });
    }

    /**
     * setField pairs these two calls, removing before and adding after it loads text; a subclass
     * that sets text in code can bracket it the same way.
     */
    protected void addTextChangeListener()
    {
        editText.addTextChangedListener(textWatcher);
    }

    protected void removeTextChangeListener()
    {
        editText.removeTextChangedListener(textWatcher);
    }

    @Override
    public void setReadOnly()
    {
        setReadOnlyView(true);
    }

    /**
     * Going read-only copies the edit text across and turns empty text into null so the hint shows
     * instead; for example, an empty field labelled 'Name' displays the hint 'Name'.
     */
    private void setReadOnlyView(boolean readonly)
    {
        if (readonly)
        {
            editText.setVisibility(GONE);
            readOnlyView.setVisibility(VISIBLE);
            readOnlyView.setText(editText.getText().toString().isEmpty() ? null : editText.getText().toString());
            readOnlyView.setHint(editText.getHint());
        }
        else
        {
            editText.setVisibility(VISIBLE);
            readOnlyView.setVisibility(GONE);
        }
    }

    /**
     * This layout has no separator, so visibility requests are ignored.
     */
    @Override
    public void setSeparatorVisibility(int visibility) {}

    @Override
    public void performOnClick(View view)
    {

    }
}
