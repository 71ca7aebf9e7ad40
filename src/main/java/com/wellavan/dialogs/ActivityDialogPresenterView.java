/*
 * Shows a dialog with an icon, an optional back button and a content area whose view comes from a
 * factory picked for the presenter, with layout changes animated. The current content view is kept
 * in a field and reused while the factory keeps returning the same class. User input, button
 * colours, lifecycle calls and activity results go to that content view, and fall back to the base
 * class when none is set.
 */
package com.wellavan.dialogs;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellavan.android.R;
import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.dialogs.content.TextFieldDialogContentView;
import com.wellavan.dialogs.factory.BaseDialogContentViewFactory;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;

public class ActivityDialogPresenterView<T extends ActivityDialogPresenter> extends DialogPresenterView<ActivityDialogPresenter> 
{
	private DialogStateView dialogIcon;
	private LinearLayout contentViewContainer;
	private DialogContentView dialogContentView;
	private ImageView backButton;

	public ActivityDialogPresenterView(Context context, T presenter) 
	{
		super(context, presenter);
	}// end constructor

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		dialogIcon = (DialogStateView) findViewById(R.id.dialogIcon);
		contentViewContainer = (LinearLayout) findViewById(R.id.contentLayout);
		
		// One transition object is shared by the root and content layouts.
		// setAnimateParentHierarchy makes a size change in the content also animate its parents,
		// over 300 ms.
		LayoutTransition layoutTransition = new LayoutTransition();
		layoutTransition.setAnimateParentHierarchy(true);
		layoutTransition.setDuration(300);

		RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
		rootLayout.setLayoutTransition(layoutTransition);
		contentViewContainer.setLayoutTransition(layoutTransition);
		
		backButton = (ImageView)findViewById(R.id.backButton);

		// The base onCreate runs after the lookups, so any override it reaches finds dialogIcon,
		// contentViewContainer and backButton already assigned.
		super.onCreate(savedInstanceState);
	}// end onCreate()
	
	@Override
	protected void inflateLayout() 
	{
		setContentView(R.layout.activity_dialog_presenter_view);
	}// end inflateLayout()
	
	@Override
	protected void refreshView() 
	{
		super.refreshView();
		
		dialogIcon.setStyle(presenter.getStyle());
		dialogIcon.setIcon(presenter.getIcon());
	}// end refreshView()
	
	@Override
	protected void setDialogContentView() 
	{
		// INVISIBLE rather than GONE keeps the button's space in the layout. The click listener is
		// cleared so a hidden button no longer calls the presenter.
		if (presenter.isBackButtonShown())
		{
			backButton.setVisibility(ImageView.VISIBLE);
			backButton.setOnClickListener(v -> presenter.backButtonSelected());			
		}// end if
		else
		{
			backButton.setVisibility(ImageView.INVISIBLE);
			backButton.setOnClickListener(null);
		}// end else
		
		// create the content view
		BaseDialogContentViewFactory contentViewFactory = Container.obtain(BaseDialogContentViewFactory.class);
		// A new content view is inflated on every call, even when the existing one is kept below.
		DialogContentView inflatedContentView = contentViewFactory.inflate(LayoutInflater.from(getContext()), contentViewContainer, presenter);

		// reuse the current content view if it is of the same type
		if (dialogContentView != null && inflatedContentView.getClass() == dialogContentView.getClass())
		{
			// Same class: the old view stays in the container and only gets the new presenter and
			// listener, the inflated one is dropped, and the keyboard is left as it is.
			dialogContentView.setDialogPresenter(presenter, listener, this);
		}
		else
		{
			if (dialogContentView != null && inflatedContentView.getClass() == dialogContentView.getClass())
			{
				if (dialogContentView instanceof TextFieldDialogContentView)
					showKeyboard();
				else
					hideKeyboard();
			}
			else
			{
				// The keyboard follows the type of the incoming content: shown for a text field,
				// hidden for anything else.
				if (inflatedContentView instanceof TextFieldDialogContentView)
					showKeyboard();
				else
					hideKeyboard();

				// Storing the new view here makes the next call compare against it and route
				// input, colours and lifecycle calls to it.
				dialogContentView = inflatedContentView;
				
		        // Replacing the container's children is what the shared LayoutTransition animates.
		        contentViewContainer.removeAllViews();
		        contentViewContainer.addView(inflatedContentView.getView());
		        contentViewContainer.requestLayout();
			}// end else
		
			// Every path ends with the current content view bound to this presenter, listener and
			// view.
			dialogContentView.setDialogPresenter(presenter, listener, this);
		}// end else
	}// end setDialogContentView()
	
	@Override
	protected Object getDialogContentUserInput()
	{
		// The content view decides what counts as the user's entry, and the base value is used
		// only when there is none.
		if (dialogContentView != null)
			return dialogContentView.getUserInput();
		
		return super.getDialogContentUserInput();
	}// end getDialogContentUserInput()
	
	@Override
	protected int getButtonColorResId(int buttonNumber)
	{
		if (dialogContentView != null)
			return dialogContentView.getButtonColorResId(presenter, buttonNumber);
		
		return super.getButtonColorResId(buttonNumber);
	}// end getButtonColorResId()

	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (dialogContentView != null)
			dialogContentView.onResume();
	}// end onResume()

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// The keyboard is hidden after the base pause and before the content view pauses.
		hideKeyboard();

		if (dialogContentView != null)
			dialogContentView.onPause();
	}// end onPause()

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results go only to the content view, and with none set they are dropped without calling
		// the base class.
		if (dialogContentView != null)
			dialogContentView.onActivityResult(requestCode, resultCode, data);
	}// end onActivityResult()
}// end ActivityDialogPresenterView
