package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.util.UZUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom button built from a page style: a rounded, bordered background with pictures and texts
 * laid over it. Each entry of "pics" and "texts" is placed by "x", "y", "w" and "h" in dp inside the
 * button (a missing "w" or "h" fills the button). A tap reports the button's code.
 */
public class ImageTextButton extends FrameLayout {
    private final GradientDrawable mBackground = new GradientDrawable();
    private int mStrokeWidth;
    private int mStrokeColor;
    private int mCode;
    private OnActionListener mListener;

    public ImageTextButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("code", mCode);
                        mListener.onClick(result);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /** Each entry: "url", an http(s) url or a path in the app's assets. */
    public void setImageView(JSONArray pics) throws JSONException {
        if (pics == null) {
            return;
        }
        for (int i = 0; i < pics.length(); i++) {
            JSONObject pic = pics.getJSONObject(i);
            String url = pic.optString("url", "");
            SmartImageView image = new SmartImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (url.startsWith("http")) {
                image.setImageUrl(url);
            } else {
                image.setImageBitmap(AssetUtil.getInstance().getBitmap(url));
            }
            addView(image, layoutParams(pic));
        }
    }

    /** Each entry: "text", "color" (default white) and "size" in sp (default 14), centred in its box. */
    public void setTextView(JSONArray texts) throws JSONException {
        if (texts == null) {
            return;
        }
        for (int i = 0; i < texts.length(); i++) {
            JSONObject item = texts.getJSONObject(i);
            TextView text = new TextView(getContext());
            text.setText(item.optString("text", ""));
            text.setTextColor(Color.parseColor(item.optString("color", "#FFFFFF")));
            text.setTextSize(item.optInt("size", 14));
            text.setGravity(Gravity.CENTER);
            addView(text, layoutParams(item));
        }
    }

    private LayoutParams layoutParams(JSONObject item) {
        int w = item.has("w") ? UZUtility.dipToPix(getContext(), item.optInt("w")) : LayoutParams.MATCH_PARENT;
        int h = item.has("h") ? UZUtility.dipToPix(getContext(), item.optInt("h")) : LayoutParams.MATCH_PARENT;
        LayoutParams params = new LayoutParams(w, h);
        params.leftMargin = UZUtility.dipToPix(getContext(), item.optInt("x", 0));
        params.topMargin = UZUtility.dipToPix(getContext(), item.optInt("y", 0));
        return params;
    }

    /**
     * Sets the background colour with its opacity scaled by alpha (0 to 1), and the code a tap
     * reports.
     */
    public void setBackgrundColor(String color, float alpha, int code) {
        mCode = code;
        int c = Color.parseColor(color);
        mBackground.setColor(Color.argb(Math.round(Color.alpha(c) * alpha), Color.red(c), Color.green(c), Color.blue(c)));
        setBackground(mBackground);
    }

    public void setRadius(int radius) {
        mBackground.setCornerRadius(radius);
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public interface OnActionListener {
        void onClick(JSONObject result);
    }
}
