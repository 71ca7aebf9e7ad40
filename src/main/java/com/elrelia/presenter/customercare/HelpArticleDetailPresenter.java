/*
 * Shows one help article with editable issue forms and action buttons, and submits the filled-in
 * forms as a support ticket. The content is the provider's whole list of help categories. The
 * article's current copy is found in that list each time by its section id and article id. Each
 * text field edit never changes the list in place: it builds a new category list that holds an
 * updated article, so old and new content can be compared. build() lays out a title section, one
 * section per form, remove and add-another buttons, and link buttons. A separate action button,
 * outside the builder, either opens live chat or validates the forms and sends the ticket through
 * the provider.
 */
package com.elrelia.presenter.customercare;

import com.wellavan.eventbus.EventBus;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.Item;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.presenter.item.TextFieldItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.elrelia.model.Account;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.DamagedItemForm;
import com.elrelia.model.customercare.Form;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpArticleLabelName;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.model.customercare.HelpSection;
import com.elrelia.model.customercare.MissingItemForm;
import com.elrelia.model.customercare.VoucherForm;
import com.elrelia.presenter.item.HelpArticleItem;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.customercare.HelpCategoryListProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter whose model is the full List<HelpCategory>, not just the article. Every read and write
 * goes through a lookup of the article inside that list.
 */
public final class HelpArticleDetailPresenter extends DetailsPresenter<List<HelpCategory>> {

    /**
     * Used as the id and cell resource key of the add-another button, and as the cell key of each
     * remove button.
     */
    public static final String ADD_ANOTHER_CELL = "ADD_ANOTHER_CELL";

    /**
     * Cell resource key passed to the issue-description text fields, so they use a different cell
     * from the other text fields.
     */
    public static final String EXPLANATION_CELL = "EXPLANATION_CELL";

    /**
     * Cell resource key of the action button built by actionButton().
     */
    public static final String ACTION_BUTTON = "ACTION_BUTTON";

    /**
     * Starts as an empty WeakListener and is replaced in setListener. Every listener.get() call in
     * this class goes through whichever instance is current.
     */
    protected WeakListener<HelpArticleDetailPresenterListener> listener = new WeakListener<>();
    /**
     * May be null. The screen title and the ticket text and subject then leave out the order
     * number, and the ticket is sent with order id -1.
     */
    protected final Order order;

    /**
     * Source of the category list passed to the superclass, and the target of submitTicket when
     * the form is sent.
     */
    protected final HelpCategoryListProvider provider;

    /**
     * Built once in the constructor. It is exposed through getActionButton rather than added in
     * build(), so it is not part of any section.
     */
    private final ActionButtonItem actionButton;

    /**
     * Article as passed in at construction. Its section id and article id locate the live copy in
     * the content. Its button type, form type, title and body are read directly, so edits made to
     * the forms do not show in this object.
     */
    private final HelpArticle helpArticle;

    /**
     * Injected constructor. The screen title is "#" plus the order id when an order is given (for
     * example "#42"); otherwise it is the localised customer care title.
     */
    @Inject
    HelpArticleDetailPresenter(final Order order,
                               final HelpArticle helpArticle,
                               final EventBus eventBus,
                               final HelpCategoryListProvider provider) {
        super(order != null ? "#" + order.getId() : Container.obtain(LocalisationProvider.class).localise("customer_care_title"),
                provider.getContent(), provider, eventBus);
        this.provider = provider;
        this.order = order;
        // helpArticle must be assigned before actionButton() runs. actionButton() calls
        // getHelpArticle(), which searches the content using helpArticle's ids.
        this.helpArticle = helpArticle;
        this.actionButton = actionButton();
    }

    /**
     * Scans the categories in order and returns the first article whose section id and article id
     * match helpArticle. If no category has that section with that article, it returns the
     * HelpArticle.articleNotFound sentinel instead of null.
     */
    private HelpArticle getHelpArticleFromCategoryList(final List<HelpCategory> categories) {
        for (final HelpCategory category : categories) {
            final HelpSection section = category.getSection(this.helpArticle.getSectionId());
            if (section != null) {
                final HelpArticle article = section.getArticle(this.helpArticle.getId());
                if (article != null) {
                    return article;
                }
            }
        }

        return HelpArticle.articleNotFound;
    }

