/*
 * Keeps one process-wide manager that shows presenter-backed dialogs one at a time, hiding earlier
 * ones on a stack and bringing them back when the top one closes. showDialog hides and stacks
 * every listed dialog, then displayDialog builds or reuses the entry's view, wires its show,
 * cancel and dismiss callbacks and locks screen orientation. The show callback adds the entry to
 * displayedDialogs, and the dismiss callback removes it, unlocks orientation and redisplays the
 * most recently stacked entry. Both lists share StackedDialog entries and compare them by
 * identity.
 */
package com.wellavan.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenterListener;

import java.util.ArrayList;

public class DialogManager 
{
	public static final String DIALOG_SHOWN = "dialog_shown";
	public static final String DIALOG = "dialog";

	
	static DialogManager instance;
	
	Handler handler;
	
	/**
	 * Hidden dialogs waiting to be shown again. Index 0 is the next to reappear, so the list works
	 * as a last-in, first-out stack.
	 */
	private ArrayList<StackedDialog> stackedDialogs;
	/**
	 * Dialogs whose show callback has fired and that have not been removed yet. Stacked dialogs
	 * stay listed here while hidden.
	 */
	private ArrayList<StackedDialog> displayedDialogs;
	
	private DialogManager()
	{
		handler = new Handler();
		
		stackedDialogs = new ArrayList<StackedDialog>();		
		displayedDialogs = new ArrayList<StackedDialog>();		
		
	}// end constructor
	
	public static DialogManager getInstance()
	{
		if (instance == null)
			instance = new DialogManager();
		
		return instance;
	}// end getInstance()
	
	/**
	 * Note the parameter order differs from the four-argument overload; this one passes no manager
	 * listener.
	 */
	public void showDialog(Context context, DialogPresenterListener dialogPresenterListener, DialogPresenter presenter)
	{
		showDialog(context, presenter, dialogPresenterListener, null);
	}// end showDialog()

	public void showDialog(Context context, DialogPresenter presenter, DialogPresenterListener dialogPresenterListener, final DialogManagerListener dialogManagerListener)
	{
		// Each call wraps the presenter in a new entry with no view yet, and displayDialog builds
		// the view.
		final StackedDialog stackedDialog = new StackedDialog(context, presenter, dialogPresenterListener, dialogManagerListener, null);

		// Example: with A showing, showing B stacks A giving [A]; showing C then puts B at index 0
		// giving [B, A], and A is not added twice.
		stackDisplayedDialogs();
		
		displayDialog(stackedDialog);
	}// end showDialog()
	
