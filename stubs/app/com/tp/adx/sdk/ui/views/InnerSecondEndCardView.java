/* Stand-in for a view of the TradPlus ad SDK: only the click callback type that
 * PictureClickListener calls. */
package com.tp.adx.sdk.ui.views;

public class InnerSecondEndCardView {
    public interface a {
        void a(String clickType);
    }
}
