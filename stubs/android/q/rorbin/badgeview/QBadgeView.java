/*
 * STAND-IN for the BadgeView library (not served by any registry here): a round coloured
 * TextView laid over its target, which must be a FrameLayout such as a bottom navigation item.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class QBadgeView extends TextView implements Badge {

    private final GradientDrawable background = new GradientDrawable();
    private int gravity = Gravity.END | Gravity.TOP;
    private int offsetX;
    private int offsetY;
    private String badgeText;

    public QBadgeView(Context context) {
        super(context);
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        return applyLayout();
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1;
        this.offsetX = (int) (offsetX * scale);
        this.offsetY = (int) (offsetY * scale);
        return applyLayout();
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    /**
     * The library's QBadgeView wraps any target in a container of its own, placed where the target
     * was; this stub instead casts the target to ViewGroup and adds itself as a child, so a target
     * that is not a ViewGroup throws ClassCastException.
     */
    @Override
    public Badge bindTarget(View targetView) {
        ((ViewGroup) targetView).addView(this);
        return applyLayout();
    }

    @Override
    public Badge setBadgeText(String text) {
        badgeText = text;
        setText(text);
        int size = (int) (getResources().getDisplayMetrics().density * (text == null || text.isEmpty() ? 8 : 16));
        setMinWidth(size);
        setMinHeight(size);
        setVisibility(text == null ? GONE : VISIBLE);
        return applyLayout();
    }

    @Override
    public String getBadgeText() {
        return badgeText;
    }

    private Badge applyLayout() {
        if (getParent() != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
            lp.setMargins(offsetX, offsetY, offsetX, offsetY);
            setLayoutParams(lp);
        }
        return this;
    }
}
