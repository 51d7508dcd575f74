/*
 * Asks for one line of text in a dialog with no title bar that only its own buttons can close.
 * Callers get it from create, configure it through chained setters and then call show. OK passes
 * the field's text to the TextSubmitListener, while Cancel just closes the dialog.
 */
package ixveria.com.br.meupoema.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ixveria.com.br.meupoema.R;

public class TextInputDialog {

  private final Dialog dialog;
  private final EditText inputField;
  private final TextView titleView;
  private final TextView infoView;
  /**
   * Starts false, so the info line stays hidden until setInfo shows it.
   */
  private boolean infoVisible = false;
  private TextSubmitListener callback;

  private TextInputDialog(Context context) {
    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_text_input);

    titleView = dialog.findViewById(R.id.tv_title);
    infoView = dialog.findViewById(R.id.tv_info);
    inputField = dialog.findViewById(R.id.edit_text_title);

    infoView.setVisibility(infoVisible ? View.VISIBLE : View.GONE);

    Button okButton = dialog.findViewById(R.id.btn_ok);
    okButton.setOnClickListener(this :: onOkClicked);

    Button cancelButton = dialog.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(this :: onCancelClicked);
  }

  private void onOkClicked(View button) {
    // The callback runs on every OK press, even when the field is empty, and setCallback must have
    // been called before OK is pressed. The dialog closes only for non-empty text, so on empty
    // input it stays open and the caller can use setInfo to show a message.
    callback.onSubmit(inputField.getText().toString());
    if (!inputField.getText().toString().isEmpty()) {
      dismiss();
    }
  }

  private void onCancelClicked(View button) {
    dismiss();
  }

  public static TextInputDialog create(Context context) {
    return new TextInputDialog(context);
  }

  public void dismiss() {
    if (dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  public TextInputDialog setCallback(TextSubmitListener callback) {
    this.callback = callback;
    return this;
  }

  public TextInputDialog setHint(String hint) {
    inputField.setHint(hint);
    return this;
  }

  public TextInputDialog setTitle(String title) {
    titleView.setText(title);
    return this;
  }

  public void show() {
    if (!dialog.isShowing()) {
      dialog.show();
    }
  }

  public interface TextSubmitListener {

    void onSubmit(String input);
  }

  public TextInputDialog setText(String text) {
    inputField.setText(text);
    return this;
  }

  public TextInputDialog setInfo(boolean visible, String text) {
    infoVisible = visible;
    infoView.setText(text);
    // Visibility follows the flag on every call, so setInfo(false, text) hides the line again.
    infoView.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
    return this;
  }
}
