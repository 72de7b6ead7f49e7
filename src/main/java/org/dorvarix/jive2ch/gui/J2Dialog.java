package org.dorvarix.jive2ch.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Provides a dialog box.
 *
 */
public class J2Dialog extends J2Window {

	/** displays the option dialog icon */
	private Label icon = null;

	/** organizes the message pane component */
	private Composite messagePane = null;

	/** organizes the button pane of the option dialog */
	private Composite buttonPane = null; // ボタンを配置するペイン

	/** contains the option buttons list */
	private Object[] options = null;

	/** contains the option buttons */
	private Button[] optionButtons = null; // オプション選択ボタン

	/** defines the default option */
	private Object defaultOption = null; // デフォルトオプション

	/** defines the selected option button */
	private Object selectedOption = null; // 選択されたオプション

	/**
	 * The default dialog has title-bar trim and is modal to the whole application.
	 */
	public J2Dialog(Composite parent) {
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public J2Dialog(Composite parent, int style) {
		// A null parent is replaced by GUI.getSystemComponent(), so the dialog shell always gets
		// an owner.
		super(parent == null ? GUI.getSystemComponent() : parent, style);
		initialize();
	}

	protected J2Dialog(Display display, int style) {
		super(display, style);
		initialize();
	}

	/** initialize the components */
	private void initialize() {
		setIcon(GUI.ICON_APP);
		// This calls the overriding setTitle, so the shell shows "ダイアログ - Jive2ch".
		setTitle("ダイアログ");

		// Two columns: the icon sits left of the message pane, and the separator and button pane
		// below each span both columns.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		icon = new Label(this, SWT.NONE);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		icon.setLayoutData(gd);

		messagePane = new Composite(this, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		messagePane.setLayoutData(gd);

		Label sep = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		sep.setLayoutData(gd);

		buttonPane = new Composite(this, SWT.NONE);
		buttonPane.setLayout(new GridLayout(1, true));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BOTTOM;
		gd.horizontalAlignment = GridData.CENTER;
		gd.horizontalSpan = 2;
		buttonPane.setLayoutData(gd);

	}

	/** {@inheritDoc} */
	@Override
	public void setTitle(String title) {
		// Every title gets the suffix. Passing getTitle() back in adds the suffix a second time.
		super.setTitle(title + " - " + "Jive2ch");
	}

	/**
	 * Sets the option dialog icon.
	 *
	 * @param icon
	 *            the icon image
	 */
	public void setOptionIcon(Image icon) {
		this.icon.setImage(icon);
	}

	/**
	 * Returns option dialog icon.
	 *
	 * @return the icon image
	 */
	public Image getOptionIcon() {
		return this.icon.getImage();
	}

	/**
	 * Specifies the button option for buttons of this dialog.
	 * 
	 * @param options
	 *            the button options
	 */
	public void setOptions(Object... options) {
		// The array is kept as given, not copied. The button listeners below read this same array
		// when clicked.
		this.options = options;

		// Buttons from an earlier call are disposed, and their listeners go with them, before the
		// new set is built. The options array must not be null.
		if (optionButtons != null) {
			for (Button b : optionButtons) {
				b.dispose();
			}
		}

		optionButtons = new Button[options.length];
		// One grid column per option puts all buttons in a single row of equal width.
		buttonPane.setLayout(new GridLayout(options.length, true));

		for (int i = 0; i < options.length; i++) {
			final int index = i;
			optionButtons[i] = new Button(buttonPane, SWT.PUSH);
			optionButtons[i].setText(getButtonLabel(options[i]));
			optionButtons[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			SelectionListener l = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The selection is stored before close(), because close() hands it to onClose.
					selectedOption = options[index];
					close();
				}

			};
			optionButtons[i].addSelectionListener(l);
			// The listener instance is kept on the button so setOptionAvailable can remove and
			// re-add exactly this one.
			optionButtons[i].setData("selectionListener", l);
			// This key must match the one read and written in setOptionAvailable.
			optionButtons[i].setData("available", Boolean.TRUE);
		}

		// The whole shell is laid out again so the new buttons get sizes.
		getShell().layout(true, true);
	}

	/**
	 * Returns the button options currently on this dialog.
	 * 
	 * @return the button options
	 * @see #setOptions(Object...)
	 */
	public Object[] getOptions() {
		// Callers get a copy. This throws if setOptions has never been called.
		return options.clone();
	}

	/**
	 * Returns the option button for given option.
	 * 
	 * @param option
	 *            the option
	 * @return the option button, otherwise <tt>null</tt>
	 */
	public Button getOptionButton(Object option) {
		// The first equal option wins. A null element throws here, whereas setDefaultOption
		// tolerates it.
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(option)) {
				return optionButtons[i];
			}
		}
		return null;
	}

	/**
	 * Specifies the specified option is enabled.
	 * 
	 * @param option
	 *            the option
	 * @param available
	 *            true if available
	 */
	public void setOptionAvailable(Object option, boolean available) {
		// Making an option unavailable only detaches its listener. The button stays enabled, but
		// clicks no longer select or close. The stored flag keeps the listener from being added
		// twice.
		for (int i = 0; i < options.length; i++) {
			if (!options[i].equals(option)) {
				continue;
			}
			SelectionListener l = (SelectionListener) optionButtons[i].getData("selectionListener");
			Boolean avail = (Boolean) optionButtons[i].getData("available");
			if (available != avail.booleanValue()) {
				if (available) {
					optionButtons[i].addSelectionListener(l);
				}
				else {
					optionButtons[i].removeSelectionListener(l);
				}
				optionButtons[i].setData("available", available);
			}
			// Only the first matching option is affected.
			return;
		}
	}

	/**
	 * Returns the default option.
	 * 
	 * @return the default option, or <tt>null</tt> if the default option is
	 *         dismissed.
	 * @see #setDefaultOption(Object)
	 */
	public Object getDefaultOption() {
		return defaultOption;
	}

	/**
	 * Set the default option.
	 * 
	 * @param defaultOption
	 *            the option name
	 */
	public void setDefaultOption(Object defaultOption) {
		this.defaultOption = defaultOption;
		if (defaultOption == null) {
			getShell().setDefaultButton(null);
			return;
		}

		Button button = null;
		for (int i = 0; i < options.length; i++) {
			// Both identity and equals are checked, so null elements match a null-safe way. If
			// nothing matches, the default button is cleared while defaultOption still holds the
			// value.
			if (options[i] == defaultOption || (options[i] != null && options[i].equals(defaultOption))) {
				button = optionButtons[i];
				break;
			}
		}
		getShell().setDefaultButton(button);
	}

	/**
	 * Returns the option button selected at last.
	 * 
	 * @return the selected option (may return <tt>null</tt>)
	 */
	public Object getSelectedOption() {
		return selectedOption;
	}

	/**
	 * Returns the component for containing message.
	 * 
	 * @return the composite component
	 */
	protected Composite getMessagePane() {
		return this.messagePane;
	}

	/**
	 * Returns the label for specified option.
	 * 
	 * @param option
	 *            the option button value
	 * @return the option button label.
	 */
	protected String getButtonLabel(Object option) {
		// Option constants get fixed labels. Any other value, including null, is shown through
		// String.valueOf.
		if (option instanceof Option) {
			switch ((Option) option) {
			case OK:
				return "OK";
			case CANCEL:
				return "キャンセル";
			case CONTINUE:
				return "続行";
			case RETRY:
				return "再実行";
			case STOP:
				return "中断";
			}
		}
		return String.valueOf(option);
	}

	/**
	 * Calls just before window closing.
	 */
	protected void onClose(Object option) {
	}

	/** {@inheritDoc} */
	public void open() {
		open(true);
	}

	public void open(boolean modal) {
		// The shell is laid out and packed before centering, because moveCenterOfDisplay reads the
		// packed shell size.
		getShell().layout(true, true);
		getShell().pack(true);
		pack();
		layout(true, true);
		moveCenterOfDisplay();
		super.open(modal);
	}

	/** {@inheritDoc} */
	public void close() {
		// onClose runs before the widgets are disposed. The value is null if the dialog was closed
		// without pressing a button.
		onClose(getSelectedOption());
		super.close();
	}

	/**
	 * Defines button for option dialog.
	 * 
	 */
	public static enum Option {

		/** accept the operation */
		OK,

		/** cancel the operation */
		CANCEL,

		/** continues the operation */
		CONTINUE,

		/** retry the operation */
		RETRY,

		/** stop the operation */
		STOP,
		;
	}

}
