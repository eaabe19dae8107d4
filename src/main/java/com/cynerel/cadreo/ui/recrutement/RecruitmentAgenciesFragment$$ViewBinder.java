/*
 * Copies the eight views of RecruitmentAgenciesFragment's layout into its fields and clears them
 * again. bind looks up each view by id in the given source through the ButterKnife finder and
 * casts it to the field's type, and unbind sets the same fields back to null.
 */
package com.cynerel.cadreo.ui.recrutement;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cynerel.cadreo.R;

public class RecruitmentAgenciesFragment$$ViewBinder<T extends RecruitmentAgenciesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.footer_functions, "field 'mFooterFunctions'");
    target.mFooterFunctions = finder.castView(view, R.id.footer_functions, "field 'mFooterFunctions'");
    view = finder.findRequiredView(source, R.id.functions_badge, "field 'mFooterFunctionsBadge'");
    target.mFooterFunctionsBadge = finder.castView(view, R.id.functions_badge, "field 'mFooterFunctionsBadge'");
    view = finder.findRequiredView(source, R.id.footer_locations, "field 'mFooterLocations'");
    target.mFooterLocations = finder.castView(view, R.id.footer_locations, "field 'mFooterLocations'");
    view = finder.findRequiredView(source, R.id.locations_badge, "field 'mFooterLocationsBadge'");
    target.mFooterLocationsBadge = finder.castView(view, R.id.locations_badge, "field 'mFooterLocationsBadge'");
    view = finder.findRequiredView(source, R.id.footer_sectors, "field 'mFooterSectors'");
    target.mFooterSectors = finder.castView(view, R.id.footer_sectors, "field 'mFooterSectors'");
    view = finder.findRequiredView(source, R.id.sectors_badge, "field 'mFooterSectorsBadge'");
    target.mFooterSectorsBadge = finder.castView(view, R.id.sectors_badge, "field 'mFooterSectorsBadge'");
    view = finder.findRequiredView(source, R.id.search, "field 'mSearch'");
    target.mSearch = finder.castView(view, R.id.search, "field 'mSearch'");
    view = finder.findRequiredView(source, R.id.list, "field 'mList'");
    target.mList = finder.castView(view, R.id.list, "field 'mList'");
  }

  /**
   * Drops all eight view references so the target holds no views once its view is gone. A field
   * added to bind needs a matching line here.
   */
  @Override public void unbind(T target) {
    target.mFooterFunctions = null;
    target.mFooterFunctionsBadge = null;
    target.mFooterLocations = null;
    target.mFooterLocationsBadge = null;
    target.mFooterSectors = null;
    target.mFooterSectorsBadge = null;
    target.mSearch = null;
    target.mList = null;
  }
}