    /**
     * Returns the article's current copy as stored in the presenter content, so it includes form
     * edits; the helpArticle field does not.
     */
    public HelpArticle getHelpArticle() {
        return getHelpArticleFromCategoryList(getContent());
    }

    /**
     * Copies the list and replaces the first category containing helpArticle's section. The
     * replacement is built from that category and section, the new article, and the article
     * currently in the list. The input list is left as it was, so callers can pass both lists to
     * performUpdates. If no category has the section, it throws IllegalStateException.
     */
    private List<HelpCategory> newHelpCategoryListWithArticle(final List<HelpCategory> categories,
                                                              final HelpArticle newArticle) {
        final List<HelpCategory> newCategories = new ArrayList<>(categories);
        for (final HelpCategory category : categories) {
            final HelpSection section = category.getSection(this.helpArticle.getSectionId());
            if (section != null) {
                newCategories.set(categories.indexOf(category),
                        HelpCategory.fromCategoryWithSectionWithArticle(category,
                                section, newArticle,
                                getHelpArticleFromCategoryList(categories)));
                return newCategories;
            }
        }

        throw new IllegalStateException();
    }

    /**
     * Takes an HTML template from configuration and replaces every "[html-body]" marker with the
     * article body. For a template "<div>[html-body]</div>" and body "Hi", the result is
     * "<div>Hi</div>".
     */
    public String getDescription() {
        String htmlString = Container.obtain(ConfigurationProvider.class)
                .getStringSetting("customer_care_article_description_html_encapsulation");
        return htmlString.replace("[html-body]", this.helpArticle.getBody());
    }

    /**
     * Registers the listener with the superclass and also keeps it here in a WeakListener, which
     * the rest of this class uses for its own callbacks.
     */
    public void setListener(HelpArticleDetailPresenterListener listener) {
        super.setListener(listener);
        this.listener = new WeakListener<>(listener);
    }

    public String getBackText() {
        return localise("back");
    }

    public String getCloseText() {
        return localise("close");
    }

    /**
     * Called with the result of firstInvalidItem(). The cast requires that item to be an
     * ItemDescriptionTextFieldItem. It flags the field as invalid, asks the listener to focus it,
     * and then presents an alert. The alert text is the localised title with the field's
     * placeholder filled in as item_name, plus the mandatory-field message.
     */
    private void alertForInvalidItem(final Item invalidItem) {
        final ItemDescriptionTextFieldItem itemDescriptionTextFieldItem = (ItemDescriptionTextFieldItem)invalidItem;
        itemDescriptionTextFieldItem.setShowAsInvalid(true);

        final int itemIndex = invalidItem.getItemIndex();
        final int sectionIndex = invalidItem.getSectionIndex();
        this.listener.get().focusItem(itemIndex, sectionIndex, this);

        final Alert alert = new Alert(
                "invalid_item_alert_title",
                localise(
                        "invalid_item_alert_title",
                        "item_name", itemDescriptionTextFieldItem.getPlaceholder()
                ),
                localise(
                        "mandatory_field_message"
                ));
        listener.get().presentAlert(alert);
    }

    /**
     * After the base class handles a content change, the listener is asked to refresh its submit
     * buttons. Their enabled state can depend on whether the edited fields are valid.
     */
    @Override
    protected void contentUpdated(final ContentUpdates contentUpdate) {
        super.contentUpdated(contentUpdate);
        listener.get().updateSubmitButtons();
    }

    /**
     * Rebuilds only when the number of forms differs between the old and new article, as happens
     * when a form is added or removed. For a text edit, both articles have the same form count
     * (for example 2 and 2), so the existing layout is kept.
     */
    @Override
    protected boolean requiresRebuild(final List<HelpCategory> oldModel, final List<HelpCategory> newModel) {
        final HelpArticle oldArticle = getHelpArticleFromCategoryList(oldModel);
        final HelpArticle newArticle = getHelpArticleFromCategoryList(newModel);
        return oldArticle.getArticleFormList().size() != newArticle.getArticleFormList().size();
    }

