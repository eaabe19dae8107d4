/*
 * Binds the logo, text, date and favourites button of a search result row to the fields of
 * NewsSearchAdapter.ViewHolder. findRequiredView fails if an id is absent from the row, and
 * castView gives each view its field's type. The button's id is R.id.button_favorites, while its
 * field is named favoritesButton.
 */
package com.cynerel.cadreo.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cynerel.cadreo.R;

public class NewsSearchAdapter$ViewHolder$$ViewBinder<T extends NewsSearchAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.logo, "field 'logo'");
    target.logo = finder.castView(view, R.id.logo, "field 'logo'");
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = finder.castView(view, R.id.text, "field 'text'");
    view = finder.findRequiredView(source, R.id.date, "field 'date'");
    target.date = finder.castView(view, R.id.date, "field 'date'");
    view = finder.findRequiredView(source, R.id.button_favorites, "field 'favoritesButton'");
    target.favoritesButton = finder.castView(view, R.id.button_favorites, "field 'favoritesButton'");
  }

  /**
   * Drops each view reference so the holder stops pointing at the row's views.
   */
  @Override public void unbind(T target) {
    target.logo = null;
    target.text = null;
    target.date = null;
    target.favoritesButton = null;
  }
}
