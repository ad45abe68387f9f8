/* Stand-in for a view of the TradPlus ad SDK: only the type that PictureClickListener takes. */
package com.tp.adx.sdk.ui.views;

public class InnerScrollDetailView {
}
