/*
 * Binds the news list layout's search field and list view into NewsFragment's fields, failing
 * during bind if either id is missing, and clears both fields on unbind.
 */
package com.cynerel.cadreo.ui.news;

import android.view.View;

import butterknife.ButterKnife;

import com.cynerel.cadreo.R;

public class NewsFragment$$ViewBinder<T extends com.cynerel.cadreo.ui.news.NewsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search, "field 'mSearch'");
    target.mSearch = finder.castView(view, R.id.search, "field 'mSearch'");
    view = finder.findRequiredView(source, R.id.list, "field 'mList'");
    target.mList = finder.castView(view, R.id.list, "field 'mList'");
  }

  @Override public void unbind(T target) {
    target.mSearch = null;
    target.mList = null;
  }
}
