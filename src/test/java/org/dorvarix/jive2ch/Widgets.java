package org.dorvarix.jive2ch;

import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/** Finding and pressing the program's widgets as a user would, for the window tests. */
final class Widgets {

	private Widgets() {
	}

	/** The first control of the type under c that passes the test, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite c, Class<T> type, Predicate<T> test) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child) && test.test((T) child)) return (T) child;
			if (child instanceof Composite inner) {
				T found = find(inner, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses the button labelled text under c; false when there is none. */
	static boolean press(Composite c, String text) {
		Button button = find(c, Button.class, b -> text.equals(b.getText()));
		if (button == null) return false;
		button.notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/** A drag-and-drop event as SWT's own drag sources and drop targets are sent one. */
	static Event dnd() {
		try {
			Constructor<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
			dnd.setAccessible(true);
			return (Event) dnd.newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Runs then on the UI thread once cond holds, checking again after each short pause. */
	static void when(Display display, BooleanSupplier cond, Runnable then) {
		display.timerExec(20, () -> {
			if (cond.getAsBoolean()) then.run();
			else when(display, cond, then);
		});
	}
}
