package org.dorvarix.jive2ch.event;

/**
 * {@link Jive2chListener} のアダプタ実装です。
 *
 */
public class Jive2chAdapter implements Jive2chListener {

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.event.Jive2chListener#boardSelected(org.dorvarix.jive2ch.event.Jive2chEvent)
	 */
	@Override
	public void boardSelected(Jive2chEvent e) {
		// do nothing
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.event.Jive2chListener#threadSelected(org.dorvarix.jive2ch.event.Jive2chEvent)
	 */
	@Override
	public void threadSelected(Jive2chEvent e) {
		// do nothing
	}

	/**
	 * Every callback is empty, so subclasses override only the notifications they need.
	 */
	@Override
	public void generalURLSelected(Jive2chEvent e) {
		// do nothing
	}

}