    /**
     * Section 0 is "title". Each form then gets exactly one section: "forms", "forms2", "forms3"
     * and so on. The text fields rely on this layout: a field in section 3 reads and writes form
     * index 3 - 1 = 2. Adding any other section before or between the forms would make fields edit
     * the wrong form.
     */
    @Override
    protected void build(final List<HelpCategory> content, final Builder builder) {
        builder.section("title", "", "");
        builder.item(new HelpArticleItem(getHelpArticle()));

        if (getHelpArticle().getArticleFormList().size() != 0) {
            builder.section("forms", "", "");

            // One-based form number. It makes section names and field ids unique per form; for
            // example, a field titled "Brand" in the second form gets the id "Brand_2".
            int formCount = 0;
            for (final Form articleForm : getHelpArticle().getArticleFormList()) {
                formCount++;
                if (formCount > 1) {
                    builder.section("forms" + String.valueOf(formCount), "", "");
                }

                // The article's single form type decides the fields for every form in the list.
                // The casts below require each form to be the matching Form subclass.
                switch (getHelpArticle().getFormType()) {
                    case VOUCHER_FORM:
                        // Voucher forms have one mandatory field. Its setter builds a new
                        // VoucherForm from the typed value alone and puts it in place of the form
                        // at this section's index.
                        builder.item(new ItemDescriptionTextFieldItem(((VoucherForm) articleForm).getIssueTitle() + "_" + String.valueOf(formCount),
                                articleForm.getIssueTitle(),
                                articleForm.getIssuePlaceholder(),
                                true) {

                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final Form articleForm = getArticleForm(helpArticle);
                                return articleForm.getIssueDescription();
                            }
                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                VoucherForm.fromCustomerCareVoucherField(value),
                                                getSectionIndex() - 1));
                            }
                        });
                        break;

