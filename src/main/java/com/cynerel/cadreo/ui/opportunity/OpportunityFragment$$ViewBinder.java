/*
 * Connects an OpportunityFragment instance to the views of its inflated layout, and later releases
 * them. bind looks up each view by id in source, casts it into the matching field of the target,
 * and attaches click listeners that forward to the fragment's handler methods. unbind clears the
 * same fields. bind needs the layout to exist already, and the fragment meets this by binding
 * inside onCreateView.
 */
package com.cynerel.cadreo.ui.opportunity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class OpportunityFragment$$ViewBinder<T extends OpportunityFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout missing any of these ids makes binding fail with the
   * quoted description rather than leave a null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.company, "field 'company'");
    target.company = finder.castView(view, R.id.company, "field 'company'");
    view = finder.findRequiredView(source, R.id.date, "field 'date'");
    target.date = finder.castView(view, R.id.date, "field 'date'");
    view = finder.findRequiredView(source, R.id.location, "field 'location'");
    target.location = finder.castView(view, R.id.location, "field 'location'");
    view = finder.findRequiredView(source, R.id.company_size, "field 'companySize'");
    target.companySize = finder.castView(view, R.id.company_size, "field 'companySize'");
    // The logo is both a field and a click target. Its listener and the offers button's listener
    // both call onClickLogo, so tapping either one opens the company's offers.
    view = finder.findRequiredView(source, R.id.logo, "field 'logo' and method 'onClickLogo'");
    target.logo = finder.castView(view, R.id.logo, "field 'logo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickLogo();
      }
    });
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.profile, "field 'profile'");
    target.profile = finder.castView(view, R.id.profile, "field 'profile'");
    view = finder.findRequiredView(source, R.id.salary, "field 'salary'");
    target.salary = finder.castView(view, R.id.salary, "field 'salary'");
    view = finder.findRequiredView(source, R.id.reference, "field 'reference'");
    target.reference = finder.castView(view, R.id.reference, "field 'reference'");
    view = finder.findRequiredView(source, R.id.button_offers, "field 'offers' and method 'onClickLogo'");
    // The offers field is declared as a plain View, so the found view is assigned without a cast.
    target.offers = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickLogo();
      }
    });
    // The apply and mail buttons are only click targets. No field holds them, so unbind has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.button_apply, "method 'onClickApply'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickApply();
      }
    });
    view = finder.findRequiredView(source, R.id.button_mail, "method 'onClickMail'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMail();
      }
    });
  }

  /**
   * Only the eleven field references are cleared; the listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.title = null;
    target.company = null;
    target.date = null;
    target.location = null;
    target.companySize = null;
    target.logo = null;
    target.description = null;
    target.profile = null;
    target.salary = null;
    target.reference = null;
    target.offers = null;
  }
}
