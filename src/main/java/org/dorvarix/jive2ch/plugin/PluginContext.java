/*
 * Services the host offers plugins: finding other plugins by name, showing documents and status
 * text, and adding or removing Jive2chListeners.
 */
package org.dorvarix.jive2ch.plugin;

import java.net.URL;
import java.util.Iterator;

import org.dorvarix.jive2ch.event.Jive2chListener;

public interface PluginContext {

	public Plugin getPlugin(String name);

	public Iterator<Plugin> getPlugins();

	public void showDocument(URL url);

	public void showDocument(URL url, String target);

	public void showStatus(String status);

	public void addJive2chListener(Jive2chListener listener);

	public void removeJive2chListener(Jive2chListener listener);

}
