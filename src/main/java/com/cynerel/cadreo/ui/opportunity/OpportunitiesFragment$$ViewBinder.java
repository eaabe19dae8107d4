/*
 * Connects an OpportunitiesFragment to its inflated layout. bind looks up eight views by id and
 * stores them in the fragment's package-visible fields, then attaches click listeners to six views
 * that forward to the fragment's handler methods. unbind clears the eight view fields again but
 * leaves the click listeners attached to the views. The fragment starts this through
 * ButterKnife.bind in onCreateView, so the fields are only usable after that call.
 */
package com.cynerel.cadreo.ui.opportunity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

/**
 * The type bound T lets the same binder serve subclasses of the fragment, because every assignment
 * and call goes through target.
 */
public class OpportunitiesFragment$$ViewBinder<T extends com.cynerel.cadreo.ui.opportunity.OpportunitiesFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. findRequiredView fails with the quoted description
    // when an id is missing from source, so every listed id must exist in the layout.
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mList'");
    target.mList = finder.castView(view, R.id.list, "field 'mList'");
    view = finder.findRequiredView(source, R.id.functions_badge, "field 'mFooterFunctionsBadge'");
    target.mFooterFunctionsBadge = finder.castView(view, R.id.functions_badge, "field 'mFooterFunctionsBadge'");
    view = finder.findRequiredView(source, R.id.others_badge, "field 'mFooterOthersBadge'");
    target.mFooterOthersBadge = finder.castView(view, R.id.others_badge, "field 'mFooterOthersBadge'");
    view = finder.findRequiredView(source, R.id.sectors_badge, "field 'mFooterSectorsBadge'");
    target.mFooterSectorsBadge = finder.castView(view, R.id.sectors_badge, "field 'mFooterSectorsBadge'");
    view = finder.findRequiredView(source, R.id.others_layout, "field 'mFooterOthersLayout'");
    target.mFooterOthersLayout = finder.castView(view, R.id.others_layout, "field 'mFooterOthersLayout'");
    view = finder.findRequiredView(source, R.id.locations_badge, "field 'mFooterLocationsBadge'");
    target.mFooterLocationsBadge = finder.castView(view, R.id.locations_badge, "field 'mFooterLocationsBadge'");
    view = finder.findRequiredView(source, R.id.management_badge, "field 'mFooterManagementBadge'");
    target.mFooterManagementBadge = finder.castView(view, R.id.management_badge, "field 'mFooterManagementBadge'");
    view = finder.findRequiredView(source, R.id.salaries_badge, "field 'mFooterSalariesBadge'");
    target.mFooterSalariesBadge = finder.castView(view, R.id.salaries_badge, "field 'mFooterSalariesBadge'");
    // Each DebouncingOnClickListener suppresses rapid repeated clicks before calling the matching
    // fragment method; the clicked view passed to doClick is ignored.
    view = finder.findRequiredView(source, R.id.footer_functions, "method 'onClickFooterFunctions'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onClickFooterFunctions();
        }
      });
    view = finder.findRequiredView(source, R.id.footer_others, "method 'onClickFooterOthers'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onClickFooterOthers();
        }
      });
    view = finder.findRequiredView(source, R.id.footer_sectors, "method 'onClickFooterSectors'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onClickFooterSectors();
        }
      });
    // The locations, management and salaries listeners use the others_* ids, which are different
    // from the *_badge ids bound above.
    view = finder.findRequiredView(source, R.id.others_locations, "method 'onClickFooterLocations'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onClickFooterLocations();
        }
      });
    view = finder.findRequiredView(source, R.id.others_management, "method 'onClickFooterManagement'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onClickFooterManagement();
        }
      });
    view = finder.findRequiredView(source, R.id.others_salaries, "method 'onClickSalaries'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onClickSalaries();
        }
      });
  }

  /**
   * Only the eight view fields are nulled; the listeners stay on the views and still hold target.
   */
  @Override
  public void unbind(T target) {
    target.mList = null;
    target.mFooterFunctionsBadge = null;
    target.mFooterOthersBadge = null;
    target.mFooterSectorsBadge = null;
    target.mFooterOthersLayout = null;
    target.mFooterLocationsBadge = null;
    target.mFooterManagementBadge = null;
    target.mFooterSalariesBadge = null;
  }
}
