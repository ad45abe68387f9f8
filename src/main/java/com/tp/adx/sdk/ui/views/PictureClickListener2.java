/*
 * Click handler that forwards each click as the fixed string "picture" to the stored
 * clickListener, whatever the clicked view.
 */
package com.tp.adx.sdk.ui.views;

import android.view.View;

public final class PictureClickListener2 implements View.OnClickListener {

  final InnerScrollDetailView detailView;
  final InnerSecondEndCardView.a clickListener;

  public PictureClickListener2(
      InnerScrollDetailView detailView,
      InnerSecondEndCardView.a clickListener) {
    this.detailView = detailView;
    this.clickListener = clickListener;
  }

  @Override
  public final void onClick(View v) {
    // With a null clickListener, clicks do nothing and no exception is raised.
    if (clickListener != null) {
      clickListener.a("picture");
    }
  }

}
