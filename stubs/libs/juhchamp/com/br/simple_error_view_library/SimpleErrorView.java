// Stand-in for the simple error view library (not served here): a plain error panel with a
// message and a retry button, built in code. Written from the app's callers only.
package juhchamp.com.br.simple_error_view_library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical panel: a message ({@link #setLabel}) above a retry button ({@link #setButtonLabel}).
 * It starts hidden unless the layout sets android:visibility; {@link #show()} and
 * {@link #hide()} toggle it and tell the listener.
 */
public class SimpleErrorView extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final TextView labelView;
    private final Button retryButton;
    private SimpleErrorViewListener listener;

    public SimpleErrorView(Context context) {
        this(context, null);
    }

    public SimpleErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retryButton = new Button(context);
        retryButton.setText("Tentar novamente");
        retryButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetryClicked();
            }
        });
        LayoutParams buttonParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = pad / 2;
        addView(retryButton, buttonParams);

        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "visibility") == null) {
            setVisibility(View.GONE);
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public String getLabel() {
        CharSequence text = labelView.getText();
        return text == null ? null : text.toString();
    }

    public void setButtonLabel(String label) {
        retryButton.setText(label);
    }

    public void setViewListeners(SimpleErrorViewListener listener) {
        this.listener = listener;
    }

    public void show() {
        boolean changed = getVisibility() != View.VISIBLE;
        setVisibility(View.VISIBLE);
        if (changed && listener != null) {
            listener.onErrorViewShown();
        }
    }

    public void hide() {
        boolean changed = getVisibility() != View.GONE;
        setVisibility(View.GONE);
        if (changed && listener != null) {
            listener.onErrorViewHidden();
        }
    }

    /** Same as {@link #show()}. */
    public void showError() {
        show();
    }

    /** Same as {@link #hide()}. */
    public void hideError() {
        hide();
    }
}