	private void displayDialog(final StackedDialog dialog)
	{
		// For a finishing Activity the entry is neither shown, listed nor stacked, so it is
		// dropped.
		if (dialog.context instanceof Activity && ((Activity)dialog.context).isFinishing())
			return;
		
		dialog.presenter.setListener(dialog.dialogPresenterListener);
		
		// create the View from the Presenter
		DialogPresenterView dialogPresenterView = dialog.dialogPresenterView;
		DialogPresenter presenter = dialog.presenter;
		Context context = dialog.context;
		
		// The view is built once per entry and reused when a stacked entry is shown again, so its
		// state survives hiding.
		if (dialogPresenterView == null)
		{
			if (presenter instanceof ActivityDialogPresenter)
				dialogPresenterView = new ActivityDialogPresenterView<ActivityDialogPresenter>(context, (ActivityDialogPresenter)presenter);
			else
				dialogPresenterView = new DialogPresenterView<DialogPresenter>(context, presenter);

			dialog.dialogPresenterView = dialogPresenterView;
		}// end if
				
		// Cancel marks the view and the show callback clears the mark, so only a cancel during the
		// current showing skips dismissCompleted.
		dialogPresenterView.setOnCancelListener((DialogInterface d) ->
		{
			if (dialog != null)
				dialog.dialogPresenterView.setIsCancelled(true);
		});
		
		// Runs after a cancel as well as a plain dismiss: notify the manager listener, tell the
		// presenter unless cancelled, release the orientation lock, drop the entry, then reshow
		// the top stacked dialog.
		dialogPresenterView.setOnDismissListener((DialogInterface d) -> 
		{
			if (dialog.dialogManagerListener != null)
				dialog.dialogManagerListener.dismissed();

			if (!dialog.dialogPresenterView.isCancelled())
				dialog.presenter.dismissCompleted();

			((Activity)dialog.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// If dismissDialog already removed the entry, this finds nothing and changes nothing.
			removeDisplayedDialog(dialog);
			
			StackedDialog stackedDialog = popStackedDialog();
			if (stackedDialog != null)
				displayDialog(stackedDialog);
		});

		dialogPresenterView.setOnShowListener((DialogInterface d) -> 
		{
			if (dialog != null)
				dialog.dialogPresenterView.setIsCancelled(false);

			if (dialog.dialogManagerListener != null)
				dialog.dialogManagerListener.shown();
			
			// A redisplayed stacked entry was never removed from this list, so contains keeps it
			// from being listed twice.
			if (!displayedDialogs.contains(dialog))
				displayedDialogs.add(dialog);
		});

		dialogPresenterView.setCancelable(true);
		
		// Orientation stays fixed at the current rotation while the dialog is up, and the dismiss
		// callback resets it to unspecified.
		lockOrientation(dialog.context);

		dialog.dialogPresenterView.show();
	}// end displayDialog()

	private void stackDisplayedDialogs()
	{
		// Every listed dialog is hidden, including ones hidden earlier; stackDialog skips adding
		// an entry that is already on the stack.
		for (StackedDialog dialog : displayedDialogs)
			stackDisplayedDialog(dialog);
	}// end stackDisplayedDialogs()

	private void stackDisplayedDialog(StackedDialog stackedDialog)
	{
		// Its only caller passes entries taken from displayedDialogs, so the match is always
		// found.
		for (StackedDialog dialog : displayedDialogs)
		{
			if (stackedDialog == dialog)
			{
				stackDialog(stackedDialog);
				break;
			}// end if
		}// end for
	}// end stackDisplayedDialog()

	private void removeDisplayedDialog(StackedDialog stackedDialog)
	{
		// Stays -1 unless an identical entry is found, so an unknown entry leaves the list
		// unchanged.
		int foundIndex = -1;
		
		int index = 0;
		for (StackedDialog dialog : displayedDialogs)
		{
			if (stackedDialog == dialog)
			{
				foundIndex = index;
				break;
			}// end if
			
			index++;
		}// end for

		if (foundIndex > -1)
			displayedDialogs.remove(foundIndex);
	}// end removeDisplayedDialog()

	public void updateCurrentDialog(DialogPresenter presenter)
	{
		// Matches the presenter by identity and passes it again to each matching view that is
		// currently showing.
		for (StackedDialog dialog : displayedDialogs)
		{
			if (dialog.presenter != presenter)
				continue;
			
			if (dialog.dialogPresenterView == null || !dialog.dialogPresenterView.isShowing())
				continue;
			
			dialog.dialogPresenterView.setPresenter(presenter);
		}// end for
	}// end updateCurrentDialog()
	

	public void dismissAllDialogs()
	{
		// The stack is emptied first so no dismiss callback finds a dialog to reshow.
		stackedDialogs.clear();
		
		for (StackedDialog dialog : displayedDialogs)
		{
			// Entries whose views are not showing are skipped here but still dropped by the clear
			// below.
			if (!dialog.dialogPresenterView.isShowing())
				continue;
			
			// No dismiss is tried on a finishing Activity, and any exception from dismiss is
			// printed and ignored.
			if (dialog.context instanceof Activity)
			{
				if (!((Activity)dialog.context).isFinishing())
				{
					try 
					{
						dialog.dialogPresenterView.dismiss();
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}// end catch
				}// end if
			}// end if
			else 
			{
				try 
				{
					dialog.dialogPresenterView.dismiss();
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}// end catch
			}// end else
		}// end for
		
		displayedDialogs.clear();
	}// end dismissAllDialogs()

	public boolean dismissDialog(DialogPresenter presenter)
	{
		int foundIndex = -1;
		
		int index = 0;
		for (StackedDialog dialog : displayedDialogs)
		{
			// Only the first entry holding this same presenter instance is handled; if its view is
			// showing, the keyboard is hidden and the view dismissed unless the Activity is
			// finishing.
			if (dialog.presenter == presenter)
			{
				foundIndex = index;
				
				if (dialog.dialogPresenterView.isShowing())
				{
					if (dialog.context instanceof Activity)
					{
						Activity activity = (Activity)dialog.context;
						hideKeyboard(activity);

						if (!activity.isFinishing())
						{
							try 
							{
								dialog.dialogPresenterView.dismiss();
							}
							catch (Exception exception)
							{
								exception.printStackTrace();
							}// end catch
						}// end if
					}// end if
					else
					{
						try 
						{
							dialog.dialogPresenterView.dismiss();
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}// end catch
					}// end else
				}// end if

				break;
			}// end if
			
			index++;
		}// end for
		
		if (foundIndex > -1)
		{
			// A hidden (stacked) dialog also leaves the stack, so it is not shown again when the
			// dialog above it closes.
			stackedDialogs.remove(displayedDialogs.remove(foundIndex));
			// True whenever a listed entry matched, whether or not a dismiss actually ran.
			return true;
		}// end if
		
		// Not listed: look among stacked entries and remove the match so it is never reshown.
		index = 0;
		for (StackedDialog dialog : stackedDialogs)
		{
			if (dialog.presenter == presenter)
			{
				foundIndex = index;
				break;
			}// end if
			
			index++;
		}// end for
		
		if (foundIndex > -1)
		{
			stackedDialogs.remove(foundIndex);
			return true;
		}// end if
		
		// Neither list holds this presenter.
		return false;
	}// end dismissDialog()

	private void hideKeyboard(final Activity activity)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the decor view's window token, then sets the soft input mode so
        // it stays hidden when the window next gains focus.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}// end hideKeyboard()
	
	public boolean isDialogShown()
	{
		// Counts hidden stacked dialogs too, since they remain listed.
		return displayedDialogs.size() > 0;
	}// end isDialogShown()

	/**
	 * Infers the natural orientation from the current rotation and configuration: for example, a
	 * device at ROTATION_0 that reports landscape, or at ROTATION_90 that reports portrait, is
	 * landscape by default.
	 */
	public static boolean isDeviceDefaultOrientationLandscape(Context context) 
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Configuration config = context.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		boolean isDefaultOrientLand = false;

		if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
		      config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		    ||
		    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
		      config.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			isDefaultOrientLand = true;
		}// end if

