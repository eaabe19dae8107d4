/*
 * Connects the alert detail fragment's fields to views in an inflated layout and routes taps on
 * its header rows to the fragment's click handlers. bind looks up each required id in source
 * through the finder and casts it into the matching target field. On the three header rows it also
 * installs listeners that call the target's methods. unbind clears the same eight fields.
 */
package com.cynerel.cadreo.ui.alert;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class AlertDetailFragment$$ViewBinder<T extends AlertDetailFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the root passed to ButterKnife.bind(this, v). Each lookup finds and casts the view,
   * and fails with the quoted field description if the id is absent or the view has the wrong
   * type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_opportunities, "field 'headerOpportunities' and method 'onClickOpportunities'");
    target.headerOpportunities = finder.castView(view, R.id.header_opportunities, "field 'headerOpportunities'");
    // DebouncingOnClickListener ignores further taps until it re-enables itself through the view's
    // message queue, so a quick double tap calls onClickOpportunities once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickOpportunities();
      }
    });
    view = finder.findRequiredView(source, R.id.header_opportunities_number, "field 'headerOpportunitiesNumber'");
    target.headerOpportunitiesNumber = finder.castView(view, R.id.header_opportunities_number, "field 'headerOpportunitiesNumber'");
    view = finder.findRequiredView(source, R.id.header_nominations, "field 'headerNominations' and method 'onClickNominations'");
    target.headerNominations = finder.castView(view, R.id.header_nominations, "field 'headerNominations'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickNominations();
      }
    });
    view = finder.findRequiredView(source, R.id.header_nominations_number, "field 'headerNominationsNumber'");
    target.headerNominationsNumber = finder.castView(view, R.id.header_nominations_number, "field 'headerNominationsNumber'");
    view = finder.findRequiredView(source, R.id.header_cabinets, "field 'headerCabinets' and method 'onClickCabinets'");
    target.headerCabinets = finder.castView(view, R.id.header_cabinets, "field 'headerCabinets'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickCabinets();
      }
    });
    view = finder.findRequiredView(source, R.id.header_cabinets_number, "field 'headerCabinetsNumber'");
    target.headerCabinetsNumber = finder.castView(view, R.id.header_cabinets_number, "field 'headerCabinetsNumber'");
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.list_refresh, "field 'listRefresh'");
    target.listRefresh = finder.castView(view, R.id.list_refresh, "field 'listRefresh'");
  }

  /**
   * Nulls the eight fields set in bind. The click listeners on the header views are not removed
   * here.
   */
  @Override public void unbind(T target) {
    target.headerOpportunities = null;
    target.headerOpportunitiesNumber = null;
    target.headerNominations = null;
    target.headerNominationsNumber = null;
    target.headerCabinets = null;
    target.headerCabinetsNumber = null;
    target.list = null;
    target.listRefresh = null;
  }
}
