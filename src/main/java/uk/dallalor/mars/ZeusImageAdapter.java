/*
 * Supplies the rows of a list of named items: each row is a black horizontal layout holding a
 * square icon and a label in the bundled font. The label text and the drawable name both come from
 * the raw item string, by way of its _landing, _feature_, _features and _bearings markers. Bearing
 * items use a compass icon tinted with the brightened average colour of a drawable named by the
 * item's prefix. Every item reports id 0.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZeusImageAdapter extends BaseAdapter {
    Context context;
    String[] items;
    int itemHeight;
    private Typeface fontFace;

    public ZeusImageAdapter(Context c, int itemHeight, String[] items) {
        context = c;
        this.itemHeight = itemHeight;
        this.items = items;
        fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/nasalization-rg.ttf");
    }

    /**
     * Samples every pixelSpacing-th pixel in row-major order, so a 100 by 100 bitmap with spacing
     * 10 averages 1000 pixels; pixelSpacing must be positive, and an empty bitmap leaves n at 0,
     * so the division throws ArithmeticException.
     */
    public int calculateAverageColor(Bitmap bitmap, int pixelSpacing) {
        int R = 0;
        int G = 0;
        int B = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int n = 0;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i += pixelSpacing) {
            int color = pixels[i];
            R += Color.red(color);
            G += Color.green(color);
            B += Color.blue(color);
            n++;
        }
        // Alpha is not averaged; Color.rgb returns an opaque colour.
        return Color.rgb(R / n, G / n, B / n);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Builds a row with an icon and a label for each item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call builds a new row.
        LinearLayout linearLayout = new LinearLayout(this.context);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(Color.BLACK);

        TextView textView = new TextView(context);
        textView.setTypeface(Typeface.create(fontFace, Typeface.NORMAL));
        textView.setHeight(this.itemHeight);
        textView.setTextSize(24);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(Color.WHITE);

        String label = getItem(position);

        // The label rules run in order on the raw item: a "_features" item becomes "Other
        // locations", and a "_bearings" item becomes "Other bearings".
        if (label.contains("_features")) {
            label = "Other locations";
        }

        if (label.contains("_bearings")) {
            label = "Other bearings";
        }

        if (label.contains("_landing_")) {
            // 9 is the length of both "_landing_" and "_feature_", so only the text after the
            // marker is kept: "crater_feature_big crater" becomes "big crater".
            label = label.substring(label.indexOf("_landing_") + 9);
        }

        if (label.contains("_feature_")) {
            label = label.substring(label.indexOf("_feature_") + 9);
        }

        if (label.contains("_landing")) {
            // A trailing marker is dropped: "crater_landing" becomes "crater".
            label = label.replace("_landing", "");
        }

        // Capitalises the first letter only, giving "Big crater"; an empty label here throws
        // StringIndexOutOfBoundsException.
        label = label.substring(0, 1).toUpperCase() + label.substring(1);

        textView.setText("  " + label);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView(context);
        imageView.setMaxHeight(this.itemHeight);
        imageView.setMinimumHeight(this.itemHeight);
        imageView.setMaxWidth(this.itemHeight);
        imageView.setMinimumWidth(this.itemHeight);

        // The drawable name comes from the raw item, not the label: "_landing" and "_features" are
        // removed, "_bearings" items use compass_icon, and a "_feature_" item keeps what comes
        // before the marker, so "crater_feature_big crater" uses "crater".
        String imageName = getItem(position);

        if (getItem(position).contains("_landing")) {
            imageName = getItem(position).replace("_landing", "");
        }

        if (getItem(position).contains("_features")) {
            imageName = getItem(position).replace("_features", "");
        }

        String colorName = "";

        if (getItem(position).contains("_bearings")) {
            imageName = "compass_icon";
            colorName = getItem(position).replace("_bearings", "");
        }

        if (getItem(position).contains("_feature_")) {
            imageName = getItem(position).substring(0, getItem(position).indexOf("_feature_"));
        }

        // Resource names are lower case with underscores, so "Big Crater" looks up "big_crater".
        imageName = imageName.toLowerCase().replace(" ", "_");

        int id = context.getResources()
                .getIdentifier(imageName, "drawable",
                        context.getPackageName());

        // Scaled to a square of itemHeight pixels.
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), id), this.itemHeight, this.itemHeight, true);

        // Only bearing items set colorName; it names a drawable whose average colour tints the
        // icon, so "Blue_bearings" reads the "blue" drawable.
        if (!colorName.equals("")) {
            colorName = colorName.toLowerCase().replace(" ", "_");

            int colorId = context.getResources()
                    .getIdentifier(colorName, "drawable",
                            context.getPackageName());

            Bitmap colorBitmap = BitmapFactory.decodeResource(this.context.getResources(), colorId);

            int color = this.calculateAverageColor(colorBitmap, 10);

            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Moves the value three quarters of the way to full brightness: 0.2 becomes 1 - 0.25 *
            // 0.8 = 0.8, and 1 stays 1.
            hsv[2] = 1 - 0.25f * (1 - hsv[2]); // value component

            color = Color.HSVToColor(hsv);

            Paint paint = new Paint();
            // SRC_IN keeps the icon's alpha and replaces its colour, so the compass shape is
            // painted in the tint.
            ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(filter);

            Canvas canvas = new Canvas(bitmap);
            // Draws the bitmap onto itself through the filter, tinting it in place.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }

        imageView.setImageBitmap(bitmap);
        // Icon first, then label, from left to right.
        linearLayout.addView(imageView);
        linearLayout.addView(textView);

        return linearLayout;
    }

}
