/*
 * Shows a list of top-level categories, built from the products that are actually available and
 * sorted by each category's order value, with every category passing the filter. A composite of
 * the category and product providers supplies the content. For each product it walks parent ids up
 * to the root and keeps each root category once. Selecting a row opens either an offer list or a
 * product list, depending on whether the category is on offer.
 */
package com.elrelia.presenter;

import com.google.common.base.Predicate;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ListPresenter;
import com.wellavan.presenter.WeakListener;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderComposite;
import com.wellavan.provider.Providerable;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.LoggingService;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Product;
import com.elrelia.provider.CategoryListProvider;
import com.elrelia.provider.ProductListProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Unsubscribe
public class CategoryListPresenter extends ListPresenter<List<Category>, Category>
{
      /**
       * Starts empty and is replaced in setListener; every navigation callback goes through it.
       */
      private WeakListener<CategoryListPresenterListener> listener = new WeakListener<>();
      private final AnalyticsService analyticsService;

      @Inject
      CategoryListPresenter( CategoryListProvider categoryListProvider, ProductListProvider productListProvider,
                             AnalyticsService analyticsService, LocalisationProvider localisationProvider )
      {
         super( localisationProvider.localise( "clp_title" ), new CategoryListProviderComposite( categoryListProvider, productListProvider ) );
         this.analyticsService = analyticsService;
      }

      @Override
      protected Comparator<Category> comparator()
      {
         return new CategoryComparator();
      }

      @Override
      protected Predicate<Category> filter()
      {
         return new Predicate<Category>()
         {
            @Override
            public boolean apply( Category input )
            {
               return true;
            }
         };
      }

      /**
       * Keeps the view weakly for navigation and also registers it as a list listener on the
       * superclass.
       */
      public void setListener( CategoryListPresenterListener listener )
      {
         this.listener = new WeakListener<>( listener );
         super.addListener( listener );
      }

      @Override
      public Category getItem( int section, int row )
      {
         return (Category) super.getItem( section, row );
      }

      @Override
      public String getItemId( int section, int row )
      {
         // The row id is the category id in decimal, for example 42 becomes "42".
         return Long.toString( getItem( section, row ).getId() );
      }

      /**
       * Categories on offer open the offer list and all others open the product list. The
       * analytics tags built afterwards are wrapped so that an error there is only logged.
       */
      @Override
      public void selectItem( int section, int row )
      {
         Category selectedCategory = getItem( section, row );
         if ( selectedCategory.isOnOffer() )
         {
            listener.get().presentOfferList( selectedCategory );
         }
         else
         {
            listener.get().presentProductList( selectedCategory );
         }

         try
         {
            final Map<String, Object> tags = new HashMap<>();
            tags.put( "Category Name", selectedCategory.getName() );
            tags.put( "Category ID", selectedCategory.getId() );
         }
         catch ( final Exception exception )
         {
            Container.obtain( LoggingService.class ).logException( exception );
         }
      }

      public void searchFieldSelected()
      {
         listener.get().presentProductSearchResults();
         analyticsService.tagScreen( "Search Results" );
      }

      /**
       * Linear search by id that selects the first match; when no category in the content has this
       * id, the view is not called.
       */
      public void setSelectedCategory( Category category )
      {
         for ( int i = 0; i < getContent().size(); i++ )
         {
            if ( getContent().get( i ).getId() == category.getId() )
            {
               listener.get().setSelectedIndex( i );
               break;
            }
         }
      }

      /**
       * Combines the two providers into one category list; composeContent reads the product list
       * and looks up parents by id in the category list.
       */
      private static class CategoryListProviderComposite extends ProviderComposite<List<Category>>
      {
         private final CategoryListProvider  categories;
         private final ProductListProvider products;

         public CategoryListProviderComposite( CategoryListProvider categories, ProductListProvider products )
         {
            super( categories, products );
            this.categories = categories;
            this.products = products;
         }

         /**
          * Example: product A has parent 5, and category 5 has parent 1; product B also has parent
          * 5. A records ids 5 and 1 and adds category 1. B finds 5 already recorded and is
          * skipped, so category 1 appears once. A product whose parent id is 0 or less never sets
          * parent and adds nothing.
          */
         @Override
         protected List<Category> composeContent( Providerable<?> categoriesProvider, Providerable<?> productsProvider )
         {
            Set<Long> categoryIds = new HashSet<>();
            List<Category> uniqueCategories = new ArrayList<>();
            for ( Product product : products.getContent() )
            {
               // walk up to the top-level category, skipping products whose ancestry was already seen or is unknown
               Category parent = null;
               Displayable item = product;
               while ( item.getParentCategoryId() > 0 )
               {
                  // Any ancestor that has already been seen ends the walk, because its root was
                  // added or rejected by an earlier product. This also covers a second product
                  // that reaches the same root through a different child category.
                  if ( !categoryIds.add( item.getParentCategoryId() ) )
                  {
                     item = null;
                     break;
                  }

                  int index = categories.indexOfCategory( item.getParentCategoryId() );
                  // A parent id missing from the category list drops this product entirely, even
                  // if some of its ancestors are known.
                  if ( index == -1 )
                  {
                     item = null;
                     break;
                  }
                  parent = categories.getContent().get( index );
                  item = parent;
               }
               if ( item != null && parent != null )
               {
                  uniqueCategories.add( parent );
               }
            }
            return uniqueCategories;
         }
      }

      private static class CategoryComparator implements Comparator<Category>
      {
         @Override
         public int compare( Category o1, Category o2 )
         {
            // Sorts ascending by the order field; Integer.compare avoids the overflow that
            // subtracting two ints could cause.
            return Integer.compare( o1.getOrder(), o2.getOrder() );
         }
      }
}
