/*
 * Shows the referral sharing screen: the fragment reads its texts, icons and fonts from the app's
 * referral details presenter on each resume, registers itself as that presenter's listener, and
 * forwards every presenter request (composers, dialogs, clipboard) to the hosting activity as a
 * ShareController. The four share buttons stay inert until the presenter supplies a referral code
 * through setReferralCode, which sets hasCode and wires their click handlers. Once a code exists,
 * a repeating ObjectAnimator wiggles one enabled share icon per run, pausing between runs and
 * cycling through the icons via animatorIndex. onPause cancels the animator and its pending
 * restart.
 */
package com.elrelia.referral;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.animations.AnimationListener;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.service.PersistentStorage;
import com.wellavan.utils.HPTypeface;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.presenter.ReferralDetailsPresenter;
import com.elrelia.presenter.ReferralDetailsPresenterListener;

public class ShareFragment extends Fragment implements ReferralDetailsPresenterListener {

  private static final String EDIT_ICON = "\u003B";
  /**
   * Length in milliseconds of one animation run; ANIMATION_INTERVAL is the pause before the next
   * run starts.
   */
  private static final int ANIMATION_DURATION = 1000;
  /**
   * Degrees of rotation at full progress; with the wiggle keyframes of plus and minus 0.5, the
   * icon swings between -15 and 15 degrees.
   */
  private static final int ROTATION_ANGLE = -30;
  private static final int ANIMATION_INTERVAL = 1000;
  private static final int ANIMATE_GROWING = 0;

  private TextView titleView;
  private TextView descriptionView;
  private View referralCodeContainer;
  private TextView referralCode;
  private TextView createAccountView;
  private TextView facebookIcon;
  private TextView twitterIcon;
  private TextView emailIcon;
  private TextView messageIcon;
  private TextView facebookTitle;
  private TextView twitterTitle;
  private TextView emailTitle;
  private TextView messageTitle;
  private TextView tapToCustomise;

  /**
   * Set in onAttach from the host activity; every presenter callback and the availability checks
   * depend on it.
   */
  private ShareController shareController;
  private ReferralDetailsPresenter presenter;

  /**
   * False until the presenter delivers a referral code; every is...Enabled check and the animation
   * start require it.
   */
  private boolean hasCode;
  private ObjectAnimator animator;
  /**
   * Compared with ANIMATE_GROWING to choose between resizing and rotating the target icon in
   * setAnimateIcon.
   */
  private int animationType;

