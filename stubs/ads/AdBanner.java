/*
 * Stand-in for an ad banner: the free build would show one in its ad slots; this pro build shows
 * none. It is a plain labelled view that serves no ads.
 */
package ads;

import android.content.Context;
import android.widget.TextView;

public class AdBanner extends TextView {

    public AdBanner(Context context) {
        super(context);
        setText("Ad");
    }
}
