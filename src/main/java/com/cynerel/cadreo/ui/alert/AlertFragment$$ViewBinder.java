/*
 * Binds the alert screen's views to the fragment's fields and wires two click handlers. bind looks
 * up each required view by id in source, casts it to the field's type and stores it on target. The
 * state switch and the save button get debounced listeners that call onClickAlertState and
 * onClickSave, and unbind clears the four view fields.
 */
package com.cynerel.cadreo.ui.alert;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cynerel.cadreo.R;

public class AlertFragment$$ViewBinder<T extends com.cynerel.cadreo.ui.alert.AlertFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.alert_state, "field 'state'");
    target.state = (TextView) finder.castView(view, R.id.alert_state, "field 'state'");
    // The description names both the field and the handler, so a failed lookup or cast reports
    // which binding broke; the same view is then stored and given a listener.
    view = (View) finder.findRequiredView(source, R.id.alert_state_button, "field 'stateButton' and method 'onClickAlertState'");
    target.stateButton = (ImageButton) finder.castView(view, R.id.alert_state_button, "field 'stateButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickAlertState();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.alert_name, "field 'name'");
    target.name = (EditText) finder.castView(view, R.id.alert_name, "field 'name'");
    view = (View) finder.findRequiredView(source, R.id.alert_frequency_bar, "field 'frequency'");
    target.frequency = (SeekBar) finder.castView(view, R.id.alert_frequency_bar, "field 'frequency'");
    view = (View) finder.findRequiredView(source, R.id.alert_save, "method 'onClickSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickSave();
      }
    });
  }

  /**
   * Only the fields are cleared here; the listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.state = null;
    target.stateButton = null;
    target.name = null;
    target.frequency = null;
  }
}
