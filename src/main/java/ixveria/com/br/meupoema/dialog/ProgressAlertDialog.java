/*
 * Shows a progress message that the user cannot close, by wrapping an AlertDialog built from a
 * custom layout. This Dialog subclass is never shown itself: show, dismiss, isShowing and setTitle
 * act on the inner dialog or its message view. After destroy the inner dialog is gone, so show and
 * dismiss then do nothing.
 */
package ixveria.com.br.meupoema.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ixveria.com.br.meupoema.R;

public class ProgressAlertDialog extends Dialog {

  private final TextView titleView;
  private android.app.Dialog alertDialog;

  public ProgressAlertDialog(Activity activity) {
    super(activity);

    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.progress_bar_alert_dialog, null);
    titleView = view.findViewById(R.id.progress_bar_msg);
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
    builder.setView(view);
    alertDialog = builder.create();
    // Back presses and taps outside cannot close it; only dismiss or destroy do.
    alertDialog.setCancelable(false);
  }

  public void destroy() {
    alertDialog.dismiss();
    alertDialog.cancel();
    alertDialog = null;
  }

  @Override
  public void dismiss() {
    if (alertDialog != null && alertDialog.isShowing()) {
      alertDialog.dismiss();
      alertDialog.cancel();
    }
  }

  @Override
  public boolean isShowing() {
    // Unlike show and dismiss, this has no null check, so it must not be called after destroy.
    return alertDialog.isShowing();
  }

  @Override
  public void setTitle(CharSequence title) {
    if (titleView == null) {
      return;
    }
    titleView.setText(title);
  }

  @Override
  public void show() {
    if (alertDialog != null && !alertDialog.isShowing()) {
      alertDialog.show();
    }
  }
}
