package uk.co.lanbetro.core.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.utils.AssetReader;

/**
 * Theme provides access to the data described in the configuration file.
 */
public class Theme {
    /**
     * Lazily created singleton with no synchronisation, so it should be first reached from a
     * single thread.
     */
    private static Theme mInstance;

    private JSONObject mJson;
    private final Map<String, Typeface> mTypefaces = new HashMap<>();
    /**
     * Parses local date-times without a zone, e.g. "2019-05-01T09:30:00"; SimpleDateFormat is not
     * thread-safe, so this shared instance must not be used concurrently.
     */
    private SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);

    public static Theme getInstance() {
        if (mInstance == null) {
            mInstance = new Theme();
        }
        return mInstance;
    }

    private Theme() {
        // Must use getInstance
    }

    /**
     * Parse the theme from the json file at the specified path.
     *
     * @param context  The Context
     * @param filename The name of the theme asset
     * @throws JSONException
     */
    public void configureFromFileInAssets(Context context, String filename) throws JSONException {
        String themeString = AssetReader.readFileAsString(context, filename);
        // Replaces the whole theme, but Typefaces already cached by descriptor are kept.
        mJson = new JSONObject(themeString);
    }

    public void configureFromString(String themeString) throws JSONException {
        mJson = new JSONObject(themeString);
    }

    /**
     * Get a Date for the given key
     *
     * @param key The key to lookup in the theme
     * @return The Date for given key, or null if not found
     */
    public Date getDate(String key) {
        // getString translates the value through the Localiser before it is parsed, so the
        // translated text must still match the date pattern.
        String dateString = getString(key);
        if (dateString != null) {
            try {
                return mDateFormatter.parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get a String for the given key
     *
     * @param key The key to lookup in the theme json
     * @return The String for given key, or null
     */
    public String getString(String key) {
        Object o = getData(key, false);
        if (o instanceof String) {
            String s = (String) o;
            return Localiser.INSTANCE.translate(s);
        }

        return null;
    }

    /**
     * Get a list for the given key
     *
     * @param key The key to lookup in the theme json
     * @return The list for given key, or null
     */
    public <T> List<T> getList(String key, Class<T> itemClass) {
        // Throws ClassCastException if the key holds something other than an array, and
        // NullPointerException if it is absent. Items are cast unchecked, so a wrong itemClass
        // only fails where the caller reads them.
        JSONArray array = (JSONArray) getData(key, false);
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Object obj = array.get(i);
                if (obj instanceof String) {
                    String objString = (String) obj;
                    obj = Localiser.INSTANCE.translate(objString);
                }
                list.add((T) obj);
            } catch (JSONException e) {
                return null;
            }
        }
        return list;
    }

    /**
     * Get a color int for the given color from the colors section
     *
     * @param key The color key to lookup
     * @return The parsed color int
     */
    public int getColor(String key) {
        // A "{name}" value is resolved from the "colors" section; a missing key throws
        // NullPointerException at startsWith. Bare hex is accepted, so "ff0000" becomes "#ff0000".
        String color = getStringLookupValue(getString(key), "colors");
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return Color.parseColor(color);
    }

    /**
     * Get a color int for the given color from the colors section
     *
     * @param primaryColorKey  The Color.ColorKey to lookup
     * @param fallbackColorKey The fallback Color.ColorKey to lookup
     * @return The parsed color int
     */
    public int getColor(String primaryColorKey, String fallbackColorKey) {
        return getColor(getColorKey(primaryColorKey, fallbackColorKey));
    }

    public String getColorKey(String primaryColorKey, String fallbackColorKey) {
        return getColorKey(primaryColorKey, fallbackColorKey, false);
    }

    public String getColorKey(String primaryColorKey, String fallbackColorKey, boolean omitPrimaryCheck) {
        if (primaryColorKey == null) {
            return fallbackColorKey;
        }
        // Only when the section exists is the last segment of the fallback key tried under it,
        // e.g. primary "trails" and fallback "general.text_color" give
        // "sections.trails.text_color".
        if (has(String.format("sections.%s", primaryColorKey))) {
            String[] tokens = fallbackColorKey.split("\\.");
            if (tokens.length == 0) {
                return fallbackColorKey;
            }
            String possibleColorKey = String.format("sections.%s.%s", primaryColorKey, tokens[tokens.length - 1]);
            // omitPrimaryCheck returns the section key even if that colour is absent, so a later
            // lookup of it can fail.
            if (omitPrimaryCheck || has(possibleColorKey)) {
                return possibleColorKey;
            }
        }

        return fallbackColorKey;
    }

    /**
     * Get a color String for the given color from the colors section
     *
     * @param key The color key to lookup
     * @return The color string prefixed with "#"
     */
    public String getColorString(String key) {
        String color = getStringLookupValue(getString(key), "colors");
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    /**
     * Get a Typeface for the given key
     *
     * @param key The key to lookup in the theme json
     * @return The Typeface for given key, or null
     */
    public Typeface getTypeface(Context context, String key) {
        String fontSizeAndTypeface = getString(key);
        if (fontSizeAndTypeface == null) {
            return null;
        }

        // The value has the form "size:font", e.g. "16:{bold}"; a value without a colon throws
        // ArrayIndexOutOfBoundsException.
        return getTypefaceFromDescriptor(context, getStringLookupValue(TextUtils.split(fontSizeAndTypeface, ":")[1], "fonts"));
    }

    private Typeface getTypefaceFromDescriptor(Context context, String fontDescriptor) {
        // Resolved a second time here because setFontStyle passes raw "{style}" descriptors that
        // have not been looked up yet.
        fontDescriptor = getStringLookupValue(fontDescriptor, "fonts");

        // Cache key is the resolved descriptor, so different keys naming the same font share one
        // Typeface.
        Typeface typeface = mTypefaces.get(fontDescriptor);
        if (typeface == null) {
            typeface = createTypeface(context, fontDescriptor);
            mTypefaces.put(fontDescriptor, typeface);
        }

        return typeface;
    }

    private Typeface createTypeface(Context context, String fontDescriptor) {

        Typeface typeface = null;

        // An underscore marks a font resource name in res/font; anything else is one of the
        // built-in style names.
        if (fontDescriptor.contains("_")) {
            int family = context.getResources().getIdentifier(fontDescriptor, "font", context.getPackageName());
            typeface = family == 0 ? null : ResourcesCompat.getFont(context, family);
        } else {
            switch (fontDescriptor) {
                case "light":
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                    break;
                case "bold":
                    typeface = Typeface.create("sans-serif", Typeface.BOLD);
                    break;
                case "italic":
                    typeface = Typeface.create("sans-serif", Typeface.ITALIC);
                    break;
            }
        }

        // Unknown names, a missing font resource, or an empty switch result all fall back to
        // regular sans-serif.
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }

        return typeface;

    }

    /**
     * Get a font size in pixels for a given key, treating the theme value as dp
     *
     * @param key The key to lookup in the theme json
     * @return The TextSize for the key
     */
    public int getFontSizeDp(Context context, String key) {
        // Uses the size part of "size:font"; a non-numeric size throws NumberFormatException, and
        // a missing key throws as well.
        return dpToPixels(context, Integer.valueOf(TextUtils.split(getString(key), ":")[0]));
    }

    public float getFontSize(String key) {
        return Integer.valueOf(TextUtils.split(getString(key), ":")[0]);
    }

    public void setFontSizeSp(String key, TextView textView) {
        float fontSize = getFontSize(key);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void setFontSizeSp(String key, Button button) {
        float fontSize = getFontSize(key);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }


    /**
     * Get an int for the given key
     *
     * @param key The key to lookup in the theme json
     * @return The int for key or 0
     */
    public int getInt(String key) {
        Object o = getData(key, false);
        // Only whole JSON numbers arrive as Integer; a decimal value such as 1.5 yields 0 rather
        // than being truncated.
        if (o instanceof Integer) {
            return (Integer) o;
        }

        return 0;
    }

    /**
     * Get a double for the given key
     *
     * @param key The key to lookup in the theme json
     * @return The double for key or 0
     */
    public double getDouble(String key) {
        Object o = getData(key, false);
        if (o instanceof Double) {
            return (Double) o;
        }
        if (o instanceof Integer) {
            Integer i = (Integer) o;
            return (double) i;
        }

        return 0;
    }

    /**
     * Get a float for the given key
     *
     * @param key The key to lookup in the theme json
     * @return The float for key or 0
     */
    public float getFloat(String key) {
        Object o = getData(key, false);
        if (o instanceof Double) {
            return ((Double) o).floatValue();
        }
        if (o instanceof Integer) {
            Integer i = (Integer) o;
            return (float) i;
        }

        return 0;
    }

    /**
     * Get a boolean for the specified key
     *
     * @param key The key to lookup in the theme json
     * @return The boolean value for key, or false
     */
    public boolean getBoolean(String key) {
        // Errors are silenced here, so an absent key reads as false without a stack trace.
        Object o = getData(key, true);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }

        return false;
    }

    /***
     * Get the int res id to an asset under the res/raw directory of the application
     * @param context The Context
     * @param filename The name of the resource
     * @return Integer value for the resource
     */
    public int getRawResourceFromFilename(Context context, String filename) {
        if (filename == null) {
            return 0;
        }

        // Everything after the first dot is dropped, so "intro.v2.mp3" looks up "intro";
        // getIdentifier returns 0 when nothing matches.
        String rawResource = filename.split("\\.")[0];
        return context.getResources().getIdentifier(rawResource, "raw", context.getPackageName());
    }

    /***
     * Get the int res id to an asset under the res/drawable directory of the application
     * @param context The Context
     * @param filename The name of the resource
     * @return Integer value for the resource
     */
    public int getDrawableResourceFromFilename(Context context, String filename) {
        if (filename == null) {
            return 0;
        }

        //We strip the filename extension as Android resources do not support filenames with dots
        String drawable = filename.split("\\.")[0];
        return context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
    }

    /***
     * Get the int res id for a resource specified with the given key
     * @param context The Context
     * @param key The key for the resouce filename
     * @return Integer value for the resource
     */
    public int getDrawableResource(Context context, String key) {
        //Return 0 if exception thrown
        try {
            return getDrawableResourceFromFilename(context, getString(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The value is a comma list of "name=value" pairs; an entry without "=" that matches the key
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getValueForKey(String list, String key) {
        String drawableString = getString(list);

        //Split the string
        String[] entries = drawableString.split(",");

        for (String entry : entries) {
            //Split the entry
            String[] mapping = entry.split("=");

            if (key.equals(mapping[0])) {
                return mapping[1];
            }
        }

        return null;
    }

    public String getStringLookupValue(String input, String lookupSection) {
        // Only values wrapped in braces are references; "{primary}" with section "colors" becomes
        // a lookup of "colors.primary". A null input throws.
        if (!input.startsWith("{")) {
            return input;
        }

        //Trim off the braces
        input = input.substring(1, input.length() - 1);
        input = String.format("%s.%s", lookupSection, input);
        return getString(input);
    }

    /**
     * Check whether the theme has data for the specified key
     *
     * @param key The key to lookup
     * @return true if data exists for the key
     */
    public boolean has(String key) {
        Object data = getData(key, true);
        return data != null;
    }

    /**
     * Get the data object for the given key
     *
     * @param key      The key to use for searching the json
     * @param quietErr To indicate whether to swallow any exceptions
     * @return The object stored at key, or null
     */
    public Object getData(String key, boolean quietErr) {
        // Dotted keys walk nested objects; if a non-object is met before the path ends, the loop
        // stops and that intermediate value is returned instead of null.
        if (key.contains(".")) {
            Object obj = mJson;
            for (String k : key.split("\\.")) {
                if (!(obj instanceof JSONObject)) {
                    break;
                }
                JSONObject json = (JSONObject) obj;
                try {
                    obj = json.get(k);
                } catch (JSONException e) {
                    if (!quietErr) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }
            return obj;
        } else {
            try {
                // Top-level misses are always silent regardless of quietErr.
                return mJson.get(key);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    // support methods
    public void applyColorToTextView(String colorKey, TextView textView) {
        textView.setTextColor(getColor(colorKey));
    }

    public void applyColorToView(String colorKey, View view) {
        view.setBackgroundColor(getColor(colorKey));
    }

    public void applyTintToImage(String colorKey, ImageView imageView) {
        imageView.setColorFilter(getColor(colorKey));
    }

    public ColorStateList generateColorStateList(String normalColourKey, String selectedColorKey) {
        int normalColour = getColor(normalColourKey);
        int hilightedColour = getColor(selectedColorKey);

        // ColorStateList uses the first matching state set, and state_enabled matches almost every
        // enabled view, so pressed comes first for the highlighted colour to show.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}  // unchecked
        };

        int[] colors = new int[]{
                hilightedColour,
                normalColour,
                normalColour,
                normalColour
        };

        return new ColorStateList(states, colors);
    }

    public void applyColorsToView(String normalColorId, String hilightedColourKey, View view) {
        ViewCompat.setBackgroundTintList(view, generateColorStateList(normalColorId, hilightedColourKey));
    }

    public int dpToPixels(Context context, int dp) {
        // Result is truncated toward zero, e.g. 10dp at density 1.5 gives 15px and 5dp at 1.33
        // gives 6px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void themeButton(Button button, String sectionName) {
        String section = sectionName;
        if (section == null) {
            // The section is a key prefix, so a custom value must end with its own separator, e.g.
            // "general.ui_button_primary_".
            section = "general.ui_button_primary_";
        }

        //Theme the background
        String normalColourKey = section + "normal_color";
        String hilightedColourKey = section + "highlighted_color";
        applyColorsToView(normalColourKey, hilightedColourKey, button);

        //Font style
        String textColourKey = section + "text_color";
        int textColour = getColor(textColourKey);
        button.setTextColor(textColour);
        // Overrides any typeface set earlier on the button with the "{normal}" font.
        setFontStyle(FontStyle.REGULAR, button);
    }


    public void setFont(String textTypefaceKey, TextView textView) {
        Typeface typeface = getTypeface(textView.getContext(), textTypefaceKey);
        textView.setTypeface(typeface);
        setFontSizeSp(textTypefaceKey, textView);
    }

    public void setFont(String textTypefaceKey, Button button) {
        Typeface typeface = getTypeface(button.getContext(), textTypefaceKey);
        button.setTypeface(typeface);
        setFontSizeSp(textTypefaceKey, button);
    }

    public void setFontStyle(FontStyle fontStyle, TextView textView) {
        String fontStyleKey = getDescriptorFromFontStyle(fontStyle);
        Typeface typeface = getTypefaceFromDescriptor(textView.getContext(), fontStyleKey);
        textView.setTypeface(typeface);
    }

    public void setFontStyle(FontStyle fontStyle, Button button) {
        String fontStyleKey = getDescriptorFromFontStyle(fontStyle);
        Typeface typeface = getTypefaceFromDescriptor(button.getContext(), fontStyleKey);
        button.setTypeface(typeface);
    }

    private String getDescriptorFromFontStyle(FontStyle fontStyle) {
        String fontStyleKey;
        switch (fontStyle) {
            case BOLD:
                fontStyleKey = "{bold}";
                break;
            case ITALIC:
                fontStyleKey = "{italic}";
                break;
            default:
                // REGULAR maps to "normal", which is not a built-in name, so unless the fonts
                // section defines it the default sans-serif is used.
                fontStyleKey = "{normal}";
                break;
        }

        return fontStyleKey;
    }

    public Spannable getSpannable(Context context, String input, String typefaceKey) {
        SpannableString spannable = new SpannableString(input);
        if (getTypeface(context, typefaceKey) != null) {
            spannable.setSpan(new CustomTypefaceSpan(getTypeface(context, typefaceKey)), 0, spannable.length(), 0);
            // AbsoluteSizeSpan is given pixels here, since getFontSizeDp has already converted the
            // dp value.
            spannable.setSpan(new AbsoluteSizeSpan(getFontSizeDp(context, typefaceKey)), 0, spannable.length(), 0);
        }

        return spannable;
    }

    public void applyToTextView(TextView textView, String textFontKey, String textColorKey) {
        setFont(textFontKey, textView);
        applyColorToTextView(textColorKey, textView);
    }
}
