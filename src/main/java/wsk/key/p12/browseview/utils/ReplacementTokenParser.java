/*
 * Replaces each letter-only token in braces within a template string with a text field of a
 * content element. parseTokenString scans the text with one regular expression and copies the text
 * between tokens unchanged. For each token it asks getTokenValue for a value. A null from
 * getTokenValue means the token name is not known, and the token is put back exactly as written.
 */
package wsk.key.p12.browseview.utils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wsk.key.p12.model.ContentElement;

/**
 * Fills the text of a card template field from the card's content. A token is a metadata name in
 * braces, for example "{title}" or "{shortAbstract}", matched without regard to case. A token of a
 * field the content does not have becomes empty text, and a name that is not a known field stays
 * as written. "By {author}" with author "Ann" gives "By Ann".
 */
public class ReplacementTokenParser {

    /**
     * Only ASCII letters may stand between the braces, so "{first_name}" or "{a1}" never match and
     * stay in the output untouched.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([A-Za-z]+)\\}");

    private ReplacementTokenParser() {
    }

    /**
     * @return the text with its tokens replaced, or "" for null or empty text
     */
    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        final Matcher matcher = TOKEN.matcher(text);
        // Matcher.appendReplacement takes a StringBuffer in this form; the text length is only a
        // starting capacity, not a limit.
        final StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            // content is read only for a known token name, so text whose tokens are all unknown
            // never touches it.
            final String replacement = getTokenValue(matcher.group(1), content);
            // quoteReplacement keeps a "$" or "\" inside a field value from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * @return the field's value ("" when the content has none), or null for an unknown name
     */
    private static String getTokenValue(String name, ContentElement<?> content) {
        final String value;
        // The case labels are lower-case, so "{ShortTitle}" and "{shorttitle}" both end up reading
        // getShortTitle.
        switch (name.toLowerCase()) {
            case "title":
                value = content.getTitle();
                break;
            case "shorttitle":
                value = content.getShortTitle();
                break;
            case "abstract":
                value = content.getAbstract();
                break;
            case "shortabstract":
                value = content.getShortAbstract();
                break;
            case "department":
                value = content.getDepartment();
                break;
            case "category":
                value = content.getCategory();
                break;
            case "author":
                value = content.getAuthor();
                break;
            case "advertiser":
                value = content.getAdvertiser();
                break;
            case "importance":
                value = content.getImportance();
                break;
            default:
                return null;
        }
        return value != null ? value : "";
    }
}
