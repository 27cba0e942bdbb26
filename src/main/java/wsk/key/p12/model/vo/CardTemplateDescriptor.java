/*
 * Describes a card template's box model: its size in cells, a blueprint, an optional image, a
 * three-field metadata group, colours, and per-side borders, margins and padding. Every per-side
 * map is an EnumMap keyed by CardTemplate.Layout, so iteration follows the enum's declaration
 * order and null keys are refused. Apart from borders, the per-side maps start empty, so a side
 * without an entry simply has no value.
 */
package wsk.key.p12.model.vo;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import wsk.key.p12.model.CardTemplate;

/**
 * A card template as the delivery service describes it. The nested parts are stored with the
 * card template row, so they are Serializable. Sizes stay as the service's text (e.g. "10px",
 * "5%") until a template is distilled for a matrix.
 */
public class CardTemplateDescriptor extends EntityDescriptor {

	/**
	 * One side's border: a colour int and its stroke, kept as the service's text.
	 */
	public static class Border implements Serializable {
		private static final long serialVersionUID = 1L;
		public int color;
		public String stroke;
	}

	/**
	 * The card image and its colours. Its margins start empty and are filled per side as given.
	 */
	public static class TemplateImage implements Serializable {
		private static final long serialVersionUID = 1L;
		public String source;
		public double aspectRatio;
		public int backgroundColor;
		public int overlayColor;
		public Map<CardTemplate.Layout, String> margins = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);
	}

	/**
	 * One text line of the metadata group. fontSize, leading, letterSpacing and the per-side sizes
	 * keep the service's unit text.
	 */
	public static class TextField implements Serializable {
		private static final long serialVersionUID = 1L;
		public String text;
		public int fontColor;
		public String fontSize;
		public CardTemplate.TextAlignment align;
		public String leading;
		public String letterSpacing;
		public int backgroundColor;
		public String fontFace;
		public Map<CardTemplate.Layout, String> margins = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);
		public Map<CardTemplate.Layout, String> padding = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);
	}

	/**
	 * Up to three text fields, each null until set. The group has its own background, alignment
	 * and spacing.
	 */
	public static class MetadataGroup implements Serializable {
		private static final long serialVersionUID = 1L;
		public TextField field1;
		public TextField field2;
		public TextField field3;
		public int backgroundColor;
		public CardTemplate.GroupAlignment align;
		public Map<CardTemplate.Layout, String> margins = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);
		public Map<CardTemplate.Layout, String> padding = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);
	}

	/** In cells; -1 for "max-width" (the whole row). */
	public int width;
	/** In cells. */
	public int height;
	public CardTemplate.CardBlueprint blueprint;
	public TemplateImage image;
	/**
	 * Created eagerly, so readers need not null-check the group itself, though its three fields
	 * start null.
	 */
	public MetadataGroup metadataGroup = new MetadataGroup();
	public int backgroundColor;
	/** One entry per side, always present. */
	public Map<CardTemplate.Layout, Border> borders = new EnumMap<CardTemplate.Layout, Border>(CardTemplate.Layout.class);
	public Map<CardTemplate.Layout, String> margins = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);
	public Map<CardTemplate.Layout, String> padding = new EnumMap<CardTemplate.Layout, String>(CardTemplate.Layout.class);

	/**
	 * Puts a default Border under every Layout value, which keeps the one-entry-per-side rule. A
	 * new Layout constant gets its entry here without any other change.
	 */
	public CardTemplateDescriptor() {
		for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
			borders.put(side, new Border());
		}
	}
}
