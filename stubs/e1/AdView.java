// Stand-in for the mobile ads SDK's banner view (see BaseAdView).
package e1;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
