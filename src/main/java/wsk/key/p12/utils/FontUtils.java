/*
 * Loads typefaces from the app's asset folder and caches them by asset path in one static table,
 * shared by every instance and by the static helpers. Custom text views go through
 * applyCustomFont, which reads a font name from styled attributes and maps three resource strings
 * to fixed font files. Other callers use getFontFace, which looks up a full font name in a map
 * built from a JSON manifest and falls back to sans-serif. Both paths end in getTypefaceFromCache,
 * so a loaded asset is reused instead of being created again.
 */
package wsk.key.p12.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

@Singleton
public class FontUtils
{
    
    // Constants
    private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
    /**
     * Prefix for every asset path; manifest file names and the hard-coded font files are resolved
     * under it.
     */
    private static String FONT_FOLDER = "fonts/";
    private static String FILE_NAME_KEY = "fileName";
    private static String FONTS_KEY = "fonts";
    private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;
    
    // Static single global cache for typefaces
    private static Hashtable<String, Typeface> _fontCache = new Hashtable<>();
    
    /**
     * Set once the first non-null lookup has built the map. The map is not rebuilt even if reading
     * the manifest failed, so in that case later lookups return the default.
     */
    private boolean _initialized = false;
    
    // <fullFontName, assetPath>
    private Map<String, String> _fontMapping;
    
    @Inject
    public FontUtils()
    {
        _initialized = false;
        _fontMapping = new HashMap<String, String>();
    }
    
    /**
     * Applies custom font type to given TextView
     * 
     * @param textView View that will have the custom font applied to it
     * @param context Context used to read the styled attributes and the font assets
     * @param attrs Provide attributes for a view so that the custom font attribute is read from declared XML
     */
    public static void applyCustomFont(TextView textView, Context context, AttributeSet attrs)
    {
        // Attribute index 0 is the first attribute of the CustomFontTextView styleable, and the
        // array is recycled at the end to hand it back to the system.
        TypedArray attributeArray =
            context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // get the string value from the attribute index value we declared of value 0
        String fontName = attributeArray.getString(0);
        // get desired custom font
        Typeface customFont = selectTypeface(context, fontName);
        // set custom font to Text View
        textView.setTypeface(customFont);
        attributeArray.recycle();
    }
    
    private static Typeface selectTypeface(Context context, String fontName)
    {
        // Names are compared with localized string resources, so the XML value must equal one of
        // them exactly; any other name returns null, and setTypeface accepts null.
        if (fontName.contentEquals(context.getString(R.string.AdobeClean_Light)))
        {
            return getTypefaceFromCache(FONT_FOLDER + "AdobeClean-Light.otf", context);
            
        }
        else if (fontName.contentEquals(context.getString(R.string.AdobeClean_Regular)))
        {
            return getTypefaceFromCache(FONT_FOLDER + "AdobeClean-Regular.otf", context);
            
        }
        else if (fontName.contentEquals(context.getString(R.string.AdobeClean_Bold)))
        {
            return getTypefaceFromCache(FONT_FOLDER + "AdobeClean-Bold.otf", context);
        }
        return null;
    }
    
    public static Typeface getTypefaceFromCache(String fontname, Context context)
    {
        Typeface tf = _fontCache.get(fontname);
        // A failed asset load returns null without caching anything, so the next call for the same
        // path tries again.
        if (tf == null)
        {
            try
            {
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            }
            catch (Exception e)
            {
                return null;
            }
            _fontCache.put(fontname, tf);
        }
        return tf;
    }
    
    /**
     * 
     * @param fontName Full font name. Example: "Minion Pro Regular".
     */
    public Typeface getFontFace(String fontName)
    {
        Typeface typeface;
        
        if (fontName == null)
        {
            typeface = DEFAULT_TYPEFACE;
        }
        else
        {
            if (!_initialized)
            {
                buildFontMap();
                _initialized = true;
            }
            
            // Both the manifest keys and the query are lowercased, so "Serif Book" and "serif
            // book" find the same entry.
            String fontFileName = _fontMapping.get(fontName.toLowerCase());
            if (fontFileName == null)
            {
                typeface = DEFAULT_TYPEFACE;
            }
            else
            {
                typeface = getTypefaceFromCache(fontFileName, MainApplication.getAppContext());
            }
        }
        return typeface;
    }
    
    private void buildFontMap()
    {
        InputStream fontManifest = null;
        try
        {
            fontManifest = MainApplication.getAppContext().getAssets().open(FONT_MANIFEST_PATH);
            
            ObjectMapper mapper = new ObjectMapper();
            // Expects a root object whose fonts member maps each full font name to an object with
            // a fileName field; for example {"fonts":{"Serif Book":{"fileName":"a.otf"}}} yields
            // the entry serif book mapped to fonts/a.otf.
            JsonNode root = mapper.readTree(fontManifest).get(FONTS_KEY);
            
            for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();)
            {
                Map.Entry<String, JsonNode> entry = it.next();
                String fullFontName = entry.getKey().toString();
                JsonNode font = entry.getValue();
                String fileName = FONT_FOLDER + font.path(FILE_NAME_KEY).textValue();
                
                _fontMapping.put(fullFontName.toLowerCase(), fileName);
            }
        }
        catch (IOException e)
        {
            // An unreadable manifest is logged at info level, and the map keeps any entries
            // already added, so names that are missing fall back to the default typeface.
            DpsLog.i(DpsLogCategory.SETTINGS,
                     "Something went wrong when reading the fontManifest file: %s",
                     (Object[])e.getStackTrace());
        }
    }
}
