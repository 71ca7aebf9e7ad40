/*
 * Models a help category parsed from JSON, with its ordered list of sections and a transient map
 * from section id to section for lookup. Every constructor call and readObject after
 * deserialization rebuild the map, so it mirrors sectionList. fromCategoryWithSectionWithArticle
 * returns a new category with one section swapped for an updated copy and leaves the original
 * unchanged.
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

public class HelpCategory implements Serializable {
    private static final long serialVersionUID = -95810126947406830L;

    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_TITLE = "title";
    private static final String JSON_SECTIONS = "sections";
    private static final String JSON_DESCRIPTION = "description";

    private final long id;
    private final String name;
    private final String description;
    private final List<HelpSection> sectionList;
    /**
     * Transient, so Java serialization skips it; readObject restores it.
     */
    transient private Map<Long, HelpSection> sectionMap;

    private HelpCategory(long id, String name, String description, List<HelpSection> sectionList) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.sectionList = sectionList;
        buildSectionMap();
    }

    public static HelpCategory fromJSON(JSONObject jsonObject) throws JSONException, ParseException {
        // name falls back to title when it is null or missing; description and sections are
        // required and throw JSONException when absent.
        return new HelpCategory(
                jsonObject.getLong(JSON_ID),
                jsonObject.optString(jsonObject.isNull(JSON_NAME) ? JSON_TITLE : JSON_NAME),
                jsonObject.getString(JSON_DESCRIPTION),
                getSectionsJSONArray(jsonObject.getJSONArray(JSON_SECTIONS))
        );
    }

    public static HelpCategory fromCategoryWithSectionWithArticle(HelpCategory existingCategory,
                                                                  HelpSection existingSection, HelpArticle article,
                                                                  HelpArticle fieldFilledArticle) {
        List<HelpSection> sectionList = new ArrayList<>(existingCategory.sectionList);
        HelpSection fieldFilledSection = HelpSection.fromSectionWithArticle(existingSection, article, fieldFilledArticle);
        // indexOf finds the old section through HelpSection equality. If none matches, it returns
        // -1 and ArrayList.set throws IndexOutOfBoundsException.
        sectionList.set(existingCategory.sectionList.indexOf(existingSection), fieldFilledSection);
        return new HelpCategory(existingCategory.id, existingCategory.name, existingCategory.description, sectionList);
    }

    private static ArrayList<HelpSection> getSectionsJSONArray(JSONArray jsonSectionObject) throws JSONException, ParseException {
        if (jsonSectionObject == null) {
            jsonSectionObject = new JSONArray();
        }
        ArrayList<HelpSection> sectionsList = new ArrayList<>(jsonSectionObject.length());
        for (int i = 0; i < jsonSectionObject.length(); i++) {
            // Each element is cast to JSONObject, so a non-object entry throws ClassCastException.
            sectionsList.add(HelpSection.fromJSON((JSONObject) jsonSectionObject.get(i)));
        }
        return sectionsList;
    }

    public List<HelpSection> getSectionList() {
        return sectionList;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public HelpSection getSection(long sectionId) {
        // Returns null for an id with no section.
        return sectionMap.get(sectionId);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HelpCategory that = (HelpCategory) o;
        // description is not compared, and hashCode uses only id, so equal categories always share
        // a hash.
        return id == that.id &&
                Objects.equals(name, that.name) &&
                Objects.equals(sectionList, that.sectionList);
    }

    private void buildSectionMap() {
        sectionMap = new HashMap<>();
        for (HelpSection section : sectionList) {
            // When two sections share an id, the later one replaces the earlier in the map, while
            // the list keeps both.
            sectionMap.put(section.getId(), section);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // defaultReadObject must run first to restore sectionList before the map is built from it.
        inputStream.defaultReadObject();
        buildSectionMap();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
