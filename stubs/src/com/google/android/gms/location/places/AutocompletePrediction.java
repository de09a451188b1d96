/* Stand-in for the Google Places API's AutocompletePrediction (play-services-places): one
 * prediction of the Places web service's autocomplete answer. The given style marks the parts of
 * a text that the answer says match the query. */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutocompletePrediction {

    private final JSONObject mPrediction;
    private final JSONObject mFormatting;

    /** prediction is one item of the answer's "predictions". */
    AutocompletePrediction(JSONObject prediction) {
        mPrediction = prediction;
        JSONObject formatting = prediction.optJSONObject("structured_formatting");
        mFormatting = formatting != null ? formatting : new JSONObject();
    }

    public String getPlaceId() {
        return mPrediction.optString("place_id");
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(mPrediction.optString("description"),
                mPrediction.optJSONArray("matched_substrings"), matchStyle);
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(mFormatting.optString("main_text", mPrediction.optString("description")),
                mFormatting.optJSONArray("main_text_matched_substrings"), matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(mFormatting.optString("secondary_text"),
                mFormatting.optJSONArray("secondary_text_matched_substrings"), matchStyle);
    }

    private static CharSequence styled(String text, JSONArray matches, CharacterStyle style) {
        if (style == null || matches == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            int offset = match.optInt("offset");
            styled.setSpan(CharacterStyle.wrap(style), offset, offset + match.optInt("length"),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styled;
    }
}
