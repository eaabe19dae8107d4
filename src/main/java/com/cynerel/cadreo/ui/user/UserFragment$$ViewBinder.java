/*
 * Binds a UserFragment to its inflated views through ButterKnife. bind looks up the two name
 * EditTexts and the email TextView by id and stores them in the fragment's fields. It then
 * attaches click listeners to the save, password and logout views, and each listener calls the
 * matching fragment method. unbind clears only the three view fields and leaves the listeners on
 * the views.
 */
package com.cynerel.cadreo.ui.user;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class UserFragment$$ViewBinder<T extends com.cynerel.cadreo.ui.user.UserFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, and castView fails
    // when the view is of the wrong type, so every id here must exist in the bound layout with a
    // matching widget class.
    view = finder.findRequiredView(source, R.id.user_infos_firstname, "field 'mInfoFirstName'");
    target.mInfoFirstName = finder.<EditText>castView(view, R.id.user_infos_firstname, "field 'mInfoFirstName'");
    view = finder.findRequiredView(source, R.id.user_infos_lastname, "field 'mInfoLastName'");
    target.mInfoLastName = finder.<EditText>castView(view, R.id.user_infos_lastname, "field 'mInfoLastName'");
    view = finder.findRequiredView(source, R.id.user_email, "field 'mEmail'");
    target.mEmail = finder.<TextView>castView(view, R.id.user_email, "field 'mEmail'");
    view = finder.findRequiredView(source, R.id.user_save, "method 'onClickSave'");
    // The debouncing listener ignores clicks that arrive in quick succession, so a fast double tap
    // on save does not call onClickSave twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickSave();
      }
    });
    view = finder.findRequiredView(source, R.id.user_password, "method 'onClickPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.user_logout, "method 'onClickLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickLogout();
      }
    });
  }

  /**
   * Only the view fields are nulled; mUser and the preferences reference in the fragment are left
   * as they are.
   */
  @Override public void unbind(T target) {
    target.mInfoFirstName = null;
    target.mInfoLastName = null;
    target.mEmail = null;
  }
}
