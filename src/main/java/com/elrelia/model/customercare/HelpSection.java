/*
 * Models a help section parsed from JSON: an id, a category id, a name and an ordered list of
 * articles, with a transient id-to-article map for lookup by id. fromJSON reads the scalar fields
 * and turns the optional "articles" array into HelpArticle objects. The constructor builds the map
 * from the list, and readObject builds it again after deserialisation. fromSectionWithArticle
 * makes a new section with one article swapped and leaves the source section's list as it was.
 */
package com.elrelia.model.customercare;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpSection implements Serializable
{
    private static final long serialVersionUID = -3172463053493118385L;

    private static final String JSON_CATEGORY_ID = "category_id";
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_ARTICLES = "articles";

    private final long id;
    private final String name;
    private final List<HelpArticle> articleList;
    private final long categoryId;
    /**
     * Derived from articleList and not serialised. When two articles share an id, the later one in
     * the list wins, because put overwrites.
     */
    private transient Map<Long, HelpArticle> articleMap;

    private HelpSection(long id, long categoryId, String name, List<HelpArticle> articleList)
    {
        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
        // A null list becomes an empty one, so buildArticleMap and getArticleList never see null.
        this.articleList = articleList != null ? articleList : new ArrayList<HelpArticle>();
        buildArticleMap();
    }

    /**
     * oldArticle must be in the section's list, found by equals. Otherwise indexOf returns -1 and
     * set throws IndexOutOfBoundsException. The new section gets its own map built from the copied
     * list.
     */
    static HelpSection fromSectionWithArticle(HelpSection section, HelpArticle modifiedArticle, HelpArticle oldArticle)
    {
        List<HelpArticle> articles = new ArrayList<>(section.articleList);
        articles.set(section.articleList.indexOf(oldArticle), modifiedArticle);
        return new HelpSection(section.id, section.categoryId, section.name, articles);
    }

    public static HelpSection fromJSON(JSONObject jsonObject) throws JSONException, ParseException
    {
        // id, category_id and name are required, and getLong/getString throw JSONException when
        // they are missing. A missing articles array gives an empty list.
        return new HelpSection(
                jsonObject.getLong(JSON_ID),
                jsonObject.getLong(JSON_CATEGORY_ID),
                jsonObject.getString(JSON_NAME),
                getArticlesJSONArray(jsonObject.optJSONArray(JSON_ARTICLES))
        );
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public List<HelpArticle> getArticleList()
    {
        return articleList;
    }

    public HelpArticle getArticle(long id)
    {
        // Returns null when no article in the list has this id.
        return articleMap.get(id);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        HelpSection that = (HelpSection) o;
        // Equality checks all four stored fields. hashCode hashes only id, which stays consistent
        // because equal sections always share an id.
        return categoryId == that.categoryId
                && id == that.id
                && Objects.equals(articleList, that.articleList)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id);
    }

    private static ArrayList<HelpArticle> getArticlesJSONArray(JSONArray arrayJSON) throws JSONException, ParseException
    {
        // A null array is treated as empty. Each element is cast to JSONObject, so a non-object
        // element throws ClassCastException.
        if (arrayJSON == null)
        {
            arrayJSON = new JSONArray();
        }
        ArrayList<HelpArticle> articleList = new ArrayList<>(arrayJSON.length());
        for (int i = 0; i < arrayJSON.length(); i++)
        {
            articleList.add(HelpArticle.fromJSON((JSONObject) arrayJSON.get(i)));
        }
        return articleList;
    }

    private void buildArticleMap()
    {
        articleMap = new HashMap<>();
        for (HelpArticle article : articleList)
        {
            articleMap.put(article.getId(), article);
        }
    }

    // The article map is transient, so it is rebuilt after deserialisation
    private void readObject(ObjectInputStream oos) throws IOException, ClassNotFoundException
    {
        // defaultReadObject restores the final fields first, so the map can be built from
        // articleList.
        oos.defaultReadObject();
        buildArticleMap();
    }
}
