/*
 * Holds the resolved layout of a card as plain public fields: overall size, margins, paddings,
 * four borders, an image, and a metadata group with up to three text fields. Colors are stored as
 * ints, and backgroundColor defaults to 0 in the nested types that have one. The constructor
 * creates a per-instance distillationComplete signal from the static SignalFactory. Static
 * injection must therefore fill that field before any template is built.
 */
package wsk.key.p12.model;

import javax.inject.Inject;

import wsk.key.p12.signal.SignalFactory;

public class DistilledCardTemplate {

    /**
     * Groups up to three text fields, field1 to field3, which stay null until assigned.
     */
    static public class DistilledMetadataGroup {
        public int backgroundColor = 0;
        public CardTemplate.GroupAlignment align;
        public int height;
        public int width;
        public int top;
        public int left;
        public int bottom;
        public int right;
        public int paddingTop;
        public int paddingLeft;
        public int paddingBottom;
        public int paddingRight;
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;
    }

    static public class DistilledTextField {
        public int backgroundColor = 0;




        public CardTemplate.TextAlignment align;
        public String fontFace;
        public int fontColor;
        public float letterSpacing;
        public int fontSize;
        public int addedLineHeight;
        public int width;
        public int marginTop;
        public int marginLeft;
        public int marginBottom;
        public int marginRight;
        public int paddingTop;
        public int paddingLeft;
        public int paddingBottom;
        public int paddingRight;
    }


    static public class DistilledTemplateImage {
        public int backgroundColor = 0;



        public int top;
        public int left;
        public int width;
        public int height;
        public int bottom;
        public int right;
        public boolean isVisible;
        public int overlayColor;
    }


    static public class DistilledBorder {
        public int color;
        public int stroke;
    }

    public int backgroundColor;
    public int width;
    public int height;

    public int marginLeft;
    public int marginTop;
    public int marginBottom;
    public int marginRight;

    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public int internalHeight;
    public int internalWidth;


    /**
     * blueprint, the borders, the image and the metadata group stay null until filled in; the
     * constructor only creates the signal.
     */
    public CardTemplate.CardBlueprint blueprint;
    public DistilledBorder borderTop;
    public DistilledBorder borderRight;
    public DistilledBorder borderBottom;
    public DistilledBorder borderLeft;
    public DistilledTemplateImage image;

    public DistilledMetadataGroup metadataGroup;


    public boolean initialized = false;
    /**
     * Created per instance, so each template has its own signal.
     */
    public SignalFactory.SignalImpl<Void> distillationComplete;

    @Inject
    static SignalFactory _signalFactory;


    /**
     * Reads the static factory, so constructing a template before
     * DistilledCardTemplate$$StaticInjection.inject has run throws NullPointerException.
     */
    public DistilledCardTemplate(){
        distillationComplete = _signalFactory.createSignal();
    }
}
