/*
 * Presents products for adding to an order, grouped into sections by the top-level category each
 * product sits under, and adds one unit per tap. Inherited methods supply the content and item
 * quantities, while mapContent and getContentMap turn that content into a ProductListContentMap
 * that every section and item query reads. A listener on the category provider pushes the current
 * content back through providerContentUpdated whenever categories change, so mapContent rebuilds
 * the grouping against the new category list. ProductListContentMap walks parent ids to find each
 * product's top category, groups products in a LinkedListMultimap and then sorts the groups by
 * section identifier.
 */
package com.elrelia.presenter;

import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentMap;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;
import com.wellavan.service.PersistentStorage;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.Product;
import com.elrelia.provider.CategoryListProvider;
import com.elrelia.provider.ProductListProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@Unsubscribe
public class ProductAddPresenter extends ProductSearchPresenter {

    private final CategoryListProvider categoryListProvider;
    /**
     * Snapshot of the category list used for grouping; mapContent refreshes it from
     * categoryListProvider only when mapping the presenter's current content.
     */
    private List<Category> categories;
    /**
     * Cached map for the current content, built lazily by getContentMap and replaced by
     * mapContent.
     */
    private ProductListContentMap contentMap;

    @Inject
    ProductAddPresenter(Order order, CategoryListProvider categoryListProvider, final ProductListProvider products, EventBus eventBus,
                        PersistentStorage persistentStorage, LocalisationProvider localisationProvider) {
        super(localisationProvider.localise("pap_title"), order, products, persistentStorage, eventBus);

        this.categoryListProvider = categoryListProvider;
        this.categories = categoryListProvider.getContent();

        categoryListProvider.addListener(new ProviderListener<List<Category>>() {
            @Override
            public void contentUpdated(List<Category> categories, Providerable provider) {
                // Re-submits the existing content with the products provider as source, so the
                // grouping is rebuilt; the categories passed in are not used directly, because
                // mapContent reads them from the provider instead.
                providerContentUpdated(getContent(), products);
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
        });
    }

    /**
     * Builds the map on first use from the current content and the category snapshot, so queries
     * made before any mapContent call still have a map.
     */
    private ProductListContentMap getContentMap() {
        if (contentMap == null) {
            contentMap = new ProductListContentMap(getContent(), categories);
        }

        return contentMap;
    }

    @Override
    public void selectItem(int section, int item) {
        // Adds one unit through the inherited quantity methods: a product at quantity 2 is set to
        // 3.
        setItemQuantity(section, item, getItemQuantity(section, item) + 1);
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
        return getContentMap().getItemCount(section);
    }

    @Override
    public Displayable getItem(int section, int item) {
        return getContentMap().getItem(section, item);
    }

    @Override
    protected void performUpdates(List<Displayable> previousContent, List<Displayable> newContent) {
        // Hands the superclass a fresh ArrayList copy of the previous content rather than the list
        // it was given.
        super.performUpdates(new ArrayList<>(previousContent), newContent);
    }

    @Override
    protected ContentMap<List<Displayable>> mapContent(List<Displayable> content) {
        // Identity check: only the presenter's current content list refreshes categories and
        // replaces the cached map; any other list gets a throwaway map built from the existing
        // category snapshot.
        if (content != getContent()) {
            return new ProductListContentMap(content, categories);
        }
        else {
            categories = categoryListProvider.getContent();
            contentMap = new ProductListContentMap(content, categories);
            return contentMap;
        }
    }

    @Override
    public String getSearchHint() {
        return localise("pap_title");
    }

    private static class ProductListContentMap extends ContentMap<List<Displayable>> {
        /**
         * Section and product groups in sorted order; the array index is the section index used by
         * every query.
         */
        private final Map.Entry<com.wellavan.presenter.Section, Collection<Displayable>>[] sections;
        /**
         * Converts one section's products to an array on first request and keeps it, keyed by
         * section index; the groups are not changed after construction, so a cached array stays
         * valid.
         */
        private final LoadingCache<Integer, Product[]> items = CacheBuilder.newBuilder().build(new CacheLoader<Integer, Product[]>() {
            @Override
            public Product[] load(Integer sectionIndex) throws Exception {
                Collection<Displayable> displayables = sections[sectionIndex].getValue();
                return displayables.toArray(new Product[displayables.size()]);
            }
        });

        public ProductListContentMap(List<Displayable> products, List<Category> categories) {
            super(products);
            ListMultimap<com.wellavan.presenter.Section, Displayable> sections = LinkedListMultimap.create();

            for (Displayable displayable : products) {
                Displayable section = displayable;
                // Climbs from the product through parent ids until it reaches a category with no
                // positive parent id or an unknown parent. Example: a product under category 7,
                // whose parent is 3, whose parent id is 0, ends at category 3. If a parent id is
                // missing from the list, the climb stops at the last category found.
                while (true) {
                    int categoryIndex = CategoryListProvider.indexOfCategory(section.getParentCategoryId(), categories);
                    if (categoryIndex >= 0) {
                        section = categories.get(categoryIndex);
                        if (section.getParentCategoryId() > 0L) {
                            continue;
                        }
                    }
                    break;
                }

                if (section != displayable) { // product must be the child of a category
                    // Products are grouped under Section keys built from the category's order,
                    // name and image, and the LinkedListMultimap keeps each key's products in the
                    // order they appear in the content.
                    sections.put(new com.wellavan.presenter.Section(section.getOrder(), section.getName(), section.getCategoryImage()), displayable);
                }
            }

            // Copies the grouped entries into an array sized to the number of distinct keys so
            // they can be sorted and indexed.
            this.sections = new Map.Entry[sections.keySet().size()];
            sections.asMap().entrySet().toArray(this.sections);

            Arrays.sort(this.sections, new Comparator<Map.Entry<com.wellavan.presenter.Section, Collection<Displayable>>>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(Map.Entry<com.wellavan.presenter.Section, Collection<Displayable>> a, Map.Entry<com.wellavan.presenter.Section, Collection<Displayable>> b) {
                    // Orders sections by their identifiers' natural ordering through a raw
                    // Comparable cast.
                    return ((Comparable) a.getKey().getIdentifier()).compareTo(b.getKey().getIdentifier());
                }
            });
        }

        public com.wellavan.presenter.Section getSection(int section) {
            return sections[section].getKey();
        }

        public Displayable getItem(int section, int item) {
            return items.getUnchecked(item)[section];
        }

        @Override
        protected Object getSectionId(int section) {
            return sections[section].getKey();
        }

        @Override
        protected Object getItemId(int section, int item) {
            return getItem(section, item).getId();
        }

        @Override
        protected boolean hasSectionChanged(int thisIndex, ContentMap<List<Displayable>> other, int otherIndex) {
            // A section counts as changed when it is not equal to the section at otherIndex in the
            // other map, which is cast to ProductListContentMap.
            return !Objects.equal(getSection(thisIndex), ((ProductListContentMap)other).getSection(otherIndex));
        }

        @Override
        protected boolean hasItemChanged(int thisSection, int thisItem, ContentMap<List<Displayable>> other, int otherSection, int otherItem) {
            return !Objects.equal(getItem(thisSection, thisItem), ((ProductListContentMap)other).getItem(otherSection, otherItem));
        }

        @Override
        protected int getSectionCount() {
            return sections.length;
        }

        @Override
        protected int getItemCount(int section) {
            // Counts come from the grouped collection, not from the cached array.
            return sections[section].getValue().size();
        }
    }
}
