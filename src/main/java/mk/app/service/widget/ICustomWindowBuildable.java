package mk.app.service.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Builds a popup window from a layout, anchored to a view.
 */
public interface ICustomWindowBuildable {
    void setWindowLayout(int windowLayout);

    void setWindowDimension(int width, int height);

    void setWindowBackground(Drawable background);

    void setAnchor(View anchor, int alignment);

    void setWindowClickListener(View.OnClickListener listener);

    PopupWindow create();
}