		return isDefaultOrientLand;
	}// end isDeviceDefaultOrientationLandscape()

	/**
	 * Maps the current rotation to a fixed orientation. A portrait-natural device at ROTATION_90
	 * gets LANDSCAPE and at ROTATION_270 gets REVERSE_LANDSCAPE. A landscape-natural one at
	 * ROTATION_90 gets REVERSE_PORTRAIT and at ROTATION_270 falls to PORTRAIT.
	 */
	private void lockOrientation(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		int rotation = windowManager.getDefaultDisplay().getRotation();
		boolean defaultOrientationLandscape = isDeviceDefaultOrientationLandscape(context);
		
		if (defaultOrientationLandscape)
		{
			switch (rotation)
			{
				case Surface.ROTATION_0:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_90:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_180:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				default:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
			}// end switch
		}// end if
		else
		{
			switch (rotation)
			{
				case Surface.ROTATION_90:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				default:
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
			}// end switch
		}// end else
	}// end lockOrientation()

	private void stackDialog(StackedDialog stackedDialog)
	{
		// Front insertion makes the last stacked dialog the first popped. onPause runs before
		// hide, so the content view gets its pause call.
		if (!stackedDialogs.contains(stackedDialog))
			stackedDialogs.add(0, stackedDialog);			

		if (stackedDialog.dialogPresenterView != null)
		{
			stackedDialog.dialogPresenterView.onPause();
			stackedDialog.dialogPresenterView.hide();
		}// end if
	}// end stackDialog()
	
	private StackedDialog popStackedDialog()
	{
		// Returns null on an empty stack, which ends the reshow chain in the dismiss callback.
		if (stackedDialogs.size() == 0)
			return null;
		
		return stackedDialogs.remove(0);
	}// end popStackedDialog()
	
	public void onResume()
	{
		// Forwarded to every listed dialog, hidden stacked ones included.
		for (StackedDialog dialog : displayedDialogs)
			dialog.dialogPresenterView.onResume();
	}// end onResume()
	
	public void onPause()
	{
		for (StackedDialog dialog : displayedDialogs)
			dialog.dialogPresenterView.onPause();
	}// end onPause()
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (StackedDialog dialog : displayedDialogs)
			dialog.dialogPresenterView.onActivityResult(requestCode, resultCode, data);
	}// end onActivityResult()

	/**
	 * Per-dialog record shared by both lists and all three callbacks. Its view is filled in on
	 * first display and then reused.
	 */
	private class StackedDialog
	{
		public StackedDialog(Context context, DialogPresenter presenter, DialogPresenterListener dialogPresenterListener, DialogManagerListener dialogManagerListener, DialogPresenterView dialogPresenterView)
		{
			this.context = context;
			this.presenter = presenter;
			this.dialogPresenterListener = dialogPresenterListener;
			this.dialogManagerListener = dialogManagerListener;
			this.dialogPresenterView = dialogPresenterView;
		}// end constructor

		DialogPresenter presenter;
		DialogPresenterListener dialogPresenterListener;
		DialogManagerListener dialogManagerListener;
		Context context;
		DialogPresenterView dialogPresenterView;
	}// end StackedDialog
	
	/**
	 * shown comes from the show callback, and dismissed from the dismiss callback, which also runs
	 * after a cancel.
	 */
	public interface DialogManagerListener
	{
		public abstract void shown();

		public abstract void dismissed();
	}// end DialogManagerListener
}// end DialogManager
