/*
 * Presents the detail screen for one product or category: a description row, then product rows,
 * then a questions section, and it turns taps into order changes published on the event bus. The
 * inner ContentMap builds those sections from the category, product and question providers, with
 * the description section at index 0 and the questions section last. getContentMap caches that map
 * and mapContent rebuilds it for the current question content. After construction the stored order
 * changes only in orderUpdated and merchantChanged, and orderUpdated also tells listeners which
 * product rows changed. Product and category updates reach the map through the Listener class, and
 * setListener registers the view and sends a Product Open analytics event.
 */
package com.elrelia.presenter;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentUpdateListener;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.Item;
import com.wellavan.presenter.ListPresenter;
import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.LoggingService;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Account;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Merchant;
import com.elrelia.model.Order;
import com.elrelia.model.Product;
import com.elrelia.model.Question;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.CategoryListProvider;
import com.elrelia.provider.ProductListProvider;
import com.elrelia.provider.QuestionListProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailPresenter extends ListPresenter<List<Question>, Question> {

    protected final QuestionListProvider provider;
    private final ProductListProvider products;
    private final CategoryListProvider categories;
    private final AnalyticsService analyticsService;
    /**
     * Held weakly; submitQuestion reaches the view through it, so setListener must have been
     * called before submitQuestion.
     */
    private WeakListener<ProductDetailPresenterListener> listener;
    /**
     * Cached map, built on first query or rebuilt by mapContent.
     */
    private ContentMap contentMap;
    /**
     * Snapshot of the basket order, used for quantities and as the old order in published events.
     */
    private Order order;
    private final EventBus eventBus;

    /**
     * Row type identifiers returned by getItemType and used as prefixes of item ids.
     */
    public static final String PRODUCT_CELL = "PRODUCT_CELL";
    public static final String DESCRIPTION_CELL = "DESCRIPTION_CELL";
    public static final String QUESTION_CELL = "QUESTION_CELL";
    public static final String LOADING_CELL = "LOADING_CELL";
    public static final String EMPTY_CELL = "EMPTY_CELL";

    @Inject
    ProductDetailPresenter(String title, QuestionListProvider provider, BasketDetailsProvider basketProvider, ProductListProvider products, CategoryListProvider categories, AnalyticsService analyticsService, EventBus eventBus) {
        super(title, provider);
        this.products = products;
        this.categories = categories;
        // The order is read once here; later changes arrive through the event bus handlers.
        this.order = basketProvider.getContent();
        this.provider = provider;
        this.eventBus = eventBus;
        this.analyticsService = analyticsService;

        // One listener serves both providers, so a product update and a category update trigger
        // the same remap.
        Listener listener = new Listener();
        products.addListener(listener);
        categories.addListener(listener);
    }

    private ContentMap getContentMap() {
        if (contentMap == null) {
            contentMap = new ContentMap(categories.getContent(), products.getContent(), provider.getContent());
        }
        return contentMap;
    }

    @Override
    protected com.wellavan.presenter.ContentMap<List<Question>> mapContent(List<Question> content) {
        // Only the presenter's current question list rebuilds the map; any other list gets back
        // the existing cached map as it stands.
        if (content == getContent()) {
            contentMap = new ContentMap(categories.getContent(), products.getContent(), provider.getContent());
        }
        return contentMap;
    }

    @SuppressWarnings("unchecked")
    public void setListener(ProductDetailPresenterListener listener) {
        // The view is registered as a presenter listener before the analytics block, so a failure
        // inside the try block never prevents registration.
        super.addListener(listener);
        this.listener = new WeakListener<ProductDetailPresenterListener>(listener);
        // Send an analytics event - category product open
        try {
            Map<String, Object> contextData = new HashMap<>();
            List<String> productNames = new ArrayList<>();
            List<Object> productIds = new ArrayList<>();
            Displayable category = provider.getDisplayable();
            Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();

            // The loop index i goes into ContentMap's second argument, which selects the
            // description, product list or question range, and j goes into the first, which
            // selects the row within it; product rows found this way supply the names and ids.
            for (int i = 0; i < getSectionCount(); i++) {
                for (int j = 0; j < getItemCount(i); j++) {
                    if (getItemType(j, i).equals(PRODUCT_CELL)) {
                        Product product = (Product) getItem(j, i);
                        productNames.add(product.getName());
                        productIds.add(product.getId());
                    }
                }
            }

            contextData.put("Product Name", category.getName());
            // The analytics category is the root reached by climbing parent ids, while the product
            // name entry is the displayed item's own name.
            Displayable parentCategory = getParentCategory(category, merchant);
            contextData.put("Category Name", parentCategory.getName());
            contextData.put("Category ID", parentCategory.getId());
            contextData.put("Products", productNames);
            contextData.put("Products IDs", productIds);
            analyticsService.tagEvent("Product Open", contextData);
        } catch (Exception ex) {
            Container.obtain(LoggingService.class).logException(ex);
        }
    }

    /**
     * Recurses up parent ids through the merchant's category provider until it reaches a category
     * with parent id 0; a top-level item returns itself.
     */
    private Displayable getParentCategory(Displayable category, Merchant merchant) {
        if (category.getParentCategoryId() == 0L) {
            return category;
        } else {
            CategoryListProvider provider = Container.obtain(CategoryListProvider.class, merchant);
            return getParentCategory(provider.getContent().get(provider.indexOfCategory(category.getParentCategoryId())), merchant);
        }
    }

    @Override
    public int getSectionCount() {
        return getContentMap().getSectionCount();
    }

    @Override
    public com.wellavan.presenter.Section getSection(int section) {
        return getContentMap().getSection(section);
    }

    @Override
    public int getItemCount(int section) {
        provider.getContent();
        return getContentMap().getItemCount(section);
    }

    @Override
    public String getItemType(int sectionIndex, int itemIndex) {
        return getContentMap().getItemType(sectionIndex, itemIndex);
    }

    @Override
    public Object getItem(int section, int item) {
        provider.getContent();
        return getContentMap().getItem(section, item);
    }

    @Override
    public String getItemId(int section, int item) {
        // Uses the row object's toString rather than ContentMap's own getItemId.
        Object obj = getContentMap().getItem(section, item);
        return obj.toString();
    }

    @Override
    public void selectItem(int section, int item) {
        // Reference comparison holds for product rows because getItemType returns the PRODUCT_CELL
        // constant itself; other row types are ignored.
        if (getItemType(section, item) == PRODUCT_CELL) {
            Product product = (Product)getItem(section, item);
            // Builds a new order with one more unit and publishes it with the current order as the
            // old one; the stored order is replaced only when orderUpdated receives the event for
            // the same order id.
            Order newOrder = order.setItemQuantity(order.getItemQuantity(product) + 1, product);
            eventBus.publish(new OrderChangeEvent(newOrder, order, product));
        }
    }

    public int getItemQuantity(int section, int item) {
        return ((Product)getItem(section, item)).getItemQuantity(order);
    }

    public String getItemFormattedFreeQuantity(int section, int item) {
        // Returns null when no units are prepaid; for 2 it gives "2 " followed by the localised
        // "free" text.
        int quantity = ((Product)getItem(section, item)).getItemPrepaidQuantity(order);
        return quantity == 0 ? null : quantity + " " + localise("free");
    }

    public void setItemQuantity(int section, int item, int quantity) {
        // Like selectItem but with an explicit quantity; the order field is left unchanged until
        // orderUpdated runs.
        Order newOrder = order.setItemQuantity(quantity, (Product)getItem(section, item));
        eventBus.publish(new OrderChangeEvent(newOrder, order, (Product)getItem(section, item)));
    }

    public String getBannerText() {
        return provider.getDisplayable().getBannerText();
    }

    public String getLargeImage() {
        return provider.getDisplayable().getLargeImage();
    }

    public String getFooterTitle() {
        return localise("pdp_ask_your_question");
    }

    public boolean isAskAQuestionButtonVisible() {
        ConfigurationProvider configurationProvider = Container.obtain(ConfigurationProvider.class);
        // Hidden unless the configuration sets the flag, since the default is false.
        return configurationProvider.getBooleanSetting("ask_a_question_visible", false);
    }

    @SuppressWarnings("unused")
    public void submitQuestion() {
        AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);
        Account account = accountDetailsProvider.getContent();
        // Passes the account's first and last names joined by a space, plus email and mobile, to
        // the view's chat client.
        listener.get().showChatClient(String.format("%s %s", account.getFirstName(), account.getLastName()), account.getEmail(), account.getMobile());
    }

    @Subscribe
    void merchantChanged(MerchantChangeEvent event) {
        // Only an order whose id is 0 is swapped for the basket provider's current order; an order
        // with a non-zero id is kept across merchant changes.
        if (order.getId() == 0L) {
            order = Container.obtain(BasketDetailsProvider.class).getContent();
        }
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Subscribe
    void orderUpdated(OrderChangeEvent event) {
        // Events for a different order id are ignored.
        if (order.getId() == event.getOrder().getId()) {
            order = event.getOrder();
            final List<Integer> changedItems = new ArrayList<>();

            for (int i = 0; i < getSectionCount() - 1; i++) { // don't check last section for changes
                for (int j = 0; j < getItemCount(i); j++) {
                    Object item = getItem(j, i);
                    if (item instanceof Displayable) {
                        Displayable displayable = (Displayable) item;
                        // If the current item quantity or prepaid quantity number is modified directly from the basket.
                        // Let's also update the local display too.
                        if (displayable.getItemQuantity(order) != displayable.getItemQuantity(event.getOldOrder())
                                || displayable.getItemPrepaidQuantity(order) != displayable.getItemPrepaidQuantity(event.getOldOrder())) {
                            // Packs section i into the high 16 bits and row j into the low 16
                            // bits: section 2, row 5 gives 131077. Row indexes above 65535 would
                            // spill into the section bits.
                            changedItems.add((i << 16) | j);
                        }
                    }
                }
            }
            // Each listener gets its own ContentUpdates object wrapping the same list of changed
            // rows.
            for (PresenterListener listener : listeners()) {
                listener.contentUpdated(new ContentUpdates(null, null) {
                    @Override
                    public int getUpdateCount() {
                        return changedItems.size();
                    }

                    @Override
                    public void run(ContentUpdateListener updateListener) {
                        for (int changedItem : changedItems) {
                            // Unpacks the row from the low bits and the section from the high
                            // bits: 131077 gives row 5 and section 2.
                            updateListener.itemUpdated(changedItem & 0xFFFF, changedItem >> 16, ProductDetailPresenter.this);
                        }
                    }
                }, this);
            }
        }
    }

    @Override
    protected void providerLoadFailed(Throwable exception, boolean willRetry, Providerable provider) {
        super.providerLoadFailed(exception, willRetry, provider);
        // Forces a remap after a failed load, so the loading flag the map captures is read again
        // and the question placeholder can change.
        providerContentUpdated(null, provider);
    }

    /**
     * Layout: index 0 is the description section, followed by the product sections and finally the
     * questions section.
     */
    private class ContentMap extends ListPresenter.ListContentMap<List<Question>, Question> {
        /**
         * Captured when the map is built, so the placeholder shown for an empty question list
         * stays fixed until the map is rebuilt.
         */
        private final boolean isLoading = ProductDetailPresenter.this.isLoading();
        private final List<List<Product>> items = new ArrayList<>();
        private final List<com.wellavan.presenter.Section> sections = new ArrayList<>();
        private final com.wellavan.presenter.Section descriptionSection = new com.wellavan.presenter.Section("description_section", 1);
        private final StaticItem<Question> descriptionItem = new StaticItem<>(DESCRIPTION_CELL, provider.getDisplayable().getFullDescription(), DESCRIPTION_CELL, "", null);
        private final StaticItem<Question> emptyItem;
        private final StaticItem<Question> loadingItem;

        public ContentMap(List<Category> categories, List<Product> products, List<Question> questions) {
            super(questions, questions);

            // A product shows as a single section holding just itself; a category shows its direct
            // child products first, if there are any, then one section per direct child category
            // listing that category's products.
            if (provider.getDisplayable() instanceof Product) {
                sections.add(new com.wellavan.presenter.Section(provider.getDisplayable(), 1));
                items.add(Lists.newArrayList((Product) provider.getDisplayable()));
            } else {
                List<Product> sectionItems = new ArrayList<>(Collections2.filter(products, new Predicate<Product>() {
                    @Override
                    public boolean apply(Product product) {
                        return product.getParentCategoryId() == provider.getDisplayable().getId();
                    }
                }));

                // The direct-products section is added only when it is non-empty, while
                // child-category sections are added even when they hold no products.
                if (!sectionItems.isEmpty()) {
                    sections.add(new com.wellavan.presenter.Section("childProducts", provider.getDisplayable().getName(), null, sectionItems.size()));
                    items.add(sectionItems);
                }

                for (Category category : categories) {
                    if (category.getParentCategoryId() == provider.getDisplayable().getId()) {
                        sectionItems = new ArrayList<>(Collections2.filter(products, new Predicate<Product>() {
                            @Override
                            public boolean apply(Product product) {
                                return product.getParentCategoryId() == category.getId();
                            }
                        }));

                        sections.add(new com.wellavan.presenter.Section(category, category.getName(), null, sectionItems.size()));
                        items.add(sectionItems);
                    }
                }
            }

            // Passes at least one, so an empty question list still gets a row, which getItem fills
            // with the loading or empty placeholder.
            sections.add(new com.wellavan.presenter.Section("questions", localise("pdp_faq_header_text"), null, Math.max(1, questions.size())));

            emptyItem = new StaticItem<>(EMPTY_CELL, localise("pdp_no_faqs"), EMPTY_CELL, "", StaticItem.NULL_LISTENER);
            loadingItem = new StaticItem<>(LOADING_CELL, null, LOADING_CELL, "", StaticItem.NULL_LISTENER);
        }

        @Override
        public int getSectionCount() {
            // Adds one for the description section, which is not stored in sections.
            return sections.size() + 1;
        }

        public com.wellavan.presenter.Section getSection(int section) {
            // Section indexes are shifted by one: index 1 reads sections.get(0).
            return section == 0 ? descriptionSection : sections.get(section - 1);
        }

        @Override
        protected Object getSectionId(int section) {
            return getSection(section).getIdentifier();
        }

        public Object getItem(int section, int item) {
            // The second argument picks the range and the first indexes within it. 0 is the
            // description; 1 to items.size() pick a product list, with 1 giving the first list in
            // step with getSection(1); anything higher picks a question.
            if (item == 0) {
                return descriptionItem;
            }
            if (item - 1 < items.size()) {
                return items.get(item - 1).get(section);
            }
            // With no questions, the single placeholder row is the loading item if loading was
            // captured as true, and the empty item otherwise.
            if (getContent().isEmpty()) {
                return isLoading ? loadingItem : emptyItem;
            }
            return getContent().get(section);
        }

        public String getItemType(int sectionIndex, int itemIndex) {
            // Mirrors getItem's ranges; for an empty question list the type is read from the
            // placeholder item itself.
            return itemIndex == 0 ? descriptionItem.getType() : itemIndex - 1 < items.size() ? PRODUCT_CELL : getContent().isEmpty() ? ((Item)getItem(sectionIndex, itemIndex)).getType() : QUESTION_CELL;
        }

        @Override
        public int getItemCount(int section) {
            // Row counts come from the Section objects, not from items or the question list.
            return getSection(section).getItemCount();
        }

        @Override
        protected Object getItemId(int section, int item) {
            if (item == 0) {
                return descriptionItem.getIdentifier();
            }
            // Ids join the row type with a row-specific value: a product gives PRODUCT_CELL plus
            // its id, a question gives QUESTION_CELL plus its toString, and the empty placeholder
            // gives EMPTY_CELLEMPTY_CELL.
            StringBuilder append = new StringBuilder().append(getItemType(section, item));
            int index = item - 1;
            Serializable serializable = index < items.size() ? items.get(index).get(section).getId() : !getContent().isEmpty() ? getContent().get(section).toString() : isLoading ? LOADING_CELL : EMPTY_CELL;
            return append.append(serializable).toString();
        }

        @Override
        protected boolean hasSectionChanged(int section, com.wellavan.presenter.ContentMap<List<Question>> other, int otherSection) {
            // Equality of Section objects decides whether a section changed; other must be this
            // same ContentMap class.
            return !Objects.equal(getSection(section), ((ContentMap) other).getSection(otherSection));
        }

        @Override
        protected boolean hasItemChanged(int section, int item, com.wellavan.presenter.ContentMap<List<Question>> other, int otherSection, int otherItem) {
            return !Objects.equal(getItem(section, item), ((ContentMap) other).getItem(otherSection, otherItem));
        }
    }

    /**
     * Forwards product and category updates as a remap with null content; load start, failure and
     * completion are ignored here.
     */
    private class Listener implements ProviderListener {

        @Override
        public void contentUpdated(Object obj, Providerable provider) {
            providerContentUpdated(null, provider);
        }

        @Override
        public void loadStarted(Providerable provider) {

        }

        @Override
        public void loadFailed(Throwable exception, boolean willRetry, Providerable provider) {

        }

        @Override
        public void loadCompleted(Providerable provider) {

        }
    }
}
