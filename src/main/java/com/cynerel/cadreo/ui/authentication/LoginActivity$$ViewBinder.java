/*
 * Binds the login screen's email and password fields and its show-password button to the activity,
 * and routes five button clicks to its handlers. bind finds each required view by id in source,
 * casts it where a field holds it, and sets a debounced listener that calls the matching method on
 * target.
 */
package com.cynerel.cadreo.ui.authentication;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class LoginActivity$$ViewBinder<T extends com.cynerel.cadreo.ui.authentication.LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.email, "field 'email'");
    target.email = (EditText) finder.castView(view, R.id.email, "field 'email'");
    view = (View) finder.findRequiredView(source, R.id.password, "field 'password'");
    target.password = (EditText) finder.castView(view, R.id.password, "field 'password'");
    // This view is both stored in displayHiddenCharacters and given the click listener, so the
    // handler can resize and restyle the same button it was called from.
    view = (View) finder.findRequiredView(source, R.id.display_hidden_characters, "field 'displayHiddenCharacters' and method 'onClickDisplayHiddenCharacters'");
    target.displayHiddenCharacters = (Button) finder.castView(view, R.id.display_hidden_characters, "field 'displayHiddenCharacters'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickDisplayHiddenCharacters();
      }
    });
    // The connect, register, forgotten password and cancel views are looked up only to attach
    // listeners; no field keeps them, so unbind has nothing to clear for them.
    view = (View) finder.findRequiredView(source, R.id.connect, "method 'onClickConnect'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickConnect();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.register, "method 'onClickRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickRegister();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.forgotten_password, "method 'onClickForgottenPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickForgottenPassword();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.cancel, "method 'onClickCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickCancel();
      }
    });
  }

  /**
   * Only the three fields are nulled; the listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.email = null;
    target.password = null;
    target.displayHiddenCharacters = null;
  }
}
