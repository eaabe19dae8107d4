/*
 * Binds the news detail layout's title, date, author and content views into NewsDetailFragment's
 * fields and wires its five share buttons to the matching click methods. Every lookup goes through
 * findRequiredView, so if a layout lacks any of these ids, bind fails and the description string
 * names the field or method involved. Clicks reach the fragment through ButterKnife's
 * DebouncingOnClickListener instead of plain listeners.
 */
package com.cynerel.cadreo.ui.news;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class NewsDetailFragment$$ViewBinder<T extends com.cynerel.cadreo.ui.news.NewsDetailFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * target is final because each anonymous click listener below keeps a reference to it and calls
   * its method later, long after bind returns.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.date, "field 'mDate'");
    target.mDate = finder.castView(view, R.id.date, "field 'mDate'");
    view = finder.findRequiredView(source, R.id.author, "field 'mAuthor'");
    target.mAuthor = finder.castView(view, R.id.author, "field 'mAuthor'");
    view = finder.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mContent = finder.castView(view, R.id.content, "field 'mContent'");
    view = finder.findRequiredView(source, R.id.button_twitter, "method 'onClickTwitter'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickTwitter();
      }
    });
    view = finder.findRequiredView(source, R.id.button_facebook, "method 'onClickFacebook'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickFacebook();
      }
    });
    view = finder.findRequiredView(source, R.id.button_linkedin, "method 'onClickLinkedin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickLinkedin();
      }
    });
    view = finder.findRequiredView(source, R.id.button_viadeo, "method 'onClickViadeo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickViadeo();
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
   * Only the four view fields are cleared; the click listeners set in bind remain attached to
   * their views.
   */
  @Override public void unbind(T target) {
    target.mTitle = null;
    target.mDate = null;
    target.mAuthor = null;
    target.mContent = null;
  }
}
