/*
 * Turns Entity Delivery Service JSON responses into descriptor objects by streaming a Jackson
 * JsonParser. Each public parse method creates a parser from the injected factory, steps onto the
 * top-level object and passes it to a private loop. That loop reads a field name, advances to its
 * value and dispatches on the name until END_OBJECT, then sets isShell to false. _parseEntityField
 * handles fields common to all entities and rejects a mismatched entityType. Entries of embedded
 * element lists are flattened into a string map by convertToHashMap and then turned into shell
 * article, collection or banner descriptors by entityType.
 */
package wsk.key.p12.utils;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.BannerDescriptor;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ContentDescriptor;
import wsk.key.p12.model.vo.DownSamplesLinkDescriptor;
import wsk.key.p12.model.vo.ElementsDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.IslandDescriptor;
import wsk.key.p12.model.vo.LayoutDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.model.vo.PublicationDescriptor;

/**
 * Parser to create entity descriptors from an InputStream containing an Entity Delivery Service JSON response.
 */
@Singleton
public class EntityDeliveryServiceParser {
	private static int versionSuffix = 0;
	@Inject
	PreferencesService _preferencesService;
	/**
	 * Creates every JsonParser used by the public parse methods. It is set by field injection
	 * after construction, so an instance built without the injector has a null factory and fails
	 * on its first parse.
	 */
	@Inject
	JsonFactory _jsonFactory;

	@Inject
	public EntityDeliveryServiceParser() {
	}

