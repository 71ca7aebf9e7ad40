/*
 * Help centre screen that serves three presenters behind one fragment: the category list, the
 * article list and an article's details. createPresenter picks the presenter once, from the intent
 * extras in onCreate. onResume then binds this activity as that presenter's listener, hands the
 * presenter to the fragment and refreshes the article action button. Moving to a list or an
 * article goes through the intent dispatcher rather than swapping the presenter here. The fragment
 * wraps category, article and order items as titled static rows.
 */
package com.elrelia.help;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellavan.dialogs.MessageDialog;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.recycler.CustomerRecyclerDetailsAdapter;
import com.elrelia.common.utils.AppLog;
import com.elrelia.help.livechat.ZendeskManager;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.presenter.customercare.HelpArticleDetailPresenter;
import com.elrelia.presenter.customercare.HelpArticleDetailPresenterListener;
import com.elrelia.presenter.customercare.HelpArticleListPresenter;
import com.elrelia.presenter.customercare.HelpArticleListPresenterListener;
import com.elrelia.presenter.customercare.HelpCategoryListPresenter;
import com.elrelia.presenter.customercare.HelpCategoryListPresenterListener;

import java.util.List;

/**
 * Help centre screen. The extras pick the presenter: an article opens its details, a category or
 * an order opens the article list, and none opens the category list.
 */
