/*
 * Binds the four views of a menu row to the fields of MenuAdapter.ViewHolder by resource id.
 * findRequiredView fails when the row lacks an id. castView gives icon and text their widget
 * types, while border and background stay plain views.
 */
package com.cynerel.cadreo.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cynerel.cadreo.R;

public class MenuAdapter$ViewHolder$$ViewBinder<T extends MenuAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.border, "field 'border'");
    target.border = view;
    view = finder.findRequiredView(source, R.id.background, "field 'background'");
    target.background = view;
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = finder.castView(view, R.id.text, "field 'text'");
  }

  /**
   * Drops every view reference, so the holder no longer points at the row's views.
   */
  @Override public void unbind(T target) {
    target.border = null;
    target.background = null;
    target.icon = null;
    target.text = null;
  }
}
