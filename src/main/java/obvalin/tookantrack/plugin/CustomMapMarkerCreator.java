/*
 * Renders map marker images into bitmaps by drawing resources onto a Canvas, converting sizes from
 * dp to pixels with CommonUtils.dptopx. One method stretches any drawable into a pin-sized bitmap.
 * The other paints an ETA callout background and writes the ETA label over it.
 */
package obvalin.tookantrack.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import obvalin.tookantrack.R;
import obvalin.tookantrack.utils.CommonUtils;

public class CustomMapMarkerCreator {


    public static Bitmap createPinMarkerBitmapEnd(final Activity activity, int drawableRes) {
        // The size is fixed at 25 by 50 dp, and the drawable is stretched to fill it whatever its
        // own aspect ratio.
        final Bitmap bitmap = Bitmap.createBitmap(CommonUtils.dptopx(activity, 25),
                CommonUtils.dptopx(activity, 50),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        Drawable drawable = activity.getResources().getDrawable(drawableRes);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * color is a colour resource id, not an ARGB value, because it is resolved through getColor.
     * fontSize is applied in dip units.
     */
    public static Bitmap getTextAssignBitmap(Activity activity, String duration, int fontSize, int color) {

        final Paint paint, strokePaint;
        Rect bounds, boundsBorder;
        int c_padding = 0;
        TextView txtView = new TextView(activity);
        txtView.setText(duration);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        TextView textView = new TextView(activity);
        textView.setText(duration);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        bounds = new Rect();

        // The canvas is 160 by 100 dp; the callout drawable fills all of it, and the label is
        // positioned in dp relative to it.
        Bitmap bitmap = Bitmap.createBitmap(CommonUtils.dptopx(activity, 160),
                CommonUtils.dptopx(activity, 100),
                Bitmap.Config.ARGB_8888);

        paint = txtView.getPaint();
        paint.getTextBounds(duration, 0, txtView.length(), bounds);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(activity.getResources().getColor(color));
        strokePaint = textView.getPaint();
        boundsBorder = new Rect();
        strokePaint.getTextBounds(duration, 0, textView.length(), boundsBorder);
        // Center alignment makes the x coordinate passed to drawText the midpoint of the text
        // instead of its left edge.
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setColor(activity.getResources().getColor(color));
        final Canvas canvas = new Canvas(bitmap);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_eta_callout);
        drawable.setBounds(0, c_padding, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        // An x of 80 dp is half the 160 dp width, so the label is centred horizontally; 30 dp is
        // the y position of the text baseline.
        canvas.drawText(activity.getString(R.string.eta)+" : " + duration, CommonUtils.dptopx(activity, 80), CommonUtils.dptopx(activity, 30), strokePaint);
        return bitmap;
    }
}
