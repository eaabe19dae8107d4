/*
 * Binds FavoritesFragment's annotated fields to views found in the given source and wires four
 * footer clicks to the fragment's handler methods. unbind nulls the same six fields so the
 * fragment no longer holds its views. Each findRequiredView call fails with an error naming the
 * field when its id is absent, so the layout must keep all six ids.
 */
package com.cynerel.cadreo.ui.user;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class FavoritesFragment$$ViewBinder<T extends com.cynerel.cadreo.ui.user.FavoritesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used only in the error message raised when the id is missing from
    // the source.
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    target.message = finder.castView(view, R.id.message, "field 'message'");
    view = finder.findRequiredView(source, R.id.footer_opportunities, "field 'opportunitiesButton' and method 'onClickOpportunities'");
    target.opportunitiesButton = finder.castView(view, R.id.footer_opportunities, "field 'opportunitiesButton'");
    // DebouncingOnClickListener drops a second click that arrives before the first has finished
    // dispatching, so a quick double tap does not toggle the filter twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickOpportunities();
      }
    });
    view = finder.findRequiredView(source, R.id.footer_recrutment_agencies, "field 'recruitmentAgenciesButton' and method 'onClickAgencies'");
    target.recruitmentAgenciesButton = finder.castView(view, R.id.footer_recrutment_agencies, "field 'recruitmentAgenciesButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickAgencies();
      }
    });
    view = finder.findRequiredView(source, R.id.footer_nominations, "field 'nominationsButton' and method 'onClickNominations'");
    target.nominationsButton = finder.castView(view, R.id.footer_nominations, "field 'nominationsButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickNominations();
      }
    });
    view = finder.findRequiredView(source, R.id.footer_news, "field 'newsButton' and method 'onClickNews'");
    target.newsButton = finder.castView(view, R.id.footer_news, "field 'newsButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickNews();
      }
    });
  }

  /**
   * Only the fragment's references are cleared; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.list = null;
    target.message = null;
    target.opportunitiesButton = null;
    target.recruitmentAgenciesButton = null;
    target.nominationsButton = null;
    target.newsButton = null;
  }
}
