/*
 * Builds an AlertDialog that either asks for one line of text or shows a custom title with up to
 * three checkboxes and an optional message, and leaves onOkClicked to subclasses. Every shorter
 * constructor funnels into the eleven-argument one, which stores its settings and runs makeDialog
 * at once. So the layout is fixed during construction, and later calls such as setMyIcon or
 * setMyPositiveButton only adjust it. Checkbox listeners write the ticked fields that the checkBox
 * getters read. For input dialogs, show rewires the OK button so that onClick, not the builder,
 * decides when the dialog closes.
 */
package co.uk.zalvolia.fastdeliveryroute.promptdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.R;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
	private String title = "";
	private String message = "";
	private boolean withInput = false;
	private boolean withCancel = false;
	private final Context context;
	private String checkBoxMessage1 = "";
	private String checkBoxMessage2 = "";
	private String checkBoxMessage3 = "";
	/**
	 * Initial text for the EditText; it is used only when withInput is true.
	 */
	private String inputText;
	private EditText input;
	private boolean checkBox1Ticked = false;
	private boolean checkBox2Ticked = false;
	private boolean checkBox3Ticked = false;
	/**
	 * Inflated title view; it stays null for input dialogs, which use the standard title instead.
	 */
	private View mCustomTitle = null;

	/**
	 * The int overloads take string resource IDs and resolve them with context.getString before
	 * delegating; the withInput variants never add a checkbox or a forced Cancel.
	 */
	public PromptDialog(Context context, int title, int message, boolean withInput)
	{
		this(context, context.getString(title), context.getString(message), withInput, false, "", "");
	}

	public PromptDialog(Context context, int title, int message, boolean withInput, String inputText)
	{
		this(context, context.getString(title), context.getString(message), withInput, false, inputText, "");
	}

	public PromptDialog(Context context, int title, String message, boolean withInput)
	{
		this(context, context.getString(title), message, withInput, false, "", "");
	}

	/**
	 * Putting the boolean first separates these withCancel overloads from the withInput ones,
	 * which share the same argument types after the context.
	 */
	public PromptDialog(Context context, boolean withCancel, int title, int message)
	{
		this(context, context.getString(title), context.getString(message), false, withCancel, "", "");
	}

	public PromptDialog(Context context, boolean withCancel, int title, String message)
	{
		this(context, context.getString(title), message, false, withCancel, "", "");
	}

	public PromptDialog(Context context, boolean withCancel, String title, String message)
	{
		this(context, title, message, false, withCancel, "", "");
	}

	/**
	 * Single-checkbox form: checkboxes 2 and 3 get empty text and so are never shown.
	 */
	public PromptDialog(final Context context, final String title, final String message, final boolean withInput,
	        final boolean withCancel, final String inputText, final String checkBoxMessage1)
	{
		this(context, title, message, withInput, withCancel, inputText, checkBoxMessage1, "", "", false, false);
	}

	public PromptDialog(final Context context, final String title, final String message, final boolean withInput,
	        final boolean withCancel, final String inputText, final String checkBoxMessage1,
	        final String checkBoxMessage2, final String checkBoxMessage3, final boolean isCheckedCheckBox2,
	        final boolean isCheckedCheckBox3)
	{
		super(context);
		this.title = title;
		this.message = message;
		this.withInput = withInput;
		this.withCancel = withCancel;
		this.checkBoxMessage1 = checkBoxMessage1;
		this.checkBoxMessage2 = checkBoxMessage2;
		this.checkBoxMessage3 = checkBoxMessage3;
		this.checkBox2Ticked = isCheckedCheckBox2;
		this.checkBox3Ticked = isCheckedCheckBox3;
		this.context = context;
		this.inputText = inputText;
		makeDialog();
	}

	public PromptDialog(Context context, boolean withCancel, int title, int message, int checkBoxMessage1)
	{
		this(context, context.getString(title), context.getString(message), false, withCancel, "",
		        context.getString(checkBoxMessage1));
	}

	/**
	 * The message is empty here, so no message view is added. A third resource ID of 0 becomes an
	 * empty string, which hides the third checkbox: with arguments (…, R.string.a, R.string.b, 0,
	 * true, false), two boxes show and the second starts ticked.
	 */
	public PromptDialog(Context context, boolean withCancel, int title, int checkBoxMessage1, int checkBoxMessage2,
	        int checkBoxMessage3, boolean isCheckedCheckBox2, boolean isCheckedCheckBox3)
	{
		this(context, context.getString(title), "", false, withCancel, "", context.getString(checkBoxMessage1),
		        context.getString(checkBoxMessage2), checkBoxMessage3 == 0 ? "" : context
		                .getString(checkBoxMessage3), isCheckedCheckBox2, isCheckedCheckBox3);
	}

	public Context getMyContext()
	{
		return context;
	}

	/**
	 * Unused checkboxes and the message are passed as "" rather than null, because each is
	 * compared with equals here.
	 */
	private void makeDialog()
	{
		if (withInput)
		{
			input = new EditText(context);
			input.setText(inputText);
			setView(input);
			setTitle(title);
			setMessage(message);
		}
		else
		{
			// The layout is chosen by the highest checkbox in use. A second message selects the
			// multi-checkbox title; otherwise a first message selects the single-checkbox title;
			// otherwise the plain title is used.
			if (!checkBoxMessage2.equals(""))
			{
				mCustomTitle = View.inflate(context, R.layout.prompt_dialog_title_with_checkboxes, null);
			}
			else if (!checkBoxMessage1.equals(""))
			{
				mCustomTitle = View.inflate(context, R.layout.prompt_dialog_title_with_checkbox, null);
			}
			else
			{
				mCustomTitle = View.inflate(context, R.layout.prompt_dialog_title, null);
			}
			setCustomTitle(mCustomTitle);
			TextView titleView = (TextView) mCustomTitle.findViewById(R.id.alertTitle);
			titleView.setText(title);
			if (!checkBoxMessage1.equals(""))
			{
				// The first checkbox starts from its layout state, and only this listener updates
				// checkBox1Ticked, which begins false.
				CheckBox cb = (CheckBox) mCustomTitle.findViewById(R.id.checkbox);
				cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						checkBox1Ticked = isChecked;
					}
				});
				cb.setText(checkBoxMessage1);
			}

			if (!checkBoxMessage2.equals(""))
			{
				CheckBox cb = (CheckBox) mCustomTitle.findViewById(R.id.checkbox2);
				cb.setChecked(checkBox2Ticked);
				// Checkboxes 2 and 3 exclude each other: ticking one unticks the other, both in
				// its field and on screen. That setChecked fires the other box's listener with
				// false, which changes nothing further.
				cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						checkBox2Ticked = isChecked;
						if (isChecked && checkBox3Ticked)
						{
							checkBox3Ticked = false;
							CheckBox cb = (CheckBox) mCustomTitle.findViewById(R.id.checkbox3);
							cb.setChecked(checkBox3Ticked);
						}
					}
				});
				cb.setText(checkBoxMessage2);

				// The multi-checkbox layout always holds a third box, so when its message is empty
				// the box is hidden rather than left blank.
				cb = (CheckBox) mCustomTitle.findViewById(R.id.checkbox3);
				if (!checkBoxMessage3.equals(""))
				{
					cb.setChecked(checkBox3Ticked);
					cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							checkBox3Ticked = isChecked;
							if (isChecked && checkBox2Ticked)
							{
								checkBox2Ticked = false;
								CheckBox cb = (CheckBox) mCustomTitle.findViewById(R.id.checkbox2);
								cb.setChecked(checkBox2Ticked);
							}
						}
					});
					cb.setText(checkBoxMessage3);
				}
				else
				{
					cb.setVisibility(View.GONE);
				}
			}
			// The message view goes into the builder's content view, which the input branch uses
			// for the EditText, so the two never appear together.
			if (!message.equals(""))
			{
				View v = View.inflate(context, R.layout.prompt_dialog_message, null);
				TextView messageView = (TextView) v.findViewById(R.id.message);
				setView(v);
				messageView.setText(message);
			}
		}
		// OK is always present; Cancel is added only for input dialogs or when withCancel is set.
		// Both buttons route to onClick.
		setPositiveButton(R.string.cmd_ok, this);
		if (withInput || withCancel)
		{
			setNegativeButton(R.string.cmd_cancel, this);
		}
	}

	@Override
	public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener)
	{
		return super.setOnKeyListener(onKeyListener);
	}

	public abstract boolean onOkClicked(String input);

	/**
	 * The default Cancel handling for input dialogs just dismisses; subclasses may override it to
	 * act first.
	 */
	public void onCancelClicked(android.content.DialogInterface dialog)
	{
		dialog.dismiss();
	}

	/**
	 * The getters return the values from the latest listener calls, so reading them inside
	 * onOkClicked gives the user's final choice.
	 */
	public boolean checkBoxTicked()
	{
		return checkBox1Ticked;
	}

	public boolean checkBox2Ticked()
	{
		return checkBox2Ticked;
	}

	public boolean checkBox3Ticked()
	{
		return checkBox3Ticked;
	}

	/**
	 * These add buttons wired to this class's onClick and replace any button of the same kind that
	 * makeDialog set; call them before show.
	 */
	public void setMyPositiveButton(String text)
	{
		setPositiveButton(text, this);
	}

	public void setMyNegativeButton(String text)
	{
		setNegativeButton(text, this);
	}

	public void setMyNeutralButton(String text)
	{
		setNeutralButton(text, this);
	}

	/**
	 * Needs a dialog built without input, because only then is mCustomTitle inflated with an icon
	 * view.
	 */
	public void setMyIcon(int resID)
	{
		ImageView mIcon = (ImageView) mCustomTitle.findViewById(R.id.icon);
		mIcon.setImageResource(resID);
	}

	/**
	 * An input dialog's OK button gets its own listener, because a builder's buttons always
	 * dismiss; onClick then keeps the dialog open when onOkClicked returns false.
	 */
	@Override
	public AlertDialog show()
	{
		final AlertDialog dialog = super.show();
		if (withInput)
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PromptDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Non-input dialogs close on every button and never call onOkClicked or onCancelClicked.
		if (!withInput)
		{
			dialog.dismiss();
		}
		else
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				// onOkClicked receives the current text; returning false leaves the dialog open so
				// the input can be corrected.
				if (onOkClicked(input.getText().toString()))
				{
					dialog.dismiss();
				}
			}
			else
			{
				onCancelClicked(dialog);
			}
		}
	}
}
