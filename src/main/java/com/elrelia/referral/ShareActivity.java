/*
 * Hosts the referral share screen by placing a ShareFragment. As the ShareController, it turns
 * share requests into clipboard copies, dialogs and external composer intents. A
 * ReferralDetailsPresenter from the application facade is fetched lazily wherever it is needed. It
 * is told when a share completed, either through onActivityResult request codes or through the
 * Facebook share dialog callback. The PARENT extra, read on resume, selects where up-navigation
 * leads.
 */
package com.elrelia.referral;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.services.BuildServices;
import com.wellavan.utils.HPExternalIntentBuilder;
import com.wellavan.views.toolbars.GenericChildToolbar;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.account.AccountDetailsPresenterActivity;
import com.elrelia.account.registration.RegistrationPresenterActivity;
import com.elrelia.common.AppFacade;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.presenter.ReferralDetailsPresenter;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends ElreliaActivity implements ShareController {

	/**
	 * Extra key holding the caller's id; it is also used as the log tag.
	 */
	public final static String PARENT = "PARENT";
	public static final int PRODUCT_LIST = 1;
	public static final int ACCOUNT_DETAILS = 2;
	private GenericChildToolbar toolbar;
	private ShareFragment fragment;
	private ReferralDetailsPresenter presenter;
	private TextFieldDialogPresenter textFieldDialogPresenter;
	/**
	 * Stays -1 until onResume finds a PARENT extra; it keeps its last value if a later resume
	 * finds none.
	 */
	private int parentId = -1;
	private AppFacade facade;
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	public static Intent newInstance(Context parentActivity) {
		return new Intent(parentActivity, ShareActivity.class);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

	    toolbar = (GenericChildToolbar) findViewById(R.id.toolbar);
	    toolbar.setTitle(Container.obtain(LocalisationProvider.class).localise("olp_title"));
	    toolbar.setToolbarListener(new GenericChildToolbar.ToolbarListener() {
		    @Override
		    public void onBack() {
			    // As task root there is no screen beneath, so the category list is opened instead.
			    if (isTaskRoot()) {
				    getIntentDispatcher().openCategoryListActivity();
			    } else {
				    try {
					    NavUtils.navigateUpFromSameTask(ShareActivity.this);
				    } catch (IllegalArgumentException e) {
					    onBackPressed();
				    }
			    }

			    // Finishes in every branch, so this screen never stays beneath whatever was
			    // opened.
			    finish();
		    }
	    });

	    // Must exist before registerCallback below, and onActivityResult forwards every result to
	    // it.
	    callbackManager = CallbackManager.Factory.create();

	    shareDialog = new ShareDialog(this);

	    // Only success reaches the presenter; cancel and error are ignored.
	    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
		    @Override
		    public void onSuccess(Sharer.Result result) {
		    	if(presenter == null){
		    		presenter = getPresenter();
			    }
			    presenter.facebookPostSent();
		    }

		    @Override
		    public void onCancel() {

		    }

		    @Override
		    public void onError(FacebookException e) {

		    }
	    });

	    facade = ElreliaApplication.getAppFacade();
        fragment = new ShareFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.frag_container, fragment);
        ft.commit();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed composers report nothing.
		if (resultCode == RESULT_OK) {
			// onActivityResult runs before onResume, so after recreation the presenter may not be
			// set yet.
			if(presenter == null) {
				presenter = getPresenter();
			}
			// request codes: 1 message composer, 2 email composer, 3 tweet or app store review
			switch (requestCode) {
				case 1: presenter.messageSent(); break;
				case 2: presenter.emailSent(); break;
				case 3: presenter.tweetOrAppStoreReferralSent(); break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards every result so the share dialog callback registered in onCreate receives its
		// outcome.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private ReferralDetailsPresenter getPresenter() {
        return facade.getReferralDetailsPresenter();
    }


	@Override
	protected void onResume() {
		super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(PARENT)) {
                parentId = extras.getInt(PARENT);
            }
        }

		if(presenter == null) {
			presenter = getPresenter();
		}

		TextView version = (TextView)findViewById(R.id.version);
		BuildServices buildServices = Container.obtain(BuildServices.class);
		// The version label appears only in debug builds.
		if(buildServices.isDebugBuild()){
			version.setText(buildServices.getVersionNumber());
		} else{
			version.setVisibility(View.GONE);
		}

		// Replaces the localised title set in onCreate.
		toolbar.setTitle(presenter.getShareTitle());
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
	            hideKeyboard();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	protected void onPause() {
        super.onPause();
 	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public Intent getParentActivityIntent() {
        // Every value except ACCOUNT_DETAILS, including the default -1, uses the parent declared
        // in the manifest.
        if (parentId != ACCOUNT_DETAILS) {
            return getMyParentActivityIntent();
        } else {
            return new Intent(this,
                    AccountDetailsPresenterActivity.class);
        }
    }

    private Intent getMyParentActivityIntent() {
        try {
            PackageManager pm = getPackageManager();
            // Reads parentActivityName from this activity's manifest entry and pairs it with this
            // app's package.
            String parent = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).parentActivityName;
            ComponentName cm = new ComponentName(getComponentName().getPackageName(), parent);
            Intent i = new Intent().setComponent(cm);
            return i;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the component cannot be found.
            Log.e(PARENT, "Error", e);
            return null;
        }
    }

    @Override
    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder) {
        // Ignores the builder and navigates directly, making the same choice as
        // getParentActivityIntent.
        if (parentId == ACCOUNT_DETAILS) {
            NavUtils.navigateUpTo(this,
                    new Intent(this, AccountDetailsPresenterActivity.class));
            return;
        }
        NavUtils.navigateUpFromSameTask(this);
    }

	@Override
	public void presentRegistrationDetails() {
		Intent registration = new Intent(this, RegistrationPresenterActivity.class);
		registration.putExtra("PATH", 1);
		startActivity(registration);
	}

	@Override
	public void copyToClipboard(String referralCode) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Elrelia", referralCode);
		clipboard.setPrimaryClip(clip);
	}

	@Override
	public void presentFacebookComposer(final String facebookPost, final String shareUrl, final String shareTitle, final String shareDescription) {
		// The dialog is themed through a wrapper so it takes the alert style instead of the
		// activity theme.
		final Dialog list = new Dialog(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
		LayoutInflater inflater = getLayoutInflater();
		View dialogContent = inflater.inflate(R.layout.share_list, null, false);
		final ListView listView = (ListView) dialogContent.findViewById(R.id.listView);
		TextView title = (TextView)dialogContent.findViewById(R.id.title);

		LocalisationProvider localise = Container.obtain(LocalisationProvider.class);
		title.setText(localise.localise("share_via"));


		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Lists every activity that accepts plain-text sends, then keeps only those from the two
		// package names checked below.
		List<ResolveInfo> share = getPackageManager().queryIntentActivities(intent, 0);

		final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		for(ResolveInfo info : share){
			if (info.activityInfo.packageName.equals("com.facebook.katana") || info.activityInfo.packageName.equals("com.facebook.orca")) {
				apps.add(info);
			}
		}

		// With exactly one match the list is skipped and that target opens directly. With none or
		// both, the list dialog is shown.
		if(apps.size() == 1){
			ResolveInfo app = apps.get(0);
			if(app.activityInfo.packageName.equals("com.facebook.katana")){
				showFacebookShare(shareUrl, shareTitle, facebookPost, shareDescription);
			} else if(app.activityInfo.packageName.equals("com.facebook.orca")){
				showFacebookMessenger(app, facebookPost);
			}
			return;
		}

		final ShareListAdapter adapter = new ShareListAdapter(this, apps.toArray());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ResolveInfo app = (ResolveInfo) adapter.getItem(position);
				list.dismiss();
				// Matches by substring, so any entry whose package contains "katana" goes to the
				// share dialog and every other entry gets a direct send intent.
				if (app.activityInfo.packageName.contains("katana")) {
					showFacebookShare(shareUrl, shareTitle, facebookPost, shareDescription);
				} else {
					showFacebookMessenger(app, facebookPost);
				}
			}

		});

		list.setContentView(dialogContent);
		//pop up dialog
		list.show();
	}

	private void showFacebookShare(String shareUrl, String shareTitle, String facebookPost, String shareDescription){
		// If the dialog cannot show link content, nothing opens and nothing is reported.
		if(ShareDialog.canShow(ShareLinkContent.class)){
			// Arguments land in slots that differ from their names: shareTitle becomes the quote,
			// shareDescription the content title, and facebookPost the content description.
			ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).setQuote(shareTitle).setContentTitle(shareDescription).setContentDescription(facebookPost).build();
			shareDialog.show(content);
		}
	}

	private void showFacebookMessenger(ResolveInfo app, String facebookPost){
		Intent targetShare = new Intent(android.content.Intent.ACTION_SEND);
		// The explicit class name targets the chosen activity and bypasses the system chooser.
		targetShare.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		targetShare.setType("text/plain");
		targetShare.putExtra(android.content.Intent.EXTRA_TEXT, facebookPost);
		targetShare.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(targetShare);
	}

	@Override
	public void onCopyToClipboard(String referralCode) {
		copyToClipboard(referralCode);

		// Relies on the presenter already fetched by onResume or an earlier callback.
		Toast.makeText(this, presenter.getReferralCodeCopiedText(), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isTwitterAvailable() {
		return HPExternalIntentBuilder.isTwitterAppAvailable(this);
	}

	@Override
	public boolean isFacebookAvailable(){
		return HPExternalIntentBuilder.isFacebookAppAvailable(this);
	}



	@Override
	public void presentCodeEntryDialog(TextFieldDialogPresenter textFieldDialogPresenter) {
		// Kept so that dialogListener.shown can attach this activity as the dialog's listener.
		this.textFieldDialogPresenter = textFieldDialogPresenter;
		DialogManager.getInstance().showDialog(this, textFieldDialogPresenter, this, dialogListener);
	}

	@Override
	public void presentMessageComposer(String referralSMS, String contactPhoneNumber) {
		HPExternalIntentBuilder.composeMessage(this, referralSMS);
	}

	@Override
	public void presentEmailComposer(String referralSubject, String referralEmail) {
		HPExternalIntentBuilder.composeEmail(this, referralSubject, referralEmail);
	}

	@Override
	public void presentTweetComposer(String referralTweet) {
		HPExternalIntentBuilder.composeTweet(this, referralTweet);
	}

	@Override
	public void presentAppStoreReview() {
		HPExternalIntentBuilder.openAppReview(this, getPackageName(), "laundro");
	}

	/**
	 * When the dialog is shown, this activity is hooked into the stored dialog presenter; when it
	 * is dismissed, the keyboard is hidden.
	 */
	private DialogManager.DialogManagerListener dialogListener = new DialogManager.DialogManagerListener() {
		@Override public void dismissed() {
			hideKeyboard();
		}

		@Override public void shown() {
			if (textFieldDialogPresenter != null) {
				textFieldDialogPresenter.setListener(ShareActivity.this);
			}
		}
	};

}
