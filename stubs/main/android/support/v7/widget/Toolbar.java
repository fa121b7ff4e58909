// Stand-in for the AppCompat library's Toolbar, which no registry here serves: the platform's
// own Toolbar under the AppCompat name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only this constructor, unlike AppCompat's Toolbar.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
