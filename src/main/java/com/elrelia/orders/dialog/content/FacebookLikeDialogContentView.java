/*
 * Shows a Facebook like button for a page inside a dialog, with a login button in its place while
 * there is no Facebook access token. Clicking login starts a read-permission login from the
 * current activity. The result comes back through onActivityResult, which feeds the callback
 * manager, so a successful login swaps the two buttons. A result carrying the like request code
 * tells the rating presenter that the page was liked.
 */
package com.elrelia.orders.dialog.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.LikeView;
import com.wellavan.dialogs.content.ActivityDialogContentView;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.presenter.RateOrderDialogPresenter;

import java.util.Collections;

public class FacebookLikeDialogContentView extends ActivityDialogContentView {

    /**
     * Created once after inflation; onActivityResult forwards every result to it, so it must exist
     * before any result arrives.
     */
    CallbackManager callbackManager;

    LinearLayout btnLoginToLike;
    private LikeView likeView;

    public FacebookLikeDialogContentView(Context context) {
        super(context);
    }

    public FacebookLikeDialogContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookLikeDialogContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up before the buttons are refreshed, and the login callback is
        // registered before any login can complete.
        initInstances();
        initCallbackManager();
        refreshButtonsState();
    }

    private void initInstances() {
        btnLoginToLike = (LinearLayout) findViewById(R.id.btnLoginToLike);

        TextView tvLogin = (TextView) findViewById(R.id.tvLogin);
        tvLogin.setText(Container.obtain(LocalisationProvider.class).localise("facebook_dialog_login"));

        likeView = (LikeView) findViewById(R.id.likeView);
        likeView.setObjectIdAndType("https://www.facebook.com/examplebrand", LikeView.ObjectType.PAGE);
        likeView.setLikeViewStyle(LikeView.Style.STANDARD);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);

        btnLoginToLike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = ((ElreliaApplication) getContext().getApplicationContext()).getCurrentActivity();
                // Login starts only when the application reports a current activity that is not
                // finishing; otherwise the click does nothing.
                if (activity != null && !activity.isFinishing()) {
                    LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
                }
            }
        });
    }

    private void initCallbackManager() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        refreshButtonsState();
                    }

                    // A cancelled or failed login leaves the login button showing.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }

    private void refreshButtonsState() {
        if (!isLoggedIn()) {
            btnLoginToLike.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.GONE);
        } else {
            btnLoginToLike.setVisibility(View.GONE);
            likeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the presence of a current token is checked; any non-null token counts as logged in.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // The presenter must be a RateOrderDialogPresenter here, or the cast throws; the like is
        // reported only after the callback manager has seen the result.
        if (CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode() == requestCode) {
            RateOrderDialogPresenter presenter = (RateOrderDialogPresenter) getPresenter();
            presenter.likedOnFacebook();
        }
    }

}
