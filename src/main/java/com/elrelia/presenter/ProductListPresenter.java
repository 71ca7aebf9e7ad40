/*
 * Shows products, and optionally categories, as a filtered and sorted list in sections, and keeps
 * each row's basket quantities in step with the current order. A quantity edit builds a new order
 * and publishes an OrderChangeEvent. orderUpdated handles such events: when the order ids match,
 * it adopts the new order and tells every registered listener which rows changed. merchantChanged
 * swaps in the basket content while the held order has id 0. When a category provider is given,
 * the nested composite merges products and categories into one list and gives some categories a
 * "from" price.
 */
package com.elrelia.presenter;

import com.google.common.base.Predicate;
import com.google.common.primitives.Ints;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentUpdateListener;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.ListPresenter;
import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.WeakListener;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderComposite;
import com.wellavan.provider.Providerable;
import com.wellavan.service.PersistentStorage;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.Product;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.CategoryListProvider;
import com.elrelia.provider.ProductListProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListPresenter extends ListPresenter<List<Displayable>, Displayable> {

    /**
     * Weak wrapper read by selectItem; it stays null until setListener is called.
     */
    protected WeakListener<ProductListPresenterListener> listener;
    /**
     * Order whose quantities are shown; orderUpdated and merchantChanged replace it.
     */
    protected Order order;
    protected final PersistentStorage storage;

    private final EventBus eventBus;

    /**
     * Builds the list from the product provider alone, with no categories merged in.
     */
    ProductListPresenter(
            String title,
            Order order,
            ProductListProvider products,
            Predicate<Displayable> predicate,
            Comparator<Displayable> comparator,
            PersistentStorage persistentStorage,
            EventBus eventBus) {
        super(title, products, predicate, comparator);
        this.order = order;
        this.storage = persistentStorage;
        this.eventBus = eventBus;
    }

    /**
     * Wraps both providers in the composite, so the base list gets all products followed by all
     * categories, some of them carrying prices.
     */
    ProductListPresenter(
            String title,
            Order order,
            ProductListProvider products,
            CategoryListProvider categories,
            Predicate<Displayable> predicate,
            Comparator<Displayable> comparator,
            PersistentStorage persistentStorage,
            EventBus eventBus) {
        super(
                title,
                new ProductListProviderComposite(products, categories),
                predicate,
                comparator);
        this.order = order;
        this.storage = persistentStorage;
        this.eventBus = eventBus;
    }

    @Inject
    ProductListPresenter(
            final Category category,
            ProductListProvider products,
            CategoryListProvider categories,
            BasketDetailsProvider basket,
            PersistentStorage persistentStorage,
            EventBus eventBus) {
        // The title is the category name and the order is the current basket. The filter keeps
        // items whose parent category id equals this category's id. Items sort ascending by their
        // order value, so orders 3, 1, 2 show as 1, 2, 3.
        this(
                category.getName(),
                basket.getContent(),
                products,
                categories,
                (displayable) -> displayable.getParentCategoryId() == category.getId(),
                (displayable1, displayable2) -> Ints.compare(displayable1.getOrder(), displayable2.getOrder()),
                persistentStorage,
                eventBus);
    }

    /**
     * Keeps a weak reference for selectItem and also registers with the base presenter, so the
     * contentUpdated calls from orderUpdated reach this listener.
     */
    public void setListener(ProductListPresenterListener listener) {
        this.listener = new WeakListener<>(listener);
        addListener(listener);
    }

    public boolean isItemFeatured(int row, int section) {
        // True when the section holds exactly one item: a count of 1 gives true and a count of 2
        // gives false.
        return getItemCount(section) == 1;
    }

    @Override
    public Displayable getItem(int item, int section) {
        return (Displayable)super.getItem(item, section);
    }

    @Override
    public String getItemId(int item, int section) {
        // The item id as a decimal string, so 42 becomes "42".
        return Long.toString(getItem(item, section).getId());
    }

    public int getItemQuantity(int item, int section) {
        return getItem(item, section).getItemQuantity(order);
    }

    public String getItemFormattedFreeQuanity(int item, int section) {
        Integer quantity = getItem(item, section).getItemPrepaidQuantity(order);
        // Returns null rather than a "0" label when there are no prepaid units. A count of 3 gives
        // "3 " followed by the localised free label.
        return (quantity == 0 ? null : (Integer.toString(quantity) + " " + localise("free")));
    }

    public void setItemQuantity(int item, int section, int quantity) {
        // The item must be a Product, because a category row fails the cast. The held order is not
        // reassigned here. It changes when orderUpdated receives the published event, which
        // carries both the new order and the previous one.
        Order updatedOrder = order.setItemQuantity(quantity, (Product)getItem(item, section));
        eventBus.publish(new OrderChangeEvent(updatedOrder, order, (Product)getItem(item, section)));
    }

    @Subscribe
    void merchantChanged(MerchantChangeEvent event) {
        // Only an order with id 0 is swapped for the basket content obtained from the container;
        // an order with any other id is kept.
        if (order.getId() == 0) {
            order = Container.obtain(BasketDetailsProvider.class).getContent();
        }
    }

    @Subscribe
    void orderUpdated(OrderChangeEvent event) {
        // Events for a different order id are ignored.
        if (order.getId() == event.getOrder().getId()) {
            order = event.getOrder();
            // Each entry packs the section into the high 16 bits and the item into the low 16 bits
            final List<Integer> updatedItems = new ArrayList<Integer>();
            for (int section = 0; section < getSectionCount(); ++section) {
                for (int item = 0; item < getItemCount(section); ++item) {
                    Displayable displayable = getItem(item, section);
                    // A row counts as changed when its quantity or its prepaid quantity differs
                    // between the old order and the new one.
                    if (displayable.getItemQuantity(order) != displayable.getItemQuantity(event.getOldOrder()) ||
                        displayable.getItemPrepaidQuantity(order) != displayable.getItemPrepaidQuantity(event.getOldOrder()))
                    {
                        // Section 2, item 5 packs to 0x20005. This packing holds only while item
                        // indexes stay below 65536.
                        updatedItems.add(section << 16 | item);
                    }
                }
            }
            for (PresenterListener listener : listeners()) {
                // Each listener gets its own updates object, but all of them share the one
                // captured list of changed rows.
                listener.contentUpdated(
                    new ContentUpdates(null, null) {
                        @Override
                        public int getUpdateCount() {
                            return updatedItems.size();
                        }

                        @Override
                        public void run(ContentUpdateListener listener) {
                            for (Integer itemId : updatedItems) {
                                // Unpacks to item first, then section, so 0x20005 gives item 5 and
                                // section 2.
                                listener.itemUpdated(itemId & 0xFFFF, itemId >> 16, ProductListPresenter.this);
                            }
                        }
                    },
                    this);
            }
        }
    }

    @Override
    public void selectItem(int item, int section) {
        // Throws if setListener was never called, because the weak wrapper is still null. The row
        // is passed on as it is, whether it is a product or a category.
        listener.get().presentProductDetails(getItem(item, section));
    }

    /**
     * Merges the two providers' content into the single list that the base presenter filters and
     * sorts.
     */
    private static class ProductListProviderComposite extends ProviderComposite<List<Displayable>> {
        private final ProductListProvider products;
        private final CategoryListProvider categories;

        public ProductListProviderComposite(ProductListProvider products, CategoryListProvider categories) {
            super(products, categories);
            this.products = products;
            this.categories = categories;
        }

        @Override
        protected List<Displayable> composeContent(Providerable<?> products, Providerable<?> categories) {
            Map<Category, Product> categoryPricingInfo = new HashMap<>();
            List<Displayable> displayableObjects = new ArrayList<>();
            for (Product product : this.products.getContent()) {
                displayableObjects.add(product);
                Displayable displayable = product;
                // Walks up the chain of parent categories. An index of -1, meaning the parent is
                // not found, ends the walk without recording anything.
                int indexOfParentCategory = this.categories.indexOfCategory(displayable.getParentCategoryId());
                Category topLevelCategory = null;
                while (indexOfParentCategory != -1) {
                    displayable = this.categories.getContent().get(indexOfParentCategory);
                    if (displayable.getParentCategoryId() == 0) {
                        if (topLevelCategory == null) {
                            // The product sits directly under a root category
                            break;
                        }
                        // Remember the cheapest illustrative-priced product for this category
                        Product pricingProduct = categoryPricingInfo.get(topLevelCategory);
                        // Only products with an illustrative price count, and a stored product is
                        // replaced only when its price is strictly higher, so ties keep the first
                        // one seen. A stored 5.00 against a new 3.00 gives compareTo 1, so the
                        // 3.00 product is stored.
                        if (product.isIllustrativePrice() && (pricingProduct == null || pricingProduct.getPrice().compareTo(product.getPrice()) > 0)) {
                            categoryPricingInfo.put(topLevelCategory, product);
                        }
                        break;
                    }
                    // Each step moves this one level up, so when the root is reached it holds the
                    // category directly below the root. For a chain of product, C, B, A, with A at
                    // the root, it ends as B.
                    topLevelCategory = this.categories.getContent().get(indexOfParentCategory);
                    indexOfParentCategory = this.categories.indexOfCategory(displayable.getParentCategoryId());
                }
            }

            for (Category topLevelCategory : this.categories.getContent()) {
                Product pricingProduct = categoryPricingInfo.get(topLevelCategory);
                if (pricingProduct != null) {
                    // A category with a recorded product is replaced by a copy carrying the
                    // localised "from" label plus that product's price and previous price. Other
                    // categories are added unchanged.
                    topLevelCategory = Category.fromCategoryWithPricing(
                            topLevelCategory,
                            Container.obtain(LocalisationProvider.class).localise("from")+" "+pricingProduct.getFormattedPrice(),
                            pricingProduct.getFormattedPreviousPrice());
                }
                displayableObjects.add(topLevelCategory);
            }
            return displayableObjects;
        }
    }
}
