/*
 * Click handler that passes the fixed string "picture" to the stored clickListener on each click
 * of its view, ignoring which view was clicked.
 */
package com.tp.adx.sdk.ui.views;

import android.view.View;

public final class PictureClickListener implements View.OnClickListener {

  final InnerScrollDetailView detailView;
  final InnerSecondEndCardView.a clickListener;

  public PictureClickListener(
    InnerScrollDetailView detailView,
      InnerSecondEndCardView.a clickListener) {
    this.detailView = detailView;
    this.clickListener = clickListener;
  }

  @Override
  public final void onClick(View v) {
    // A null clickListener is allowed at construction, so such clicks are silently dropped.
    if (clickListener != null) {
      clickListener.a("picture");
    }
  }

}
