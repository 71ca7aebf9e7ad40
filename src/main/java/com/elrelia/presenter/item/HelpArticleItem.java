/*
 * Displays one help article as a static list item whose label is the article title. getDescription
 * wraps the article body in an HTML template read from configuration on each call, substituting it
 * for every [html-body] placeholder; a template without the placeholder comes back unchanged.
 */
package com.elrelia.presenter.item;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.provider.ConfigurationProvider;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;

import java.util.List;

public class HelpArticleItem extends StaticItem<List<HelpCategory>> {

    public static final String TYPE = "HELP_CELL";
    public final HelpArticle article;

    public HelpArticleItem(final HelpArticle article) {
        super("customer_care_article_item", "", TYPE, "", NULL_LISTENER);
        this.article = article;
    }

    @Override
    public String getLabel() {
        return article.getTitle();
    }

    public String getDescription() {
        final String template = Container.obtain(ConfigurationProvider.class).getStringSetting("customer_care_article_description_html_encapsulation");
        return template.replace("[html-body]", article.getBody());
    }
}
