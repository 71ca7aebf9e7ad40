/*
 * Lets search views ask their host for categories or keyword results.
 */
package com.elrelia.product;

public interface SearchController {
    void presentCategories();

    void presentProductSearchResults(String str);
}