                    // Damaged-item forms have an item-type field and an issue-description field.
                    // Whether each is mandatory comes from the form's own flags. Each setter
                    // copies the current form with just one value changed.
                    case ITEM_FORM: {
                        final DamagedItemForm issueField = (DamagedItemForm) articleForm;
                        builder.item(new ItemDescriptionTextFieldItem(issueField.getTypeTitle() + "_" + String.valueOf(formCount),
                                issueField.getTypeTitle(),
                                issueField.getTypePlaceholder(),
                                issueField.getItemTypeMandatory()) {

                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final DamagedItemForm articleForm = (DamagedItemForm) getArticleForm(helpArticle);
                                return articleForm.getItemType();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final DamagedItemForm articleForm = (DamagedItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                DamagedItemForm.fromDamagedItemWithType(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });

                        builder.item(new ItemDescriptionTextFieldItem(issueField.getIssueTitle() + "_" + String.valueOf(formCount),
                                articleForm.getIssueTitle(),
                                articleForm.getIssuePlaceholder(),
                                EXPLANATION_CELL,
                                issueField.getIssueDescriptionMandatory()) {
                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final Form articleForm = getArticleForm(helpArticle);
                                return articleForm.getIssueDescription();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final DamagedItemForm articleForm = (DamagedItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                DamagedItemForm.fromDamagedItemWithIssueDescription(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });
                    }
                    break;

                    // Description forms have a single mandatory issue-description field. Its
                    // setter uses Form.fromCustomerCareField to copy the current form with the new
                    // description.
                    case DESCRIPTION_FORM:
                        builder.item(new ItemDescriptionTextFieldItem(articleForm.getIssueTitle() + "_" + String.valueOf(formCount),
                                articleForm.getIssueTitle(),
                                articleForm.getIssuePlaceholder(),
                                EXPLANATION_CELL,
                                true) {


                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final Form articleForm = getArticleForm(helpArticle);
                                return articleForm.getIssueDescription();
                            }
                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final Form articleForm = getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                Form.fromCustomerCareField(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });
                        break;

                    // Missing-item forms have five fields: brand, type, size, colour and issue
                    // description. Brand, size and colour share the item-info mandatory flag. Type
                    // and description each use their own flag.
                    case DETAILED_ITEM_FORM: {
                        final MissingItemForm missingItemForm = (MissingItemForm) articleForm;
                        builder.item(new ItemDescriptionTextFieldItem(missingItemForm.getBrandTitle() + "_"+ String.valueOf(formCount),
                                missingItemForm.getBrandTitle(), missingItemForm.getBrandPlaceholder(), missingItemForm.getItemInfoMandatory()) {

                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return articleForm.getBrand();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                MissingItemForm.fromMissingItemWithBrand(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });

                        builder.item(new ItemDescriptionTextFieldItem(missingItemForm.getTypeTitle() + "_"+ String.valueOf(formCount),
                                missingItemForm.getTypeTitle(), missingItemForm.getTypePlaceholder(), missingItemForm.getItemTypeMandatory()) {

                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return articleForm.getItemType();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                MissingItemForm.fromMissingItemWithType(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });

                        builder.item(new ItemDescriptionTextFieldItem(missingItemForm.getSizeTitle() + "_"+ String.valueOf(formCount),
                                missingItemForm.getSizeTitle(), missingItemForm.getSizePlaceholder(), missingItemForm.getItemInfoMandatory()) {
                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return articleForm.getSize();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                MissingItemForm.fromMissingItemWithSize(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });

                        builder.item(new ItemDescriptionTextFieldItem(missingItemForm.getColorTitle() + "_"+ String.valueOf(formCount),
                                missingItemForm.getColorTitle(), missingItemForm.getColorPlaceholder(), missingItemForm.getItemInfoMandatory()) {

                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return articleForm.getColor();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                MissingItemForm.fromMissingItemWithColor(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });

                        builder.item(new ItemDescriptionTextFieldItem(missingItemForm.getIssueTitle() + "_" + String.valueOf(formCount),
                                articleForm.getIssueTitle(),
                                articleForm.getIssuePlaceholder(),
                                EXPLANATION_CELL,
                                missingItemForm.getIssueDescriptionMandatory()) {
                            @Override
                            protected String getValueFrom(final List<HelpCategory> categories) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final Form articleForm = getArticleForm(helpArticle);
                                return articleForm.getIssueDescription();
                            }

                            @Override
                            protected List<HelpCategory> setValueTo(final List<HelpCategory> categories, final String value) {
                                final HelpArticle helpArticle = getHelpArticleFromCategoryList(categories);
                                final MissingItemForm articleForm = (MissingItemForm) getArticleForm(helpArticle);
                                return newHelpCategoryListWithArticle(categories,
                                        HelpArticle.fromArticleWithArticleForm(helpArticle,
                                                MissingItemForm.fromMissingItemWithIssueDescription(articleForm, value),
                                                getSectionIndex() - 1));
                            }
                        });

                    }
                    break;

                    // Unknown form types still get their section but no fields.
                    default:
                        break;
                }

                // Forms after the first get a remove button; the first form cannot be removed.
                if (formCount > 1) {
                    // Zero-based index of this form, captured for the button's callback. On form 3
                    // it is 2, so that button removes the third form.
                    final int laundryPieceIndex = formCount - 1;
                    builder.item(new ButtonItem<List<HelpCategory>>("remove_item" + String.valueOf(formCount), localise("pdp_remove_button_text"),
                            ADD_ANOTHER_CELL, "", ButtonItem.ButtonColorState.POSITIVE, null) {
                        @Override
                        protected void onSelect() {
                            // Replaces the content with a copy whose article no longer has that
                            // form. The form count changes, so requiresRebuild triggers a rebuild
                            // and the sections are renumbered.
                            performUpdates(
                                    getContent(),
                                    newHelpCategoryListWithArticle(getContent(),
                                            HelpArticle.fromArticleRemovingLaundryPiece(getHelpArticle(), laundryPieceIndex)));
                        }
                    });

                }
            }

            // Shown only when the form type allows duplication and the article already has at
            // least one form, since this block sits inside the forms check. The test reads the
            // constructor-time helpArticle.
            if (helpArticle.getFormType().canDuplicate()) {
                    builder.section("add_another", "", "");
                builder.item(new ButtonItem<List<HelpCategory>>(ADD_ANOTHER_CELL, localise("odp_add_item_item"),
                        ADD_ANOTHER_CELL, "", ButtonItem.ButtonColorState.POSITIVE, null) {

                    @Override
                    protected void onSelect() {
                        // A new form can be appended only when every current field is valid.
                        // Otherwise the first invalid field is flagged, focused and explained in
                        // an alert.
                        final Item item = firstInvalidItem();
                        if (item != null) {
                            alertForInvalidItem(item);
                            return;
                        }

                        performUpdates(
                                getContent(),
                                newHelpCategoryListWithArticle(getContent(),
                                        HelpArticle.fromArticleAddingArticleForm(getHelpArticle())));
                    }

                    // The button is disabled while the given content has any invalid item.
                    @Override
                    protected boolean isEnabled(final List<HelpCategory> content) {
                        return firstInvalidItem(content) == null;
                    }

                });
            }
        }

        // Only BUTTON_ORDERS and BUTTON_REFERAL add a button here. For other types apart from
        // BUTTON_NONE, the "actions" section is added empty, and the separate action button covers
        // submit and live chat.
        if (getHelpArticle().getButtonType() != HelpArticleLabelName.BUTTON_NONE) {
            builder.section("actions", "", "");

            switch (getHelpArticle().getButtonType()) {
                case BUTTON_ORDERS:
                    builder.commitButton(HelpArticleLabelName.BUTTON_ORDERS.toString(),
                            localise("dialog_action_order_list"),
                            ButtonItem.ButtonColorState.POSITIVE, new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int itemIndex, int sectionIndex) {
                            orderListSelected();
                        }
                    });
                    break;

                case BUTTON_REFERAL:
                    builder.commitButton(HelpArticleLabelName.BUTTON_REFERAL.toString(),
                            localise("dialog_action_referral_page"),
                            ButtonItem.ButtonColorState.POSITIVE, new StaticItem.SelectListener() {
                                @Override
                                public void onSelect(int itemIndex, int sectionIndex) {
                                    showReferalPageSelected();
                                }
                            });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Asks the current listener to show the order list.
     */
    private void orderListSelected() {
        this.listener.get().presentOrderList();
    }

    /**
     * Asks the current listener to show the referrals screen.
     */
    private void showReferalPageSelected() {
        this.listener.get().presentReferalsScreen();
    }

    /**
     * Reads the account details from the provider. It passes the name as "first last" (for example
     * "Ann Lee"), plus the email and mobile number, to the listener's live chat screen.
     */
    private void orderLiveChat() {
        final Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        this.listener.get().presentLiveChat(
                String.format("%s %s", account.getFirstName(), account.getLastName()), account.getEmail(), account.getMobile());
    }

    public String getCannotSendEmailText() {
        return localise("cannot_send_email");
    }

    /**
     * Localised message with the given address filled in as the address parameter.
     */
    public String getCannotSendEmailMessageText(final String emailAddress) {
        return localise("cannot_send_email_message", "address", emailAddress);
    }

    public String getOKText() {
        return localise("dialog_ok_button_label");
    }

    /**
     * Returns the action button built in the constructor. Its label is fixed then and does not
     * change if the content changes later.
     */
    public ActionButtonItem getActionButton() {
        return actionButton;
    }

    /**
     * The label is the submit text for BUTTON_SUBMIT and the live chat text otherwise. When
     * selected, the button does something only for BUTTON_LIVECHAT and BUTTON_SUBMIT.
     */
    private ActionButtonItem actionButton() {
        return new ActionButtonItem("action_button",
                localise((getHelpArticle().getButtonType() == HelpArticleLabelName.BUTTON_SUBMIT) ? "dialog_action_submit" : "live_chat_button"),
                ACTION_BUTTON,
                ButtonItem.ButtonColorState.POSITIVE,
                new StaticItem.SelectListener() {

                    @Override
                    public void onSelect(final int itemIndex, final int sectionIndex) {
                        if (helpArticle.getButtonType() == HelpArticleLabelName.BUTTON_LIVECHAT) {
                            orderLiveChat();
                        } else if (helpArticle.getButtonType() == HelpArticleLabelName.BUTTON_SUBMIT) {
                            // Submitting stops at the first invalid field, in the same way as the
                            // add-another button.
                            final Item item = firstInvalidItem();
                            if (item != null) {
                                alertForInvalidItem(item);
                                return;
                            }

                            // Local copy of the listener holder, read by the dialog's completion
                            // callback.
                            final WeakListener<HelpArticleDetailPresenterListener> finalListener = listener;
                            listener.get().presentDialog(new RequestDialogPresenter(3,
                                    localise("dialog_action_submit"),
                                    localise("hadp_you_are_submitting"),
                                    localise("dialog_continue_button_label"),
                                    localise("hadp_sending"),
                                    localise("hadp_could_not_send")) {
                                @Override
                                protected void sendRequest() {
                                    provider.submitTicket(helpArticle.getTitle() + (order != null ? "- #" + order.getId() : "") + "\n\n"
                                    + getHelpArticle().toString(), order == null ? -1 : order.getId(),
                                            helpArticle.getTitle() + (order != null ? ": #" + order.getId() : ""), this);
                                }

                                @Override
                                public void requestCompleted(final Object res, final Request request) {
                                    super.requestCompleted(res, request);
                                    finalListener.get().dismissArticle();
                                }

                            });
                        }
                    }
                });
    }


    /**
     * The content is edited in place by the user, so this screen is marked as not refreshable.
     */
    @Override
    public boolean isRefreshable() {
        return false;
    }

    /**
     * Commit button that is not placed by the builder. The view calls actionSelected to trigger
     * it, and it checks its enabled state against the outer presenter's content.
     */
    public class ActionButtonItem extends DetailsPresenter<List<HelpCategory>>.CommitButtonItem {

        private ActionButtonItem(final String localID,
                                 final String label,
                                 final String cellResourceKey,
                                 final ButtonItem.ButtonColorState colorState,
                                 final StaticItem.SelectListener selectListener) {
            super(localID, label, cellResourceKey, null, colorState, selectListener);
        }

        public void actionSelected() {
            onSelect();
        }

        /**
         * Live chat needs no form input, so it is always enabled. Every other type uses the base
         * commit button's rule.
         */
        @Override
        protected boolean isEnabled(final List<HelpCategory> content) {
            if (helpArticle.getButtonType() == HelpArticleLabelName.BUTTON_LIVECHAT) {
                return true;
            }

            return super.isEnabled(content);
        }

        /**
         * Reads the outer presenter's current content.
         */
        @Override
        protected List<HelpCategory> getContent() {
            return HelpArticleDetailPresenter.this.getContent();
        }

        /**
         * True for every button type except BUTTON_NONE, including the order and referral types
         * that build() also shows.
         */
        public boolean isActionVisible() {
            return helpArticle.getButtonType() != HelpArticleLabelName.BUTTON_NONE;
        }
    }

    /**
     * Text field that also keeps a placeholder, which names the field in the invalid-item alert,
     * and a flag used to draw it as invalid. The base getValueFrom returns "", and every field
     * created in build() overrides it.
     */
    public class ItemDescriptionTextFieldItem extends TextFieldItem<List<HelpCategory>> {

        private final String placeholder;

        private boolean showAsInvalid = false;

        /**
         * Field that uses the default cell.
         */
        ItemDescriptionTextFieldItem(final String localID,
                                     final String label,
                                     final String placeholder,
                                     final Boolean mandatory) {
            super(localID, label, mandatory);
            this.placeholder = placeholder;
        }

        /**
         * Field that uses the given cell resource key, such as EXPLANATION_CELL.
         */
        ItemDescriptionTextFieldItem(final String localID,
                                     final String label,
                                     final String placeholder,
                                     final String cellResourceKey,
                                     final Boolean mandatory) {
            super(localID, label, cellResourceKey, mandatory);
            this.placeholder = placeholder;
        }


        /**
         * When the section index points past the end of the form list (for example section 4 with
         * three forms), it returns the form type's empty field instead of throwing.
         */
        Form getArticleForm(final HelpArticle helpArticle) {
            // Section 0 holds the article title, so form sections start at index 1
            final int formIndex = getSectionIndex() - 1;
            if (helpArticle.getArticleFormList().size() > formIndex) {
                return helpArticle.getArticleFormList().get(formIndex);
            }

            return helpArticle.getFormType().getEmptyField();
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public boolean getShowAsInvalid() {
            return showAsInvalid;
        }

        /**
         * Private, but the outer presenter can still call it because this is a nested class.
         * alertForInvalidItem sets the flag to true through it.
         */
        private void setShowAsInvalid(final boolean showAsInvalid) {
            this.showAsInvalid = showAsInvalid;
        }

        @Override
        protected String getValueFrom(final List<HelpCategory> categories) {
            return "";
        }

    }

}
