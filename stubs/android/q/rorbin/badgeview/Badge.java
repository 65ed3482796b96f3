/*
 * STAND-IN for the BadgeView library (not served by any registry here): a badge over a view.
 */
package q.rorbin.badgeview;

public interface Badge {

    Badge setBadgeGravity(int gravity);

    /**
     * Offsets from the badge's gravity edges, in dp when isDpValue.
     */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setBadgeBackgroundColor(int color);

    Badge bindTarget(android.view.View targetView);

    /**
     * null hides the badge, "" shows a dot, any other text shows that text.
     */
    Badge setBadgeText(String text);

    String getBadgeText();
}
