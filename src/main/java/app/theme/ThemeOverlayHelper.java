/*
 * Wraps a context in a ThemeContextWrapper when the view's attributes name a theme resource, then
 * applies a further style found by a second attribute lookup on top of it. The original context is
 * returned unchanged when no theme is set or when it is already wrapped with the same theme.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import wrapper.ThemeContextWrapper;

public abstract class ThemeOverlayHelper {
    public static final int[] ATTRS_THEME = {16842752, 2130904133};
    public static final int[] ATTRS_ANDROID_THEME = {2130903801};

    public static Context createThemedContext(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray themeAttr = context.obtainStyledAttributes(set, ATTRS_ANDROID_THEME,
                defStyleAttr, defStyleRes);
        // 0 means the attribute was not set, which leads to the early return below.
        int themeResource = themeAttr.getResourceId(0, 0);
        themeAttr.recycle();

        boolean alreadyWrapped = context instanceof ThemeContextWrapper
                && ((ThemeContextWrapper) context).themeResId == themeResource;
        if (themeResource == 0 || alreadyWrapped) {
            return context;
        }

        Context themed = new ThemeContextWrapper(context, themeResource);

        TypedArray ta = context.obtainStyledAttributes(set, ATTRS_THEME);
        int idAttr = ta.getResourceId(0, 0);
        int idTheme = ta.getResourceId(1, 0);
        ta.recycle();
        // Index 0 wins over index 1 when both are set; if neither is set, the wrapper is returned
        // without an extra style.
        int themeId = idAttr != 0 ? idAttr : idTheme;

        if (themeId != 0) {
            themed.getTheme().applyStyle(themeId, true);
        }
        return themed;
    }
}