public class HelpPresenterActivity extends ElreliaDetailsActivity<List<HelpCategory>, Presenter<List<HelpCategory>>>
        implements HelpCategoryListPresenterListener, HelpArticleListPresenterListener, HelpArticleDetailPresenterListener {

    /**
     * Extra keys that createPresenter reads back; newInstance puts all three, even when they are
     * null.
     */
    public static final String PAYLOAD_CATEGORY = "extra.help_category";
    public static final String PAYLOAD_ARTICLE = "extra.help_article";
    public static final String PAYLOAD_ORDER = "extra.order";

    private Presenter<List<HelpCategory>> presenter;

    /**
     * Any of the three may be null, and createPresenter decides what the screen shows from the
     * ones that are set.
     */
    public static Intent newInstance(Context context, HelpCategory category, HelpArticle article, Order order) {
        Intent intent = new Intent(context, HelpPresenterActivity.class);
        intent.putExtra(PAYLOAD_CATEGORY, category);
        intent.putExtra(PAYLOAD_ARTICLE, article);
        intent.putExtra(PAYLOAD_ORDER, order);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Chosen before super.onCreate, so it is set while the base class creates the screen.
        presenter = createPresenter(getIntent());
        super.onCreate(savedInstanceState);
        AppLog.d("Starting Activity " + getClass().getSimpleName());
        // After recreation the fragment manager restores its own instance, which is the one shown.
        Fragment restored = getFragmentManager().findFragmentById(R.id.frag_container);
        if (restored instanceof HelpFragment) {
            fragment = (HelpFragment) restored;
        }
    }

    private Presenter<List<HelpCategory>> createPresenter(Intent intent) {
        HelpCategory category = (HelpCategory) intent.getSerializableExtra(PAYLOAD_CATEGORY);
        HelpArticle article = (HelpArticle) intent.getSerializableExtra(PAYLOAD_ARTICLE);
        Order order = (Order) intent.getSerializableExtra(PAYLOAD_ORDER);
        // Precedence is article, then category, then order. For example, with a category and an
        // order but no article, the list is built for the category and the order is not used; an
        // article's details still receive the order.
        if (article != null) {
            return getFacade().getHelpArticleDetailPresenter(order, article);
        } else if (category != null) {
            return getFacade().getHelpArticleListPresenter(category);
        } else if (order != null) {
            return getFacade().getHelpArticleListPresenter(order);
        }
        return getFacade().getHelpCategoryListPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last branch assumes the article detail presenter, the only other kind
        // createPresenter asks for.
        if (presenter instanceof HelpCategoryListPresenter) {
            ((HelpCategoryListPresenter) presenter).setListener(this);
        } else if (presenter instanceof HelpArticleListPresenter) {
            ((HelpArticleListPresenter) presenter).setListener(this);
        } else {
            ((HelpArticleDetailPresenter) presenter).setListener(this);
        }
        fragment.setPresenter(presenter);
        setTitle(presenter.getTitle());
        // Runs after setPresenter, since the button reads from the fragment's presenter.
        updateSubmitButtons();
    }

    @Override
    public DetailsFragment<List<HelpCategory>, Presenter<List<HelpCategory>>> getFragment() {
        return new HelpFragment();
    }

    /**
     * Ignores layoutResID, so every help screen uses the layout without the basket bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_generic_without_basketbar);
    }

    @Override
    public void loadStarted(Presenter presenter) {
        // Presenter callbacks go to the fragment unchanged.
        fragment.loadStarted(presenter);
    }

    @Override
    public void loadCompleted(Presenter presenter) {
        fragment.loadCompleted(presenter);
    }

    @Override
    public void loadFailed(Throwable error, boolean willRetry, Presenter presenter) {
        fragment.loadFailed(error, willRetry, presenter);
    }

    @Override
    public void contentUpdated(ContentUpdates updates, Presenter presenter) {
        fragment.contentUpdated(updates, presenter);
    }

    @Override
    public void presentAlert(Alert alert) {
        MessageDialog.showAlertDialog(this, alert.getTitle(), alert.getDescription());
    }

    /**
     * The cast holds because getFragment and the restore in onCreate only ever supply a
     * HelpFragment.
     */
    @Override
    public void focusItem(int item, int section, DetailsPresenter presenter) {
        ((HelpFragment) fragment).focusItem(item, section);
    }

    @Override
    public void presentContactOptionsDialog(ActivityDialogPresenter activityDialogPresenter) {
        presentDialog(activityDialogPresenter);
    }

    @Override
    public void presentLiveChat(String fullName, String email, String mobile) {
        ZendeskManager.getInstance().presentLiveChat(this, fullName, email, mobile);
    }

    @Override
    public void presentEmailScreen(String mail, String body, String title) {
        // The listener gives the body before the title, while sendEmail takes the title as its
        // second argument.
        getIntentDispatcher().sendEmail(mail, title, body);
    }

    @Override
    public void presentHelpArticleList(HelpCategory helpCategory) {
        // Each list or article opens through the dispatcher, with whichever of category and order
        // is not used left null.
        getIntentDispatcher().openHelpArticleListActivity(helpCategory, null);
    }

    @Override
    public void presentHelpArticleList(Order order) {
        getIntentDispatcher().openHelpArticleListActivity(null, order);
    }

    @Override
    public void presentHelpArticleDetails(HelpArticle helpArticle, Order order) {
        getIntentDispatcher().openHelpArticleDetailsActivity(helpArticle, order);
    }

    /**
     * Also called from onResume; the fragment skips it unless it is showing an article.
     */
    @Override
    public void updateSubmitButtons() {
        ((HelpFragment) fragment).updateActionButton();
    }

    @Override
    public void presentReferalsScreen() {
        presentReferralDetails();
    }

    @Override
    public void presentVoucherDialog() {
        getFacade().applyVoucher(null, null);
    }

    @Override
    public void dismissArticle() {
        hideKeyboard();
        finish();
    }

    /**
     * Shows the presenter's rows. Public and static so that the fragment manager can recreate it.
     */
    public static class HelpFragment extends DetailsFragment<List<HelpCategory>, Presenter<List<HelpCategory>>> {

        private Button actionButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // May stay null if the layout has no such button, which updateActionButton checks for.
            actionButton = (Button) view.findViewById(R.id.helpActionButton);
            return view;
        }

        @Override
        protected int getFragmentLayoutId() {
            return R.layout.fragment_help_details_recycler;
        }

        @Override
        protected RecyclerDetailsAdapter getAdapter(Presenter<List<HelpCategory>> presenter) {
            // Wraps the adapter so that the presenter's model objects appear as rows.
            return new CustomerRecyclerDetailsAdapter(presenter, containerView, false) {
                /**
                 * The lists' rows are categories, articles and the last order: each shows as a
                 * static row with its title.
                 */
                @Override
                public Object getItem(int position) {
                    Object item = super.getItem(position);
                    if (item instanceof HelpCategory) {
                        return row(((HelpCategory) item).getName());
                    } else if (item instanceof HelpArticle) {
                        return row(((HelpArticle) item).getTitle());
                    } else if (item instanceof Order) {
                        // An order with id 42, for example, shows as #42.
                        return row("#" + ((Order) item).getId());
                    }
                    // Any other item is returned unchanged.
                    return item;
                }
            };
        }

        private static StaticItem<List<HelpCategory>> row(String title) {
            // The wrapped rows differ only in their title, and their callback does nothing.
            return new StaticItem<>("help_row", title, StaticItem.TYPE, "", (item, section) -> { });
        }

        void focusItem(int item, int section) {
            // Does nothing before the adapter exists or if the container is not a RecyclerView;
            // getAbsolutePosition turns the item and section into one list position.
            if (adapter != null && containerView instanceof RecyclerView) {
                ((RecyclerView) containerView).smoothScrollToPosition(adapter.getAbsolutePosition(item, section));
            }
        }

        /**
         * The article's submit or live chat button sits below its rows; the help lists have none.
         */
        void updateActionButton() {
            // Nothing is done before the view exists or while a list presenter is shown.
            if (actionButton == null || !(presenter instanceof HelpArticleDetailPresenter)) {
                return;
            }
            HelpArticleDetailPresenter.ActionButtonItem item = ((HelpArticleDetailPresenter) presenter).getActionButton();
            actionButton.setVisibility(item.isActionVisible() ? View.VISIBLE : View.GONE);
            actionButton.setText(item.getLabel());
            actionButton.setEnabled(item.isEnabled());
            // The listener is replaced on every update, so a click acts on the item fetched last.
            actionButton.setOnClickListener(v -> item.actionSelected());
        }
    }
}
