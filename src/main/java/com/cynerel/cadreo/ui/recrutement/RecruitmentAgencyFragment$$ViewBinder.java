/*
 * Wires each annotated view field of the recruitment agency fragment to its view in an inflated
 * layout, and clears those fields again. bind runs when the fragment calls ButterKnife.bind on its
 * root view. It looks up every id in source and casts the view to the field's declared type.
 * unbind sets the same eighteen fields back to null, so the fragment keeps no references to views
 * that have been released.
 */
package com.cynerel.cadreo.ui.recrutement;

import android.view.View;

import butterknife.ButterKnife;

import com.cynerel.cadreo.R;

public class RecruitmentAgencyFragment$$ViewBinder<T extends RecruitmentAgencyFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required. A missing id makes findRequiredView fail with an error that names
   * the field from the quoted description, so the layout must contain all eighteen ids. The single
   * local view variable is reused for each lookup before its cast.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView converts the found view to the field's type, here a ScrollView. A view of another
    // type fails with the same field description in its message.
    view = finder.findRequiredView(source, R.id.scrollview, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollview, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.location, "field 'location'");
    target.location = finder.castView(view, R.id.location, "field 'location'");
    view = finder.findRequiredView(source, R.id.logo, "field 'logo'");
    target.logo = finder.castView(view, R.id.logo, "field 'logo'");
    view = finder.findRequiredView(source, R.id.creation_container, "field 'creationContainer'");
    target.creationContainer = finder.castView(view, R.id.creation_container, "field 'creationContainer'");
    view = finder.findRequiredView(source, R.id.creation, "field 'creation'");
    target.creation = finder.castView(view, R.id.creation, "field 'creation'");
    view = finder.findRequiredView(source, R.id.ceo_container, "field 'ceoContainer'");
    target.ceoContainer = finder.castView(view, R.id.ceo_container, "field 'ceoContainer'");
    view = finder.findRequiredView(source, R.id.ceo, "field 'ceo'");
    target.ceo = finder.castView(view, R.id.ceo, "field 'ceo'");
    view = finder.findRequiredView(source, R.id.hq_container, "field 'hqContainer'");
    target.hqContainer = finder.castView(view, R.id.hq_container, "field 'hqContainer'");
    view = finder.findRequiredView(source, R.id.hq, "field 'hq'");
    target.hq = finder.castView(view, R.id.hq, "field 'hq'");
    view = finder.findRequiredView(source, R.id.telephone_container, "field 'telephoneContainer'");
    target.telephoneContainer = finder.castView(view, R.id.telephone_container, "field 'telephoneContainer'");
    view = finder.findRequiredView(source, R.id.sales_container, "field 'salesContainer'");
    target.salesContainer = finder.castView(view, R.id.sales_container, "field 'salesContainer'");
    view = finder.findRequiredView(source, R.id.sales, "field 'sales'");
    target.sales = finder.castView(view, R.id.sales, "field 'sales'");
    view = finder.findRequiredView(source, R.id.web_container, "field 'webContainer'");
    target.webContainer = finder.castView(view, R.id.web_container, "field 'webContainer'");
    view = finder.findRequiredView(source, R.id.web, "field 'web'");
    target.web = finder.castView(view, R.id.web, "field 'web'");
    view = finder.findRequiredView(source, R.id.work_container, "field 'workContainer'");
    target.workContainer = finder.castView(view, R.id.work_container, "field 'workContainer'");
    view = finder.findRequiredView(source, R.id.sector_container, "field 'sectorContainer'");
    target.sectorContainer = finder.castView(view, R.id.sector_container, "field 'sectorContainer'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
  }

  /**
   * Drops every reference that bind set, in the same order. Any use of these fields after this
   * point meets null until bind runs again on a new view.
   */
  @Override public void unbind(T target) {
    target.scrollView = null;
    target.title = null;
    target.location = null;
    target.logo = null;
    target.creationContainer = null;
    target.creation = null;
    target.ceoContainer = null;
    target.ceo = null;
    target.hqContainer = null;
    target.hq = null;
    target.telephoneContainer = null;
    target.salesContainer = null;
    target.sales = null;
    target.webContainer = null;
    target.web = null;
    target.workContainer = null;
    target.sectorContainer = null;
    target.description = null;
  }
}