	/**
	 * JsonParseException is a subclass of IOException, so both catch blocks wrap Jackson and
	 * stream failures alike into EntityDeliveryServiceParserException. Runtime exceptions thrown
	 * by field handlers, such as NumberFormatException or IllegalArgumentException, pass through
	 * unwrapped.
	 */
	public PublicationDescriptor parsePublication(InputStream response) throws EntityDeliveryServiceParserException {
		try {
			JsonParser jp = _jsonFactory.createParser(response);
			jp.nextToken(); // position on beginning of top level object

			PublicationDescriptor pd = _parsePublication(jp);

			jp.close();
			return pd;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	private PublicationDescriptor _parsePublication(JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		PublicationDescriptor pd = new PublicationDescriptor();

		// Loop invariant: each pass starts with the parser on a FIELD_NAME, and every branch must
		// leave it on the last token of that field's value (the scalar itself, or the END_OBJECT
		// or END_ARRAY of a container). Only then does the next nextToken reach the following
		// field name or the closing END_OBJECT. Every field loop in this class relies on the same
		// contract.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName(); // get name of current field
			jp.nextToken(); // move to the value

			// Common entity fields are tried first, so a name such as version or _links never
			// reaches the branches below. An entityType other than publication throws here and
			// aborts the parse.
			if (_parseEntityField(fieldname, jp, pd, "publication")) {
				// Field is handled as a common entity field, do nothing here
			} else if ("title".equals(fieldname)) {
				pd.title = jp.getText();
			} else if ("productIds".equals(fieldname)) {
				pd.productIds = _parseStringArray(jp);
			} else if ("socialSharingEnabled".equals(fieldname)) {
				pd.socialSharingEnabled = jp.getBooleanValue();
			} else { // unknown field -- skip
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
				// skipChildren does nothing on a scalar value and jumps to the matching end token
				// on an object or array, so unknown nested values cannot break the loop invariant.
				jp.skipChildren();
			}
		}

		// Marks the descriptor as fully parsed from its own response, unlike the shells built from
		// embedded lists, which carry only the fields present in the listing.
		pd.isShell = false;
		warnForEmptyFieldsOnDebug(pd);

		return pd;
	}

	public CollectionDescriptor parseCollection(InputStream response) throws EntityDeliveryServiceParserException {
		try {
			// Create JsonParser from response InputStream
			JsonParser jp = _jsonFactory.createParser(response);

			// Position pointer to first token in response
			jp.nextToken();

			// Parse response
			CollectionDescriptor cd = _parseCollection(jp);

			jp.close();
			return cd;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	/**
	 * Array-valued fields (keywords, productIds) and the numeric totalNumberOfItems are matched
	 * before the generic branches. The fallback addFieldAndValueToCollectionDescriptor receives
	 * jp.getText(), which for an array start is only its opening bracket.
	 */
	private CollectionDescriptor _parseCollection(JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		CollectionDescriptor cd = new CollectionDescriptor();

		while (jp.nextToken() != JsonToken.END_OBJECT) {

			String fieldname = jp.getCurrentName();
			jp.nextToken();

			if ("keywords".equals(fieldname)) {
				cd.keywords = _parseStringArray(jp);
			} else if ("productIds".equals(fieldname)) {
				cd.productIds = _parseStringArray(jp);
			} else if ("totalNumberOfItems".equals(fieldname)) {
				// The elements descriptor is created on demand so the count can arrive before or
				// after _embedded. When the embedded elements come as an array, parseElements(jp,
				// ed) reuses an existing cd.elements, and a count that arrives later lands on the
				// descriptor already stored there. For example, totalNumberOfItems 40 followed by
				// an elements array of 20 entries leaves one descriptor holding both.
				if (cd.elements == null) {
					cd.elements = new ElementsDescriptor();
				}
				cd.elements.totalNumberOfItems = jp.getIntValue();
			} else if (_parseEntityField(fieldname, jp, cd, "view")) {
			} else if (addFieldAndValueToCollectionDescriptor(fieldname, jp.getText(), cd)) {
			} else {
				// Unknown field -- skip
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
				// Reached only when neither the entity-field handler nor the collection setter
				// knows the name.
				jp.skipChildren();
			}
		}

		cd.isShell = false;
		warnForEmptyFieldsOnDebug(cd);

		return cd;
	}

	/**
	 * Shared by the streaming collection loop, which passes jp.getText(), and by
	 * hashMapToDescriptor, which passes text collected by convertToHashMap, so every value here is
	 * expected to be a String. Entity fields are checked first, with view as the expected type.
	 * Returns false for an unknown name so callers can try another handler or log and skip it.
	 */
	private boolean addFieldAndValueToCollectionDescriptor(String fieldname, Object value, CollectionDescriptor cd) throws EntityDeliveryServiceParserException {
		boolean handled = true;
		if (addFieldAndValueToEntityDescriptor(fieldname, value, "view", cd)) {}
		else if ("title".equals(fieldname)) {
			cd.title = (String) value;
		} else if ("shortTitle".equals(fieldname)) {
			cd.shortTitle = (String) value;
		} else if ("category".equals(fieldname)) {
			cd.category = (String) value;
		} else if ("abstract".equals(fieldname)) {
			cd.longAbstract = (String) value;
		} else if ("shortAbstract".equals(fieldname)) {
			cd.shortAbstract = (String) value;
		} else if ("department".equals(fieldname)) {
			cd.department = (String) value;
		} else if ("author".equals(fieldname)) {
			cd.author = (String) value;
		} else if ("authorUrl".equals(fieldname)) {
			cd.authorUrl = (String) value;
		} else if ("isAd".equals(fieldname)) {
			// Boolean.valueOf yields true only for the text true in any letter case; anything
			// else, including a null value, gives false.
			cd.isAd = Boolean.valueOf((String) value);
		} else if ("adType".equals(fieldname)) {
			cd.adType = (String) value;
		} else if ("adCategory".equals(fieldname)) {
			cd.adCategory = (String) value;
		} else if ("advertiser".equals(fieldname)) {
			cd.advertiser = (String) value;
		} else if ("importance".equals(fieldname)) {
			cd.importance = (String) value;
		} else if ("socialShareUrl".equals(fieldname)) {
			cd.socialShareUrl = (String) value;
		} else if ("isIssue".equals(fieldname)) {
			cd.isIssue = Boolean.valueOf((String) value);
		} else if ("openTo".equals(fieldname)) {
			cd.openTo = (String) value;
		} else if ("maxSize".equals(fieldname)) {
			// Integer.valueOf needs decimal text, so "25" gives 25. Other text throws
			// NumberFormatException, which the public parse methods neither catch nor wrap.
			cd.maxSize = Integer.valueOf((String) value);
		} else if ("lateralNavigation".equals(fieldname)) {
			// The JSON name lateralNavigation is stored in horizontalNavigation.
			cd.horizontalNavigation = Boolean.valueOf((String) value);
		} else if ("readingPosition".equals(fieldname)) {
			cd.readingPosition = (String) value;
		} else if ("sortValue".equals(fieldname)) {
			cd.sortValue = (String) value;
		} else if ("allowDownload".equals(fieldname)) {
			cd.allowDownload = Boolean.valueOf((String) value);
		} else if ("productIds".equals(fieldname)) {
			cd.productIds = (List<String>) value;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Banner counterpart of the collection setter: it checks for entityType banner and adds
	 * tapAction. Within this class it is called only from hashMapToDescriptor, so banners are
	 * built only from embedded list entries.
	 */
	private boolean addFieldAndValueToBannerDescriptor(String fieldname, Object value, BannerDescriptor bd) throws EntityDeliveryServiceParserException {
		boolean handled = true;
		if (addFieldAndValueToEntityDescriptor(fieldname, value, "banner", bd)) {}
		else if ("title".equals(fieldname)) {
			bd.title = (String) value;
		} else if ("shortTitle".equals(fieldname)) {
			bd.shortTitle = (String) value;
		} else if ("category".equals(fieldname)) {
			bd.category = (String) value;
		} else if ("abstract".equals(fieldname)) {
			bd.longAbstract = (String) value;
		} else if ("shortAbstract".equals(fieldname)) {
			bd.shortAbstract = (String) value;
		} else if ("department".equals(fieldname)) {
			bd.department = (String) value;
		} else if ("author".equals(fieldname)) {
			bd.author = (String) value;
		} else if ("authorUrl".equals(fieldname)) {
			bd.authorUrl = (String) value;
		} else if ("isAd".equals(fieldname)) {
			bd.isAd = Boolean.valueOf((String) value);
		} else if ("adType".equals(fieldname)) {
			bd.adType = (String) value;
		} else if ("adCategory".equals(fieldname)) {
			bd.adCategory = (String) value;
		} else if ("advertiser".equals(fieldname)) {
			bd.advertiser = (String) value;
		} else if ("importance".equals(fieldname)) {
			bd.importance = (String) value;
		} else if ("socialShareUrl".equals(fieldname)) {
			bd.socialShareUrl = (String) value;
		} else if ("tapAction".equals(fieldname)) {
			bd.tapAction = (String) value;
		} else if ("sortValue".equals(fieldname)) {
			bd.sortValue = (String) value;
		} else {
			handled = false;
		}
		return handled;
	}

	public ElementsDescriptor parseElements(InputStream response) throws EntityDeliveryServiceParserException {
		try {
			// Create JsonParser from response InputStream
			final JsonParser jp = _jsonFactory.createParser(response);

			// Position pointer to first token in response
			jp.nextToken();

			// Parse response
			final ElementsDescriptor ed = _parseElements(jp);

			jp.close();
			return ed;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	/**
	 * Reads a standalone elements listing. There is no entityType check here, and _embedded is
	 * handed this same descriptor so that an embedded elements array is stored straight into it.
	 */
	private ElementsDescriptor _parseElements(final JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		final ElementsDescriptor ed = new ElementsDescriptor();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldname = jp.getCurrentName();
			jp.nextToken();

			if ("version".equals(fieldname)) {
				ed.version = jp.getText();
			} else if ("_links".equals(fieldname)) {
				ed.links = _parseLinks(jp);
			} else if ("_embedded".equals(fieldname)) {
				// Passing ed lets parseElements(jp, ed) take its ElementsDescriptor branch and
				// fill ed.elements in place instead of creating another descriptor.
				_parseEmbeddedItems(jp, ed);
			} else if ("totalNumberOfItems".equals(fieldname)) {
				ed.totalNumberOfItems = jp.getIntValue();
			} else { // unknown field -- skip
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
				jp.skipChildren();
			}
		}

		ed.isShell = false;
		warnForEmptyFieldsOnDebug(ed);

		return ed;
	}

	public LayoutDescriptor parseLayout(InputStream response) throws EntityDeliveryServiceParserException {
		try {
			JsonParser jp = _jsonFactory.createParser(response);
			jp.nextToken(); // position on beginning of top level object

			LayoutDescriptor ld = _parseLayout(jp);

			jp.close();
			return ld;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	/**
	 * Margins and gutter are kept as raw text, leaving their units to the consumer. cellsPerLine
	 * and cellAspectRatio use Jackson's numeric getters, which raise a parse error for non-numeric
	 * values; the public methods wrap that error.
	 */
	private LayoutDescriptor _parseLayout(JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		LayoutDescriptor ld = new LayoutDescriptor();

		while (jp.nextToken() != JsonToken.END_OBJECT) {

			String fieldname = jp.getCurrentName();
			jp.nextToken();

			if (_parseEntityField(fieldname, jp, ld, "layout")) {
			} else if ("lateralMargin".equals(fieldname)) {
				ld.lateralMargin = jp.getText();
			} else if ("layoutType".equals(fieldname)) {
				ld.layoutType = jp.getText();
			} else if ("cellsPerLine".equals(fieldname)) {
				ld.cellsPerLine = jp.getIntValue();
			} else if ("cellAspectRatio".equals(fieldname)) {
				ld.cellAspectRatio = jp.getFloatValue();
			} else if ("gutter".equals(fieldname)) {
				ld.gutter = jp.getText();
			} else if ("islands".equals(fieldname)) {
				// _parseIslands expects the value to be an array of island objects.
				ld.islands = _parseIslands(jp);
			} else if ("topMargin".equals(fieldname)) {
				ld.topMargin = jp.getText();
			} else if ("margin".equals(fieldname)) {
				// margin sets both margins to the same text. A lateralMargin or topMargin key that
				// comes after it overrides one of them, so key order in the JSON decides the
				// result.
				ld.lateralMargin = jp.getText();
				ld.topMargin = ld.lateralMargin;
			} else if ("backgroundColor".equals(fieldname)) {
				ld.backgroundColor = ColorUtils.parseColor(jp.getText(), 1.0);
			} else if ("useBackgroundImage".equals(fieldname)) {
				ld.useBackgroundImage = jp.getBooleanValue();
			} else { // unknown field -- skip
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
				jp.skipChildren();
			}
		}

		ld.isShell = false;
		warnForEmptyFieldsOnDebug(ld);

		return ld;
	}

	public CardTemplateDescriptor parseCardTemplate(InputStream response) throws EntityDeliveryServiceParserException {
		try {
			// Create JsonParser from response InputStream
			JsonParser jp = _jsonFactory.createParser(response);

			// Position pointer to first token in response
			jp.nextToken();

			CardTemplateDescriptor ctd = _parseCardTemplate(jp);

			jp.close();
			return ctd;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	public ArticleDescriptor parseArticle(InputStream response) throws EntityDeliveryServiceParserException {
		try {
			JsonParser jp = _jsonFactory.createParser(response);
			jp.nextToken(); // position on beginning of top level object

			ArticleDescriptor ad = _parseArticle(jp);

			jp.close();
			return ad;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	/**
	 * Keywords are read as a string array before the generic branches. Other fields go to the
	 * common entity handler, then to the article string setter, and are skipped if neither knows
	 * them.
	 */
	private ArticleDescriptor _parseArticle(JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		ArticleDescriptor ad = new ArticleDescriptor();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName(); // get name of current field
			jp.nextToken(); // move to the value

			if ("keywords".equals(fieldname)) {
				ad.keywords = _parseStringArray(jp);
			}
			else if ("productIds".equals(fieldname)) {
				// An article's productIds are discarded: skipChildren moves past the array and
				// nothing is stored.
				jp.skipChildren();
			}
			else if (_parseEntityField(fieldname, jp, ad, "article")) {
			}
			else if (addFieldAndValueToArticleDescriptor(fieldname, jp.getText(), ad)) {
			}
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
				jp.skipChildren();
			}
		}

		ad.isShell = false;
		return ad;
	}

	/**
	 * Parses a full card template object: entity fields with cardTemplate as the expected type,
	 * the card size, and the nested template object with its styling. It returns the filled
	 * descriptor even when fields are missing.
	 */
	private CardTemplateDescriptor _parseCardTemplate(JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		final CardTemplateDescriptor ctd = new CardTemplateDescriptor();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken();

			if (_parseEntityField(fieldName, jp, ctd, "cardTemplate")) {
			}
			else if ("cardWidth".equals(fieldName)) {
				ctd.width = parseCardDimension(jp.getText());
			}
			else if ("cardHeight".equals(fieldName)) {
				ctd.height = parseCardDimension(jp.getText());
			}
			else if ("template".equals(fieldName)) {
				parseTemplate(jp, ctd);
			}
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}

		ctd.isShell = false;
		return ctd;
	}

	/**
	 * Maps max-width to the sentinel -1; any other text must be a decimal integer. "320" gives
	 * 320, and a JSON number 320 works too because getText returns its digits. Other text throws
	 * NumberFormatException, which the public parse methods do not wrap.
	 */
	private int parseCardDimension(String value) {
		return value.equals("max-width") ? -1 : Integer.parseInt(value);
	}

	/**
	 * Called with the parser on the template object's START_OBJECT; it consumes the object up to
	 * its END_OBJECT. It writes into ctd.metadataGroup, ctd.borders, ctd.margins and ctd.padding
	 * without creating them, so a new CardTemplateDescriptor must already hold these, with a
	 * border entry for each of the four sides.
	 */
	private void parseTemplate(JsonParser jp, CardTemplateDescriptor ctd) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("layout".equals(fieldName)) {
				ctd.blueprint = CardTemplate.CardBlueprint.parse(jp.getText());
			}
			else if ("image".equals(fieldName)) {
				// A fresh TemplateImage is attached before its fields are read, so a repeated
				// image key replaces the earlier image rather than merging into it.
				final CardTemplateDescriptor.TemplateImage image = new CardTemplateDescriptor.TemplateImage();
				ctd.image = image;
				parseTemplateImage(jp, image);
			}
			else if ("metadata".equals(fieldName)) {
				parseTemplateMetadata(jp, ctd.metadataGroup);
			}
			else if ("background-color".equals(fieldName)) {
				// The current color is passed back into ColorUtils, so background-color and
				// background-opacity both update the same field rather than each replacing it
				// outright.
				ctd.backgroundColor = ColorUtils.setColor(ctd.backgroundColor, jp.getText());
			}
			else if ("background-opacity".equals(fieldName)) {
				ctd.backgroundColor = ColorUtils.setAlpha(ctd.backgroundColor, jp.getDoubleValue());
			}
			else if ("border-left-color".equals(fieldName)) {
				// Color.parseColor throws IllegalArgumentException for text it does not recognise,
				// and that exception reaches callers unwrapped. The border entry for each side
				// must exist, or this dereference throws.
				ctd.borders.get(CardTemplate.Layout.LEFT).color = Color.parseColor(jp.getText());
			}
			else if ("border-left-width".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.LEFT).stroke = jp.getText();
			}
			else if ("border-right-color".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.RIGHT).color = Color.parseColor(jp.getText());
			}
			else if ("border-right-width".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.RIGHT).stroke = jp.getText();
			}
			else if ("border-top-color".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.TOP).color = Color.parseColor(jp.getText());
			}
			else if ("border-top-width".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.TOP).stroke = jp.getText();
			}
			else if ("border-bottom-color".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.BOTTOM).color = Color.parseColor(jp.getText());
			}
			else if ("border-bottom-width".equals(fieldName)) {
				ctd.borders.get(CardTemplate.Layout.BOTTOM).stroke = jp.getText();
			}
			else if ("margin-left".equals(fieldName)) {
				// Margins and padding are stored as raw text per side; a repeated key replaces the
				// earlier value for that side.
				ctd.margins.put(CardTemplate.Layout.LEFT, jp.getText());
			}
			else if ("margin-right".equals(fieldName)) {
				ctd.margins.put(CardTemplate.Layout.RIGHT, jp.getText());
			}
			else if ("margin-top".equals(fieldName)) {
				ctd.margins.put(CardTemplate.Layout.TOP, jp.getText());
			}
			else if ("margin-bottom".equals(fieldName)) {
				ctd.margins.put(CardTemplate.Layout.BOTTOM, jp.getText());
			}
			else if ("padding-left".equals(fieldName)) {
				ctd.padding.put(CardTemplate.Layout.LEFT, jp.getText());
			}
			else if ("padding-right".equals(fieldName)) {
				ctd.padding.put(CardTemplate.Layout.RIGHT, jp.getText());
			}
			else if ("padding-top".equals(fieldName)) {
				ctd.padding.put(CardTemplate.Layout.TOP, jp.getText());
			}
			else if ("padding-bottom".equals(fieldName)) {
				ctd.padding.put(CardTemplate.Layout.BOTTOM, jp.getText());
			}
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}
	}

	/**
	 * Follows the same loop contract as parseTemplate, on the image object. aspect-ratio uses
	 * getDoubleValue, so a non-numeric value raises a Jackson parse error that the public methods
	 * wrap.
	 */
	private void parseTemplateImage(JsonParser jp, CardTemplateDescriptor.TemplateImage image) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("href".equals(fieldName)) {
				image.source = jp.getText();
			}
			else if ("aspect-ratio".equals(fieldName)) {
				image.aspectRatio = jp.getDoubleValue();
			}
			else if ("background-color".equals(fieldName)) {
				image.backgroundColor = ColorUtils.setColor(image.backgroundColor, jp.getText());
			}
			else if ("background-opacity".equals(fieldName)) {
				image.backgroundColor = ColorUtils.setAlpha(image.backgroundColor, jp.getDoubleValue());
			}
			else if ("margin-left".equals(fieldName)) {
				image.margins.put(CardTemplate.Layout.LEFT, jp.getText());
			}
			else if ("margin-right".equals(fieldName)) {
				image.margins.put(CardTemplate.Layout.RIGHT, jp.getText());
			}
			else if ("margin-top".equals(fieldName)) {
				image.margins.put(CardTemplate.Layout.TOP, jp.getText());
			}
			else if ("margin-bottom".equals(fieldName)) {
				image.margins.put(CardTemplate.Layout.BOTTOM, jp.getText());
			}
			else if ("tint-color".equals(fieldName)) {
				// Tint color and tint opacity share overlayColor, in the same way the background
				// keys share backgroundColor.
				image.overlayColor = ColorUtils.setColor(image.overlayColor, jp.getText());
			}
			else if ("tint-opacity".equals(fieldName)) {
				image.overlayColor = ColorUtils.setAlpha(image.overlayColor, jp.getDoubleValue());
			}
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/image field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}
	}

	/**
	 * Fills the MetadataGroup it is given, which is the descriptor's own metadataGroup, so nothing
	 * needs to be assigned back.
	 */
	private void parseTemplateMetadata(JsonParser jp, CardTemplateDescriptor.MetadataGroup metadata) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("content".equals(fieldName)) {
				// content holds an array of text-field objects that are read by position.
				parseTemplateMetadataContent(jp, metadata);
			}
			else if ("background-color".equals(fieldName)) {
				metadata.backgroundColor = ColorUtils.setColor(metadata.backgroundColor, jp.getText());
			}
			else if ("background-opacity".equals(fieldName)) {
				metadata.backgroundColor = ColorUtils.setAlpha(metadata.backgroundColor, jp.getDoubleValue());
			}
			else if ("vertical-align".equals(fieldName)) {
				metadata.align = CardTemplate.GroupAlignment.parse(jp.getText());
			}
			else if ("margin-left".equals(fieldName)) {
				metadata.margins.put(CardTemplate.Layout.LEFT, jp.getText());
			}
			else if ("margin-right".equals(fieldName)) {
				metadata.margins.put(CardTemplate.Layout.RIGHT, jp.getText());
			}
			else if ("margin-top".equals(fieldName)) {
				metadata.margins.put(CardTemplate.Layout.TOP, jp.getText());
			}
			else if ("margin-bottom".equals(fieldName)) {
				metadata.margins.put(CardTemplate.Layout.BOTTOM, jp.getText());
			}
			else if ("padding-left".equals(fieldName)) {
				metadata.padding.put(CardTemplate.Layout.LEFT, jp.getText());
			}
			else if ("padding-right".equals(fieldName)) {
				metadata.padding.put(CardTemplate.Layout.RIGHT, jp.getText());
			}
			else if ("padding-top".equals(fieldName)) {
				metadata.padding.put(CardTemplate.Layout.TOP, jp.getText());
			}
			else if ("padding-bottom".equals(fieldName)) {
				metadata.padding.put(CardTemplate.Layout.BOTTOM, jp.getText());
			}
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/metadata field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}
	}

	/**
	 * Assigns array entries by position: the first object fills field1, the second field2 and the
	 * third field3. From the fourth entry on, the default branch skips the whole object. Because
	 * continue bypasses fieldNum++, the counter stays at 4 and every later entry is skipped too.
	 * An array of five objects therefore fills three fields and skips two.
	 */
	private void parseTemplateMetadataContent(JsonParser jp, CardTemplateDescriptor.MetadataGroup metadata) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		int fieldNum = 1;
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
			switch (fieldNum) {
			case 1:
				metadata.field1 = field;
				break;
			case 2:
				metadata.field2 = field;
				break;
			case 3:
				metadata.field3 = field;
				break;
			default:
				jp.skipChildren();
				continue;
			}

			// After the switch the parser is on the entry's START_OBJECT; this loop reads its keys
			// under the same field-loop contract.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = jp.getCurrentName();
				jp.nextToken();

				if ("text".equals(fieldName)) {
					field.text = jp.getText();
				}
				else if ("font-color".equals(fieldName)) {
					// font-color goes straight through Color.parseColor, so unknown color text
					// throws IllegalArgumentException, unwrapped.
					field.fontColor = Color.parseColor(jp.getText());
				}
				else if ("font-size".equals(fieldName)) {
					field.fontSize = jp.getText();
				}
				else if ("horizontal-align".equals(fieldName)) {
					field.align = CardTemplate.TextAlignment.parse(jp.getText());
				}
				else if ("font-leading".equals(fieldName)) {
					field.leading = jp.getText();
				}
				else if ("letter-spacing".equals(fieldName)) {
					field.letterSpacing = jp.getText();
				}
				else if ("background-color".equals(fieldName)) {
					// Background color and opacity fold into field.backgroundColor, like the other
					// background keys.
					field.backgroundColor = ColorUtils.setColor(field.backgroundColor, jp.getText());
				}
				else if ("background-opacity".equals(fieldName)) {
					field.backgroundColor = ColorUtils.setAlpha(field.backgroundColor, jp.getDoubleValue());
				}
				else if ("margin-left".equals(fieldName)) {
					field.margins.put(CardTemplate.Layout.LEFT, jp.getText());
				}
				else if ("margin-right".equals(fieldName)) {
					field.margins.put(CardTemplate.Layout.RIGHT, jp.getText());
				}
				else if ("margin-top".equals(fieldName)) {
					field.margins.put(CardTemplate.Layout.TOP, jp.getText());
				}
				else if ("margin-bottom".equals(fieldName)) {
					field.margins.put(CardTemplate.Layout.BOTTOM, jp.getText());
				}
				else if ("padding-left".equals(fieldName)) {
					field.padding.put(CardTemplate.Layout.LEFT, jp.getText());
				}
				else if ("padding-right".equals(fieldName)) {
					field.padding.put(CardTemplate.Layout.RIGHT, jp.getText());
				}
				else if ("padding-top".equals(fieldName)) {
					field.padding.put(CardTemplate.Layout.TOP, jp.getText());
				}
				else if ("padding-bottom".equals(fieldName)) {
					field.padding.put(CardTemplate.Layout.BOTTOM, jp.getText());
				}
				else if ("font-face".equals(fieldName)) {
					field.fontFace = jp.getText();
				}
				else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/metadata/content field '" + fieldName + "'!");
					jp.skipChildren();
				}
			}

			fieldNum++;
		}
	}

	/**
	 * Article counterpart of the collection setter, with article as the expected type. It adds
	 * accessState, includeInHome, hideFromBrowsePage and isMigrated, and converts booleans with
	 * Boolean.valueOf, so only the text true in any case yields true.
	 */
	private static boolean addFieldAndValueToArticleDescriptor(String fieldname, Object value, ArticleDescriptor ad) throws EntityDeliveryServiceParserException {
		boolean handled = true;
		if (addFieldAndValueToEntityDescriptor(fieldname, value, "article", ad)) {}
		else if ("title".equals(fieldname)) {
			ad.title = (String) value;
		} else if ("shortTitle".equals(fieldname)) {
			ad.shortTitle = (String) value;
		} else if ("category".equals(fieldname)) {
			ad.category = (String) value;
		} else if ("abstract".equals(fieldname)) {
			ad.longAbstract = (String) value;
		} else if ("shortAbstract".equals(fieldname)) {
			ad.shortAbstract = (String) value;
		} else if ("department".equals(fieldname)) {
			ad.department = (String) value;
		} else if ("author".equals(fieldname)) {
			ad.author = (String) value;
		} else if ("authorUrl".equals(fieldname)) {
			ad.authorUrl = (String) value;
		} else if ("isAd".equals(fieldname)) {
			ad.isAd = Boolean.valueOf((String) value);
		} else if ("adType".equals(fieldname)) {
			ad.adType = (String) value;
		} else if ("adCategory".equals(fieldname)) {
			ad.adCategory = (String) value;
		} else if ("advertiser".equals(fieldname)) {
			ad.advertiser = (String) value;
		} else if ("importance".equals(fieldname)) {
			ad.importance = (String) value;
		} else if ("socialShareUrl".equals(fieldname)) {
			ad.socialShareUrl = (String) value;
		} else if ("accessState".equals(fieldname)) {
			ad.accessState = (String) value;
		} else if ("includeInHome".equals(fieldname)) {
			ad.includeInHome = Boolean.valueOf((String) value);
		} else if ("hideFromBrowsePage".equals(fieldname)) {
			ad.hideFromBrowsePage = Boolean.valueOf((String) value);
		} else if ("sortValue".equals(fieldname)) {
			ad.sortValue = (String) value;
		} else if ("isMigrated".equals(fieldname)) {
			ad.isMigrated = Boolean.valueOf((String) value);
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Expects the parser on the islands array, and each element must be an object. Every object is
	 * appended even when it has no known fields, so the list length equals the array length. top
	 * and left use getIntValue, which fails on non-numeric values.
	 */
	private static ArrayList<IslandDescriptor> _parseIslands(JsonParser jp) throws IOException {
		ArrayList<IslandDescriptor> islandList = new ArrayList<IslandDescriptor>();

		while (jp.nextToken() != JsonToken.END_ARRAY) {
			IslandDescriptor island = new IslandDescriptor();

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				jp.nextToken();

				if ("top".equals(fieldname)) {
					island.top = jp.getIntValue();
				} else if ("left".equals(fieldname)) {
					island.left = jp.getIntValue();
				} else if ("cardType".equals(fieldname)) {
					island.cardType = jp.getText();
				} else { // Unknown field -- skip
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
					jp.skipChildren();
				}
			}

			islandList.add(island);
		}

		return islandList;
	}

	/**
	 * Called with the parser on the _links object; each key becomes a link name. The key
	 * cardTemplates is special: its array of objects becomes a list of shell
	 * CardTemplateDescriptors stored under otherData. Any other link is kept only when its value
	 * is an object, from which href, downSamples and the remaining scalar fields are read. Array
	 * and string values are logged and left out of the result.
	 */
	private HashMap<String, LinkDescriptor> _parseLinks(JsonParser jp) throws JsonParseException, IOException {
		HashMap<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			LinkDescriptor ld = new LinkDescriptor();

			ld.name = jp.getCurrentName();

			if (ld.name.equals("cardTemplates")) {
				final List<CardTemplateDescriptor> cardTemplates = new ArrayList<CardTemplateDescriptor>();

				// Only an array value yields templates. For a scalar value the list stays empty,
				// but the link is still stored.
				if (jp.nextToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						final CardTemplateDescriptor ctd = new CardTemplateDescriptor();

						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final JsonToken token = jp.getCurrentToken();

							if (token == JsonToken.FIELD_NAME) {
								final String fieldName = jp.getCurrentName();
								jp.nextToken();

								// Unknown scalar keys fall through all three checks and are
								// ignored.
								if (fieldName.equals("entityId")) {
									ctd.entityId = jp.getText();
								}

								else if (fieldName.equals("href")){
									// Each href rebuilds ctd.links as a map holding only a self
									// link, and selfHref mirrors that href.
									ctd.links = new HashMap<String, LinkDescriptor>();
									final LinkDescriptor link = new LinkDescriptor();
									link.name = "self";
									link.href = jp.getText();
									ctd.links.put("self", link);
									ctd.selfHref = link.href;
								}

								else if (fieldName.equals("name")) {
									ctd.name = jp.getText();
								}
							} else if (token == JsonToken.START_ARRAY) {
								jp.skipChildren();
							} else if (token == JsonToken.START_OBJECT) {
								jp.skipChildren();
							}
						}

						// These templates are shells: only the id, name and self link from the
						// listing are known.
						ctd.isShell = true;
						cardTemplates.add(ctd);
					}
				}

				// The cardTemplates link has no href; consumers read the list from otherData under
				// the cardTemplates key. The continue skips the generic handling below, whose
				// nextToken would otherwise step past a value that has already been consumed.
				ld.otherData = new HashMap<String, Object>();
				ld.otherData.put("cardTemplates", cardTemplates);
				links.put(ld.name, ld);
				continue;
			}

			final JsonToken nextToken = jp.nextToken();
			if (nextToken == JsonToken.START_ARRAY) {
				// The array is consumed up to its END_ARRAY, and the link is logged and left out
				// of the result map.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// Do nothing, just advance to get out of the array
				}
				DpsLog.w(DpsLogCategory.PARSING, "Malformated links object. Array found for: %s", ld.name);
			} else if (nextToken == JsonToken.VALUE_STRING) {
				// The parser already sits on the string value, so nothing needs skipping; this
				// link is also left out.
				DpsLog.w(DpsLogCategory.PARSING, "Malformated links object. No links object found for: %s", ld.name);
			} else {
				// For an object value, its fields are read until the object's END_OBJECT, and then
				// the link is stored under its name.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final JsonToken token = jp.getCurrentToken();
					if (token == JsonToken.FIELD_NAME) {

						final String fieldName = jp.getCurrentName();
						jp.nextToken();
						if ("href".equals(fieldName)) {
							ld.href = jp.getText();
						} else if ("downSamples".equals(fieldName)) {
							ld.downSamplesDescriptor = _parseDownSamples(jp);
						} else {
							// otherData is created only when an extra field appears. Values are
							// stored as text, so a numeric version becomes a String, which
							// linkToLayoutDescriptor later casts.
							if (ld.otherData == null) {
								ld.otherData = new HashMap<String, Object>();
							}
							ld.otherData.put(fieldName, jp.getText());
						}
					} else if (token == JsonToken.START_ARRAY) {
						jp.skipChildren();
					} else if (token == JsonToken.START_OBJECT) {
						jp.skipChildren();
					}
				}

				links.put(ld.name, ld);
			}
		}

		return links;
	}

	/**
	 * Parses a "downSamples" array of objects with "size" and "href" fields into a map of size to href.
	 */
	private DownSamplesLinkDescriptor _parseDownSamples(JsonParser jp) throws IOException {
		// Returns null when the value is not an array, or when no entry has both size and href.
		// The inner loop visits both the name token and the value token of each field, and
		// getCurrentName returns the field name for both. Whatever is read on the name token is
		// therefore overwritten on the value token: an entry with size 480 and href h ends with
		// size 480 and href h. A repeated size keeps the last href.
		DownSamplesLinkDescriptor dd = null;

		// Sanity check: should always be a START_ARRAY
		if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			// Entries are read while the next token starts an object, so the array's END_ARRAY
			// ends the loop.
			while (jp.nextToken() == JsonToken.START_OBJECT) {
				Integer size = null;
				String href = null;

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					if ("size".equals(fieldName)) {
						size = jp.getValueAsInt();
					} else if ("href".equals(fieldName)) {
						href = jp.getValueAsString();
					} else {
						jp.skipChildren();
					}
				}

				if (size != null && href != null) {
					if (dd == null) {
						dd = new DownSamplesLinkDescriptor();
					}
					if (dd.downSamples == null) {
						dd.downSamples = new HashMap<Integer, String>();
					}
					dd.downSamples.put(size, href);
				}
			}
		}

		return dd;
	}

	/**
	 * Returns null instead of throwing when BaseXmlParser cannot parse the text, after logging a
	 * warning. A bad date leaves the descriptor field null without aborting the parse.
	 */
	private static Date _parseDate(String dateString) {
		Date date = null;
		try {
			date = BaseXmlParser.parseDateString(dateString);
		} catch (ParseException e) {
			DpsLog.w(DpsLogCategory.PARSING, "Error parsing date");
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Called with the parser on the _embedded object; each key is dispatched by its name and by
	 * the runtime type of the descriptor being filled. cardTemplates and the three topLevel keys
	 * throw when the target type cannot hold them. layout and restrictedCollectionsIndex are
	 * stored only on collections.
	 */
	private void _parseEmbeddedItems(JsonParser jp, EntityDescriptor ed) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken();

			ElementsDescriptor elements;

			if ("elements".equals(fieldname)) {
				// For an ElementsDescriptor target the elements are already stored in ed itself,
				// so only a collection needs the assignment below.
				elements = parseElements(jp, ed);

				if (ed instanceof CollectionDescriptor) {
					((CollectionDescriptor) ed).elements = elements;
				}
			} else if ("layout".equals(fieldname)) {
				if (ed instanceof CollectionDescriptor) {
					((CollectionDescriptor) ed).layout = _parseLayout(jp);
				}
			} else if ("cardTemplates".equals(fieldname)) {
				final ArrayList<CardTemplateDescriptor> cardTemplates = new ArrayList<CardTemplateDescriptor>();

				// Reads template objects while the next token starts an object, so the loop ends
				// on the array's END_ARRAY; the value must be an array.
				while (jp.nextToken() == JsonToken.START_OBJECT) {
					final CardTemplateDescriptor template = _parseCardTemplate(jp);
					if (template != null) {
						cardTemplates.add(template);
					} else {
						DpsLog.w(DpsLogCategory.PARSING, "Skipping unknown/problematic cardTemplate");
					}
				}

				if (ed instanceof LayoutDescriptor) {
					((LayoutDescriptor) ed).cardTemplates = cardTemplates;
				}
				else if (ed instanceof CollectionDescriptor) {
					((CollectionDescriptor) ed).cardTemplates = cardTemplates;
				}
				else {
					throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
				}

			} else if ("topLevelContent".equals(fieldname)) {
				// The three topLevel keys share one pattern. The single object is parsed as a
				// shell entity and, when it is content, stored in topLevelContent under the JSON
				// key name, so a publication can hold up to three such entries.
				if (ed instanceof PublicationDescriptor) {
					EntityDescriptor newEntity = _parseElement(jp);
					newEntity.isShell = true;
					if (newEntity instanceof ContentDescriptor) {
						((PublicationDescriptor) ed).topLevelContent.put("topLevelContent", (CollectionDescriptor) newEntity);
					}
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
				}
			} else if ("topLevelTabletContent".equals(fieldname)) {
				if (ed instanceof PublicationDescriptor) {
					EntityDescriptor newEntity = _parseElement(jp);
					newEntity.isShell = true;
					if (newEntity instanceof ContentDescriptor) {
						((PublicationDescriptor) ed).topLevelContent.put("topLevelTabletContent", (CollectionDescriptor) newEntity);
					}
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
				}
			} else if ("topLevelPhoneContent".equals(fieldname)) {
				if (ed instanceof PublicationDescriptor) {
					EntityDescriptor newEntity = _parseElement(jp);
					newEntity.isShell = true;
					if (newEntity instanceof ContentDescriptor) {
						((PublicationDescriptor) ed).topLevelContent.put("topLevelPhoneContent", (CollectionDescriptor) newEntity);
					}
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
				}
			} else if ("restrictedCollectionsIndex".equals(fieldname)) {
				if (ed instanceof CollectionDescriptor) {
					((CollectionDescriptor) ed).restrictedCollectionMap = parseRestrictedCollectionMap(jp);
				}
			} else {
				// Unknown field -- skip
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '" + fieldname + "'!");
				jp.skipChildren();
			}
		}
	}

	/**
	 * Reads an object whose index array holds entityId and metadata pairs into a map from entity
	 * id to metadata text. Entries missing either value are dropped, and a repeated entityId keeps
	 * the last metadata.
	 */
	private HashMap<String, String> parseRestrictedCollectionMap(JsonParser jp) throws IOException {
		final HashMap<String, String> restrictedCollectionMap = new HashMap<String, String>();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("index".equals(fieldName)) {
				// The index value must be an array of objects; each pass reads one entry.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String entityId = null;
					String metadata = null;
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						final String mapEntryFieldName = jp.getCurrentName();
						jp.nextToken();

						if ("entityId".equals(mapEntryFieldName)) {
							entityId = jp.getText();
						}
						else if ("metadata".equals(mapEntryFieldName)) {
							metadata = jp.getText();
						}
						else {
							DpsLog.w(DpsLogCategory.PARSING, "Unrecognized restrictedCollectionsIndex/index field '" + mapEntryFieldName + "'!");
							jp.skipChildren();
						}
					}
					if (entityId != null && metadata != null) {
						restrictedCollectionMap.put(entityId, metadata);
					}
				}
			}
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized restrictedCollectionsIndex field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}

		return restrictedCollectionMap;
	}

	/**
	 * Accepts two shapes: an array of element objects, turned into shell content descriptors, or
	 * an object, parsed by _parseElements into a new ElementsDescriptor. For the array shape the
	 * target is ed itself when it is an ElementsDescriptor. Otherwise it is the collection's
	 * existing elements descriptor when there is one, or a new descriptor.
	 */
	private ElementsDescriptor parseElements(JsonParser jp, EntityDescriptor ed) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		final ElementsDescriptor descriptor;
		final JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.START_ARRAY) {
			final ArrayList<ContentDescriptor> elements = new ArrayList<ContentDescriptor>();

			while (jp.nextToken() == JsonToken.START_OBJECT) {
				final EntityDescriptor newEntity = _parseElement(jp);

				if (newEntity != null) {
					newEntity.isShell = true;

					// Non-content entities and entries of unknown type are logged and left out, so
					// the list can be shorter than the array.
					if (newEntity instanceof ContentDescriptor) {
						elements.add((ContentDescriptor) newEntity);
					}
					else {
						DpsLog.e(DpsLogCategory.PARSING, "Entity in Elements list that is not a Content Entity: %s", newEntity.toString());
					}
				}
				else {
					DpsLog.w(DpsLogCategory.PARSING, "Skipping unknown/problematic element");
				}
			}

			if (ed instanceof ElementsDescriptor) {
				descriptor = (ElementsDescriptor) ed;
			}
			else if (ed instanceof CollectionDescriptor) {
				if (((CollectionDescriptor) ed).elements != null) {
					// Reuse the collection's existing elements descriptor
					descriptor = ((CollectionDescriptor) ed).elements;
				}
				else {
					descriptor = new ElementsDescriptor();
				}
			}
			else {
				descriptor = new ElementsDescriptor();
			}

			// On a reused descriptor, this list replaces any earlier one rather than being
			// appended to it.
			descriptor.elements = elements;
		} else {
			// The object shape always builds a new ElementsDescriptor, so a count stored earlier
			// on a collection's elements is not carried into it.
			descriptor = _parseElements(jp);
		}
		return descriptor;
	}

	/**
	 * Parses one entry of the elements array in a DPS response. The returned descriptor, if any, always has
	 * <code>isShell</code> set to true.
	 */
	private EntityDescriptor _parseElement(JsonParser jp) throws JsonParseException, IOException, EntityDeliveryServiceParserException {
		// Works in two passes: convertToHashMap collects the entry's scalar fields as text plus
		// its _links, then hashMapToDescriptor picks the type from entityType and applies the
		// setters.
		HashMap<String, Object> data = convertToHashMap(jp);
		EntityDescriptor desc = hashMapToDescriptor(data);
		if (desc != null) {
			desc.isShell = true;
		}
		return desc;
	}

	/**
	 * Streaming counterpart of addFieldAndValueToEntityDescriptor that also handles _embedded. The
	 * caller must already have moved the parser onto the value, and true means the field was
	 * consumed. The entityType check makes a response of another type fail; for example, parsing a
	 * view response with parseArticle throws.
	 */
	private boolean _parseEntityField(String fieldName, JsonParser jp, EntityDescriptor desc, String entityType) throws IOException, EntityDeliveryServiceParserException {
		if ("entityType".equals(fieldName)) {
			if (!entityType.equals(jp.getText())) {
				throw new EntityDeliveryServiceParserException("Attempting to parse a JSON response for entity type of " + entityType
						+ " but entity type " + jp.getText() + " was obtained instead");
			}
		}

		else if ("entityName".equals(fieldName)) {
			desc.name = jp.getText();
		}

		else if ("entityId".equals(fieldName)) {
			desc.entityId = jp.getText();
		}

		else if ("version".equals(fieldName)) {
			desc.version = jp.getText();
		}

		else if ("publicationId".equals(fieldName)) {
			desc.publicationId = jp.getText();
		}

		else if ("url".equals(fieldName)) {
			desc.url = jp.getText();
		}

		else if ("published".equals(fieldName)) {
			desc.published = _parseDate(jp.getText());
		}

		else if ("created".equals(fieldName)) {
			desc.created = _parseDate(jp.getText());
		}

		else if ("modified".equals(fieldName)) {
			desc.modified = _parseDate(jp.getText());
		}

		else if ("_links".equals(fieldName)) {
			desc.links = _parseLinks(jp);
			// selfHref prefers the browsePage link, so it can differ from the self link's href.
			desc.selfHref = getSelfHref(desc.links);
		}

		else if ("_embedded".equals(fieldName)) {
			_parseEmbeddedItems(jp, desc);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Returns the browsePage href if that key exists, otherwise the self href. With neither key,
	 * get returns null and the dereference throws NullPointerException, so every parsed _links
	 * object needs one of them with an object value.
	 */
	private static String getSelfHref(Map<String, LinkDescriptor> links) {
		return links.containsKey("browsePage") ? links.get("browsePage").href : links.get("self").href;
	}

	/**
	 * Map-based version, used with values from convertToHashMap or jp.getText(). Every value
	 * except _links is cast to String, and _links must be the map built by _parseLinks. There is
	 * no _embedded branch because convertToHashMap keeps no nested object other than _links.
	 */
	private static boolean addFieldAndValueToEntityDescriptor(String fieldName, Object value, String entityType, EntityDescriptor desc)
			throws EntityDeliveryServiceParserException {
		if ("entityType".equals(fieldName)) {
			if (!entityType.equals(value)) {
				throw new EntityDeliveryServiceParserException("Attempting to parse a JSON response for entity type of " + entityType
						+ " but entity type " + (String) value + " was obtained instead");
			}
		}

		else if ("entityName".equals(fieldName)) {
			desc.name = (String) value;
		}

		else if ("entityId".equals(fieldName)) {
			desc.entityId = (String) value;
		}

		else if ("version".equals(fieldName)) {
			desc.version = (String) value;
		}

		else if ("publicationId".equals(fieldName)) {
			desc.publicationId = (String) value;
		}

		else if ("url".equals(fieldName)) {
			desc.url = (String) value;
		}

		else if ("published".equals(fieldName)) {
			desc.published = _parseDate((String) value);
		}

		else if ("created".equals(fieldName)) {
			desc.created = _parseDate((String) value);
		}

		else if ("modified".equals(fieldName)) {
			desc.modified = _parseDate((String) value);
		}

		else if ("_links".equals(fieldName)) {
			desc.links = (Map<String, LinkDescriptor>) value;
			desc.selfHref = getSelfHref(desc.links);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Called with the parser on an element's START_OBJECT. Scalars are stored as their text, so
	 * true and 12 become strings that the setters convert back. _links becomes a LinkDescriptor
	 * map, while other objects and every array are skipped, and a repeated key keeps its last
	 * value.
	 */
	private HashMap<String, Object> convertToHashMap(JsonParser jp) throws JsonParseException, IOException {
		HashMap<String, Object> data = new HashMap<String, Object>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken();

			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				if ("_links".equals(fieldname)) {
					data.put("_links", _parseLinks(jp));
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized object '" + fieldname + "'!");
					jp.skipChildren();
				}
			} else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				// Arrays are not supported here
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized array '" + fieldname + "'!");
				jp.skipChildren();
			} else { // scalar value
				data.put(fieldname, jp.getText());
			}
		}
		return data;
	}

	/**
	 * Chooses the descriptor class from entityType and feeds every map entry to the matching
	 * setter, ignoring its return value, so unknown keys are dropped silently. An unrecognised
	 * type logs a warning and returns null. Every entry needs an entityType, because without one
	 * map.get returns null and the equals call throws. The entityType check inside the setters
	 * always passes here, since the type was just matched.
	 */
	private EntityDescriptor hashMapToDescriptor(HashMap<String, Object> map) throws EntityDeliveryServiceParserException {
		EntityDescriptor descriptor = null;

		if (map.get("entityType").equals("article")) {
			descriptor = new ArticleDescriptor();

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				addFieldAndValueToArticleDescriptor(entry.getKey(), entry.getValue(), (ArticleDescriptor) descriptor);
			}

		} else if (map.get("entityType").equals("view")) {
			descriptor = new CollectionDescriptor();

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				addFieldAndValueToCollectionDescriptor(entry.getKey(), entry.getValue(), (CollectionDescriptor) descriptor);
			}
		} else if (map.get("entityType").equals("banner")) {
			descriptor = new BannerDescriptor();

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				addFieldAndValueToBannerDescriptor(entry.getKey(), entry.getValue(), (BannerDescriptor) descriptor);
			}
		} else {
			DpsLog.w(DpsLogCategory.PARSING, "Attempting to parse a JSON response for entity type of article or view but entity type "
					+ map.get("entityType") + " was obtained instead");
		}
		return descriptor;
	}

	/**
	 * Expects the parser on START_ARRAY and adds each token's text until END_ARRAY. An empty array
	 * gives an empty list, and numbers are kept as text, so an array of 1 and a gives the strings
	 * 1 and a.
	 */
	private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException {
		ArrayList<String> stringList = new ArrayList<String>();

		while (jp.nextToken() != JsonToken.END_ARRAY) {
			stringList.add(jp.getText());
		}

		return stringList;
	}

	private void warnForEmptyFieldsOnDebug(EntityDescriptor entityDescriptor) {
	}

	/**
	 * Builds a shell LayoutDescriptor from a link entry, reading entityId and version from
	 * otherData, where _parseLinks stored them as text; the link needs a non-null otherData and
	 * href. It adds a self link with the link's href, and a latestVersion link with everything
	 * from the first semicolon removed. For example, a;b gives a, and text with no semicolon is
	 * kept whole.
	 */
	public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
		LayoutDescriptor layoutDescriptor = new LayoutDescriptor();

		layoutDescriptor.entityId = (String) link.otherData.get("entityId");
		layoutDescriptor.version = (String) link.otherData.get("version");

		Map<String, LinkDescriptor> layoutLinks = new HashMap<String, LinkDescriptor>();

		// Set self link
		LinkDescriptor linkDesc = new LinkDescriptor();
		linkDesc.name = "self";
		linkDesc.href = link.href;
		layoutLinks.put("self", linkDesc);
		layoutDescriptor.selfHref = link.href;

		// Set latest version link
		LinkDescriptor linkDesc1 = new LinkDescriptor();
		linkDesc1.name = "latestVersion";
		linkDesc1.href = link.href.split(";")[0]; // Strip everything from the first ';' on
		layoutLinks.put("latestVersion", linkDesc1);

		layoutDescriptor.links = layoutLinks;
		layoutDescriptor.isShell = true;

		return layoutDescriptor;
	}
}
