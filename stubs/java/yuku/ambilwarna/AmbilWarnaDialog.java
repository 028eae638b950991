/*
 * STAND-IN for the AmbilWarna colour picker library, which no registry serves: a plain dialog
 * that shows the colour as #AARRGGBB text, starting at the colour given. OK calls onOk with the
 * colour typed (or the same colour when the text does not parse), Cancel calls onCancel.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;

public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog mDialog;
	private final EditText mColorText;
	private int mColor;

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		mColor = color;
		mColorText = new EditText(context);
		mDialog = new AlertDialog.Builder(context)
				.setView(mColorText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							mColor = Color.parseColor(mColorText.getText().toString().trim());
						} catch (IllegalArgumentException e) {
							// the colour stays as it was
						}
						listener.onOk(AmbilWarnaDialog.this, mColor);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	public void show() {
		mColorText.setText(String.format("#%08X", mColor));
		mColorText.setBackgroundColor(mColor);
		mColorText.setTextColor(Color.luminance(mColor) > 0.5f ? Color.BLACK : Color.WHITE);
		mDialog.show();
	}
}