  private int iconSize;
  private int iconSizeIncrease;
  /**
   * Index 0 to 3 of the icon being animated: facebook, twitter (or app store), email, message.
   */
  private int animatorIndex = 0;

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement ShareController, otherwise this cast throws
    // ClassCastException.
    shareController = (ShareController) activity;
  }

  @Override public void onResume() {
    super.onResume();
    // The presenter is fetched again on every resume, before updateViews, which reads its texts
    // and registers this fragment as its listener.
    presenter = ElreliaApplication.getAppFacade().getReferralDetailsPresenter();
    updateViews();
    // Starts the icon animation only if a code is already known; a code arriving later enables the
    // buttons but the wiggle begins on the next resume.
    animateSharingIconsIfAreEnabled();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_share, null, false);
    return root;
  }

  @Override public void onPause() {
    if (animator != null) {
      animator.cancel();
    }
    // Runs after cancel because cancelling a running ValueAnimator also fires onAnimationEnd,
    // whose listener posts animatorStarter; removing the callback here discards that freshly
    // queued restart.
    handler.removeCallbacks(animatorStarter);//remove animator to prevent from running background
    super.onPause();
  }

  @Override public void presentRegistrationDetails() {
    shareController.presentRegistrationDetails();
  }

  @Override public void presentFacebookPostComposer(String title, String message, String url, String imageUrl) {
    shareController.presentFacebookComposer(title, message, url, imageUrl);
  }

  @Override public void presentTweetComposer(String message) {
    shareController.presentTweetComposer(message);
  }

  @Override public void presentAppStoreReview() {
    shareController.presentAppStoreReview();
  }

  @Override public void presentEmailComposer(String subject, String message) {
    shareController.presentEmailComposer(subject, message);
  }

  @Override public void presentMessageComposer(String subject, String message) {
    shareController.presentMessageComposer(subject, message);
  }

  @Override public void presentCodeEntryDialog(TextFieldDialogPresenter referralCodeValidator) {
    shareController.presentCodeEntryDialog(referralCodeValidator);
  }

  @Override public void copyToClipboard(String text) {
    shareController.copyToClipboard(text);
  }

  @Override public void setReferralCode(String code) {
    // Any exception thrown while applying the code is caught and ignored, so this listener call
    // returns normally to the presenter.
    try {
      onReferralCodeChange(code);
    } catch (Exception e) {
    }
  }

  private void onReferralCodeChange(String code) {
    // Once a code exists, the create account button is hidden and the stored REGISTRATION_COMPLETE
    // preference is removed.
    createAccountView.setVisibility(View.GONE);
    Container.obtain(PersistentStorage.class).removePreference("REGISTRATION_COMPLETE");
    referralCodeContainer.setVisibility(View.VISIBLE);
    referralCode.setText(code.toUpperCase());
    referralCodeContainer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        presenter.customiseSelected();
      }
    });
    // A long press copies the shown, upper-cased code through the controller's onCopyToClipboard
    // and consumes the event by returning true.
    referralCodeContainer.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        shareController.onCopyToClipboard(referralCode.getText().toString());
        return true;
      }
    });
    // Set before updateButtonStates so the enabled checks now pass and the share buttons receive
    // colours and click handlers.
    hasCode = true;
    updateButtonStates();
  }

  /**
   * Needs getView() to be non-null, which holds in onResume because onCreateView has already
   * returned the root view.
   */
  private void updateViews() {
    referralCodeContainer = getView().findViewById(R.id.referral_code_container);
    referralCode = (TextView) getView().findViewById(R.id.referral_code);
    HPTypeface typeface = Container.obtain(HPTypeface.class);

    tapToCustomise = (TextView) getView().findViewById(R.id.tap_to_customise);
    tapToCustomise.setText(presenter.getTapToCustomiseText());

    createAccountView = (TextView) getView().findViewById(R.id.referral_create_account);
    createAccountView.setText(presenter.getRegisterButtonTitle().toUpperCase());
    createAccountView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        presenter.registerSelected();
      }
    });

    titleView = (TextView) getView().findViewById(R.id.referral_title);
    titleView.setTypeface(typeface.getRegularTypeface());
    titleView.setText(presenter.getTitle());

    descriptionView = (TextView) getView().findViewById(R.id.referral_description);
    descriptionView.setTypeface(typeface.getRegularTypeface());
    descriptionView.setText(presenter.getDescription());

    facebookIcon = (TextView) getView().findViewById(R.id.facebook_icon);
    facebookIcon.setTypeface(typeface.getIconsTypeface());
    facebookIcon.setText(presenter.getFacebookIcon());

    facebookTitle = (TextView) getView().findViewById(R.id.facebook_title);
    // Title views may be absent from the inflated layout, so each title is set only when found.
    if (facebookTitle != null) {
      facebookTitle.setText(presenter.getFacebookTitle());
      typeface.setRegularFontOn(facebookTitle);
    }

    twitterTitle = (TextView) getView().findViewById(R.id.twitter_title);
    if (twitterTitle != null) {

      // The second slot shows either the Play Store or the Twitter title, depending on the
      // presenter's showAppStoreReview flag.
      twitterTitle.setText(presenter.showAppStoreReview() ? presenter.getPlayStoreTitle() : presenter.getTwitterTitle());
      typeface.setRegularFontOn(twitterTitle);
    }
    emailTitle = (TextView) getView().findViewById(R.id.email_title);
    if (emailTitle != null) {
      emailTitle.setText(presenter.getEmailTitle());
      typeface.setRegularFontOn(emailTitle);
    }

    messageTitle = (TextView) getView().findViewById(R.id.message_title);
    if (messageTitle != null) {
      messageTitle.setText(presenter.getMessagingTitle());
      typeface.setRegularFontOn(messageTitle);
    }

    emailIcon = (TextView) getView().findViewById(R.id.email_icon);
    emailIcon.setTypeface(typeface.getIconsTypeface());
    emailIcon.setText(presenter.getEmailIcon());

    messageIcon = (TextView) getView().findViewById(R.id.message_icon);
    messageIcon.setTypeface(typeface.getIconsTypeface());
    messageIcon.setText(presenter.getMessageIcon());

    twitterIcon = (TextView) getView().findViewById(R.id.twitter_icon);
    twitterIcon.setTypeface(typeface.getIconsTypeface());
    twitterIcon.setText(presenter.showAppStoreReview() ? presenter.getAndroidPlayStoreIcon() : presenter.getTwitterIcon());

    // Registering as listener may lead the presenter to call setReferralCode, which relies on the
    // views looked up above.
    presenter.setListener(this);
    // Called last so the buttons reflect the current hasCode; with no code yet every branch is
    // skipped.
    updateButtonStates();
  }

  /**
   * Only turns buttons on (white icon, coloured background, title colour, click handler); nothing
   * here reverts a button already enabled.
   */
  private void updateButtonStates() {
    if (isFacebookEnabled()) {
      facebookIcon.setTextColor(getResources().getColor(R.color.primary_white));
      facebookIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_referral_facebook));
      if (facebookTitle != null) {
        facebookTitle.setTextColor(getResources().getColor(R.color.fragment_share_referral_title_text_color));
      }
      facebookIcon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          presenter.facebookSelected();
        }
      });
    }
    if (isEmailEnabled()) {
      emailIcon.setTextColor(getResources().getColor(R.color.primary_white));
      emailIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_referral_email));
      emailIcon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          presenter.emailSelected();
        }
      });
      if (emailTitle != null) {
        emailTitle.setTextColor(getResources().getColor(R.color.fragment_share_referral_title_text_color));
      }
    }
    if (isMessagingEnabled()) {
      messageIcon.setTextColor(getResources().getColor(R.color.primary_white));
      messageIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_referral_message));
      messageIcon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          presenter.messageSelected();
        }
      });
      if (messageTitle != null) {
        messageTitle.setTextColor(getResources().getColor(R.color.fragment_share_referral_title_text_color));
      }
    }
    // The second slot is enabled when Twitter is available, or when app store review is shown and
    // a code exists; the click handler rechecks showAppStoreReview at click time to pick the
    // action.
    if (isTwitterEnable() || (presenter.showAppStoreReview() && hasCode)) {
      twitterIcon.setTextColor(getResources().getColor(R.color.primary_white));
      twitterIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_referral_app_store));
      twitterIcon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (presenter.showAppStoreReview()) {
            presenter.appStoreSelected();
          } else {
            presenter.twitterSelected();
          }
        }
      });
      if (twitterTitle != null) {
        twitterTitle.setTextColor(getResources().getColor(R.color.fragment_share_referral_title_text_color));
      }
    }
  }

  private Handler handler = new Handler();

  /**
   * Posted from the animator's end listener to start the next run after ANIMATION_INTERVAL.
   */
  private Runnable animatorStarter = new Runnable() {
    @Override public void run() {
      animateSharingIconsIfAreEnabled();
    }
  };

  private void animateSharingIconsIfAreEnabled() {
    if (!hasCode) return;
    // Any running animator is cancelled before a new one replaces it.
    if (animator != null) {
      animator.cancel();
    }
    animationType = 1;
    iconSize = getResources().getDimensionPixelSize(R.dimen.share_activity_icon_size);
    iconSizeIncrease = getResources().getDimensionPixelSize(R.dimen.share_activity_icon_size_increase);
    if (animationType == ANIMATE_GROWING) {
      animator = ObjectAnimator.ofFloat(this, "animateIcon", 0f, 1f, 0f, 1f, 0f);
    } else {
      // Nine keyframes over one second trace two full left-right swings, passed to setAnimateIcon
      // as progress values.
      animator = ObjectAnimator.ofFloat(this, "animateIcon", 0f, .5f, 0f, -.5f, 0f, .5f, 0f, -.5f, 0f);
    }
    animator.setDuration(ANIMATION_DURATION);
    animator.addListener(new AnimationListener() {
      @Override public void onAnimationEnd(Animator animation) {
        // Advances to the next icon, wrapping after 3, then skips facebook and twitter when
        // unavailable. For example, at index 3 with facebook unavailable and twitter available: 4
        // wraps to 0, skips to 1, and twitter animates next.
        animatorIndex++;
        if (animatorIndex > 3) {
          animatorIndex = 0;
        }
        if (animatorIndex == 0 && !isFacebookEnabled()) {
          animatorIndex++;
        }
        if (animatorIndex == 1 && !isTwitterEnable()) {
          animatorIndex++;
        }
        // The next run is scheduled rather than looped, leaving a one second gap between wiggles.
        handler.postDelayed(animatorStarter, ANIMATION_INTERVAL);
      }
    });
    animator.start();
  }

  /**
   * Public because ObjectAnimator resolves the "animateIcon" property to this setter by reflection
   * and calls it with each interpolated progress.
   */
  public void setAnimateIcon(float progress) {
    View targetAnimation = facebookIcon;
    switch (animatorIndex) {
      case 0:
        targetAnimation = facebookIcon;
        break;
      case 1:
        targetAnimation = twitterIcon;
        break;
      case 2:
        targetAnimation = emailIcon;
        break;
      case 3:
        targetAnimation = messageIcon;
        break;
    }
    if (animationType == ANIMATE_GROWING) {
      // The extra size is truncated to an int; for example an increase of 10 px at progress 0.55
      // adds 5 px to both width and height.
      int widthHeightVariation = Float.valueOf(iconSizeIncrease * progress).intValue();
      // Assumes the icon's parent is a RelativeLayout; other layout params would fail this cast.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetAnimation.getLayoutParams();
      params.height = iconSize + widthHeightVariation;
      params.width = iconSize + widthHeightVariation;
      targetAnimation.setLayoutParams(params);
    } else {
      // Rotation is progress times -30, so progress 0.5 gives -15 degrees and -0.5 gives 15.
      targetAnimation.setRotation(progress * ROTATION_ANGLE);
    }
  }

  /**
   * Used by the animation cycle to skip the second slot; it checks Twitter only, not the app store
   * option.
   */
  private boolean isTwitterEnable() {
    return hasCode && shareController.isTwitterAvailable();
  }

  public boolean isFacebookEnabled() {
    return hasCode && shareController.isFacebookAvailable();
  }

  /**
   * Email and messaging need no controller check: they are enabled as soon as a code exists.
   */
  public boolean isEmailEnabled() {
    return hasCode;
  }

  public boolean isMessagingEnabled() {
    return hasCode;
  }
}
