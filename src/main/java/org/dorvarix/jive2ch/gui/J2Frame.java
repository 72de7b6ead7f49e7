package org.dorvarix.jive2ch.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Provides a Main Frame.
 *
 */
public class J2Frame extends J2Window {

	/**
	 * Constructs a main frame.
	 */
	public J2Frame() {
		// A top-level, resizable shell on the default display with minimize and maximize.
		super(Display.getDefault(), SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.TITLE | SWT.RESIZE);
	}

}
