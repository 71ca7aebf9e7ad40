package com.elrelia.dialogs;

import android.app.DialogFragment;
import android.app.FragmentTransaction;

/**
 * This dialog fragment removes itself silently from its activity when it is paused
 * (for example on an activity rotation), so it is not restored on top of the screen
 * that showed it.
 */
public class DismissOnRotationDialogFragment extends DialogFragment
{
  @Override
  public void onPause()
  {
    // Removing the fragment before the pause completes keeps it from being restored after a
    // rotation.
    removeSilentlyFragmentFromActivity();
    super.onPause();
  }

  private void removeSilentlyFragmentFromActivity()
  {
    // getActivity() is null once the fragment is detached. The catch absorbs that failure and any
    // repeated removal.
    try
    {
      FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
      fragmentTransaction.remove(this);
      // State may already be saved at pause, and a plain commit() would throw then.
      fragmentTransaction.commitAllowingStateLoss();
    }
    catch (Exception e)
    {
      // Ignore. The fragment may already be removed or detached
    }
  }

}
