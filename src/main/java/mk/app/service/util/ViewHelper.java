package mk.app.service.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Sets the text or image of a view that may be missing; a view of another kind is left alone.
 */
public class ViewHelper {

    public static void setViewText(View view, String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public static void setViewImageResId(View view, int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
    }
}
