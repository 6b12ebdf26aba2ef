/*
 * Builds and shows a popup window for an instruction message, placed below a given anchor view.
 * Callers set the layout, anchor and optional text, size, background and click listener, then call
 * create, which inflates a fresh view, fills the instruction_message text, works out offsets from
 * the anchor, shows the window and returns it so the caller can dismiss it later. create needs a
 * layout id and an anchor set first.
 */
package mk.app.service.dlna.widge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import mk.app.service.dlna.services.R;
import mk.app.service.util.StringHelper;
import mk.app.service.util.ViewHelper;
import mk.app.service.widget.ICustomWindowBuildable;

public class InstructionWindowBuilder implements ICustomWindowBuildable {

    private final String TAG = InstructionWindowBuilder.class.getSimpleName();

    private Context mContext;

    private String instructionText;

    private int WindowLayoutId;
    private int mWindowWidth, mWindowHeight;

    private Drawable backgroundDrawable = null;

    private View mAnchor;
    /**
     * Packed divisors: the low byte divides the anchor height for the y offset and the bits above
     * it divide the anchor width for the x offset; zero in either part leaves that offset at 0.
     */
    private int mAnchorAlignment;

    private View.OnClickListener mWindowClickListener;

    public InstructionWindowBuilder(Context ctx) {
        mContext = ctx;
        // Default size 240 by 280, passed to PopupWindow as pixels; -1 for either dimension makes
        // create measure the layout instead.
        setWindowDimension(240, 280);
    }

    public InstructionWindowBuilder(Context context, int winLayout) {
        this(context);
        setWindowLayout(winLayout);
    }

    @Override
    public void setWindowLayout(int windowLayout) {
        WindowLayoutId = windowLayout;
    }

    @Override
    public void setWindowDimension(int width, int height) {
        mWindowWidth = width;
        mWindowHeight = height;
    }

    @Override
    public void setWindowBackground(Drawable background) {
        backgroundDrawable = background;
    }

    @Override
    public void setAnchor(View anchor, int alignment) {
        mAnchor = anchor;
        mAnchorAlignment = alignment;
    }

    @Override
    public void setWindowClickListener(View.OnClickListener l) {
        mWindowClickListener = l;
    }

    @Override
    public PopupWindow create() {
        LayoutInflater factory = LayoutInflater.from(mContext);
        View winLayoutView = factory.inflate(WindowLayoutId, null);

        winLayoutView.requestLayout();
        winLayoutView.setOnClickListener(mWindowClickListener);

        if (StringHelper.isStringAvailable(instructionText)) {
            ViewHelper.setViewText(
                    winLayoutView.findViewById(R.id.instruction_message),
                    instructionText);
        }

        // calculate the alignment of x-axis and y-axis
        int yOffset, xOffset;
        yOffset = xOffset = 0;
        // Example: alignment 0x0201 with a 100 by 40 anchor gives yOffset -40 / 1 = -40, lifting
        // the popup to the anchor's top edge, and xOffset 100 / 2 = 50, shifting it right to the
        // anchor's middle.
        int yAlignment = mAnchorAlignment & 0x00ff;
        if (0 != yAlignment) {
            yOffset = -mAnchor.getHeight() / yAlignment;
        }

        int xAlignment = mAnchorAlignment >> 8;
        if (0 != xAlignment) {
            xOffset = mAnchor.getWidth() / xAlignment;
        }

        int width = mWindowWidth;
        int height = mWindowHeight;
        // Measuring with unspecified specs (0, 0) yields the layout's natural size, already in
        // pixels at the screen's density.
        if (-1 == width || -1 == height) {
            // measure the size for layout
            winLayoutView.measure(0, 0);
            // If either dimension is -1, both are replaced by the measured size.
            width = winLayoutView.getMeasuredWidth();
            height = winLayoutView.getMeasuredHeight();
        }
        // Popup the window, and attached it to the anchor

        PopupWindow popupWin = new PopupWindow(winLayoutView, width,
                height, true);

        popupWin.setFocusable(true);
        popupWin.setTouchable(true);
        popupWin.setOutsideTouchable(true);

        // backgroundDrawable, maybe a null pointer.
        if (backgroundDrawable != null) {
            popupWin.setBackgroundDrawable(backgroundDrawable);
        }

        // Showing happens inside create, so each call puts a new window on screen.
        popupWin.showAsDropDown(mAnchor, xOffset, yOffset);

        Log.d(TAG,
                String.format("PopupWindow size:%dx%d, yOffset %d, xOffset %d",
                        width, height, yOffset, xOffset));
        return popupWin;
    }

    public void setInstructions(String instructions) {
        instructionText = instructions;
    }
}
