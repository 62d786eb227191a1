/*
 * Static helpers: logging through android.util.Log under the shared tag or a given one, reading a
 * company id out of a location's query, drawing text into a square drawable, and naming the device
 * from its build properties. The helpers keep no state, and only the untagged debug overload calls
 * another of them.
 */
package nl.lansavik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {
    private static final String TAG = "Rework";

    static void debug(String message) {
        debug(TAG, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * The id in the location's "company_id=<id>" parameter, as LaunchActivity.setupUrl writes it;
     * -1 when there is none.
     */
    static long companyIdFromLocation(String location) {
        // The id must come right after ? or &, so "x_company_id=5" does not match. For
        // "/plan?company_id=7", group 1 is "7" and the result is 7. A run of digits too long for a
        // long makes parseLong throw.
        Matcher matcher = Pattern.compile("[?&]company_id=(\\d+)").matcher(location);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1L;
    }

    /**
     * The text, such as a navigation item's icon, drawn in the middle of a square of size dp.
     */
    static Drawable textIcon(Context context, String text, int size) {
        // The size is in dp: 24 at density 2.0 gives a 48-pixel square, and the text size is then
        // 38.4 px.
        int pixels = Math.round(size * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(pixels * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting both descent and ascent and then halving puts the
        // middle of the glyphs at the middle of the square.
        float baseline = (pixels - paint.descent() - paint.ascent()) / 2;
        new Canvas(bitmap).drawText(text, pixels / 2f, baseline, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
