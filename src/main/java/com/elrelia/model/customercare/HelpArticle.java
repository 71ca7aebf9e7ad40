/*
 * Models a help article parsed from JSON, whose label names decide which order states show it,
 * which form it offers and which button it has. The article holds a list of form entries seeded
 * with one empty template. The static from… factories return new articles with an entry replaced,
 * appended or removed; they copy the list but share the status set. toString joins the entries'
 * summaries for display.
 */
package com.elrelia.model.customercare;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.LoggingService;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpArticle implements Serializable {
    private static final long serialVersionUID = -8292200735304404609L;

    private static final String JSON_ID = "id";
    private static final String JSON_SECTIONID = "section_id";
    private static final String JSON_LABEL_NAMES = "label_names";
    private static final String JSON_NAME = "name";
    private static final String JSON_TITLE = "title";
    private static final String JSON_BODY = "body";
    private static final String JSON_DESCRIPTION = "description";

    /**
     * Built when the class is initialised, so Container must already provide a
     * LocalisationProvider. It has no form entries, no button and matches no order state.
     */
    public final static HelpArticle articleNotFound = new HelpArticle(
            0,
            "",
            0,
            Container.obtain(LocalisationProvider.class).localise("csdp_content_not_found_title"),
            Container.obtain(LocalisationProvider.class).localise("csdp_content_not_found_title_body"),
            new ArrayList<Form>(),
            HelpArticleLabelName.NO_FORM,
            HelpArticleLabelName.BUTTON_NONE,
            new HashSet<Integer>()
    );
    private final long id;
    private final String name;
    private final long sectionId;
    private final String title;
    private final String body;
    private final List<Form> articleFormList;
    private final HelpArticleLabelName formType;
    private final HelpArticleLabelName buttonType;
    private final Set<Integer> validOrderStatuses;

    private HelpArticle(long id, String name, long sectionId,
                        String title, String body,
                        List<Form> articleFormList, HelpArticleLabelName formType, HelpArticleLabelName buttonType,
                        Set<Integer> validOrderStatuses) {
        this.id = id;
        this.name = name;
        this.sectionId = sectionId;
        this.title = title;
        this.body = body;
        this.formType = formType;
        this.buttonType = buttonType;
        this.validOrderStatuses = validOrderStatuses;
        this.articleFormList = articleFormList;
    }

    public static HelpArticle fromArticleWithArticleForm(HelpArticle existingArticle,
                                                         Form newLaundryPieceForm, int position) {
        // Copying the list leaves existingArticle untouched; position must lie within the list or
        // ArrayList.set throws IndexOutOfBoundsException.
        List<Form> articleFormList = new ArrayList<>(existingArticle.articleFormList);
        articleFormList.set(position, newLaundryPieceForm);
        return new HelpArticle(existingArticle.id, existingArticle.name, existingArticle.sectionId,
                existingArticle.title, existingArticle.body, articleFormList, existingArticle.formType,
                existingArticle.buttonType, existingArticle.validOrderStatuses);
    }

    public static HelpArticle fromArticleAddingArticleForm(HelpArticle existingArticle) {
        List<Form> articleFormList = new ArrayList<>(existingArticle.articleFormList);
        // For NO_FORM the template is null, so a null entry is appended; toString skips it.
        articleFormList.add(existingArticle.formType.getEmptyField());
        return new HelpArticle(existingArticle.id, existingArticle.name, existingArticle.sectionId, existingArticle.title,
                existingArticle.body, articleFormList, existingArticle.formType,
                existingArticle.buttonType, existingArticle.validOrderStatuses);
    }

    public static HelpArticle fromArticleRemovingLaundryPiece(HelpArticle existingArticle, int position) {
        List<Form> articleFormList = new ArrayList<>(existingArticle.articleFormList);
        // remove(int) removes by index and shifts later entries down; an out-of-range position
        // throws IndexOutOfBoundsException.
        articleFormList.remove(position);
        return new HelpArticle(existingArticle.id, existingArticle.name, existingArticle.sectionId, existingArticle.title,
                existingArticle.body, articleFormList, existingArticle.formType,
                existingArticle.buttonType, existingArticle.validOrderStatuses);
    }

    public static HelpArticle fromJSON(JSONObject jsonObject) throws JSONException, ParseException {
        Set<Integer> validOrderStatuses = new HashSet<>();
        HelpArticleLabelName formType = HelpArticleLabelName.NO_FORM;
        HelpArticleLabelName buttonType = HelpArticleLabelName.BUTTON_NONE;
        JSONArray jsonArray = jsonObject.getJSONArray(JSON_LABEL_NAMES);
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Upper-casing with Locale.ROOT keeps matching independent of the device locale. A
                // name with no matching constant makes valueOf throw IllegalArgumentException,
                // which is handled below.
                HelpArticleLabelName labelName = HelpArticleLabelName.valueOf(jsonArray.getString(i).toUpperCase(Locale.ROOT));
                // Every recognised label adds its status, so labels without one add -1 to the set.
                validOrderStatuses.add(labelName.getStatus());
                // Later labels override earlier ones. The last form label wins and sets the submit
                // button, and a button label after it replaces BUTTON_SUBMIT.
                if (labelName.needsSubmitButton()) {
                    Container.obtain(LoggingService.class).logException(new IllegalArgumentException("More than " +
                            "one label on \"" + jsonObject.getString(JSON_TITLE) + "\" article!"));
                    formType = labelName;
                    buttonType = HelpArticleLabelName.BUTTON_SUBMIT;
                } else if (labelName.isButton()) {
                    buttonType = labelName;
                }
            } catch (IllegalArgumentException exception) {
                Container.obtain(LoggingService.class).logException(exception);
                // The test runs case-sensitively on the raw string: an unknown "RETURN_FORM" falls
                // back to DESCRIPTION_FORM, but "return_form" does not.
                if (jsonArray.getString(i).endsWith("_FORM")) {
                    formType = HelpArticleLabelName.DESCRIPTION_FORM;
                }
            }
        }

        List<Form> articleFormList = new ArrayList<>();
        // Every parsed article starts with exactly one entry, the empty template of its form type,
        // which is null for NO_FORM.
        articleFormList.add(formType.getEmptyField());

        // name falls back to title, and body to description, when the first key is null or
        // missing. optString yields "" and optLong 0 for an absent key, while id and title are
        // required.
        return new HelpArticle(
                jsonObject.getLong(JSON_ID),
                jsonObject.optString(jsonObject.isNull(JSON_NAME) ? JSON_TITLE : JSON_NAME),
                jsonObject.optLong(JSON_SECTIONID),
                jsonObject.getString(JSON_TITLE),
                jsonObject.optString(jsonObject.isNull(JSON_BODY) ? JSON_DESCRIPTION : JSON_BODY),
                articleFormList,
                formType,
                buttonType,
                validOrderStatuses
        );
    }

    public boolean showsForOrderState(int orderState) {
        return validOrderStatuses.contains(orderState);
    }

    public HelpArticleLabelName getFormType() {
        return formType;
    }

    public HelpArticleLabelName getButtonType() {
        return buttonType;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public long getSectionId() {
        return sectionId;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Null entries are skipped, but an entry whose summary is empty still adds a separator:
        // summaries "x", "" and "y" give "x", four newlines, then "y".
        String display = "";
        for (Form form : articleFormList) {
            if (form == null) {
                continue;
            }
            if (display.length() > 0) {
                display += "\n\n";
            }
            display += form.toString();
        }
        return display;
    }

    /**
     * Returns the article's own list, not a copy.
     */
    public List<Form> getArticleFormList() {
        return articleFormList;
    }
}
