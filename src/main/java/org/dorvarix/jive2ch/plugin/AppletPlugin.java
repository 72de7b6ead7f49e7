/*
 * Hosts a java.applet.Applet inside an SWT embedded composite. init() loads the applet class named
 * by a parameter through the plugin's loader, puts the applet in an AWT frame bridged from this
 * composite, and gives it an AppletStub; start, stop and destroy are passed on to the applet. The
 * stub hands the applet a proxy that implements both AppletContext and PluginContext.
 * AppletContext calls go to a local adapter and all other calls go to the host's context.
 * Listeners the applet registers are wrapped so that their methods run on the AWT event thread,
 * and calls into the host are queued on the SWT display thread.
 */
package org.dorvarix.jive2ch.plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.event.Jive2chListener;

public class AppletPlugin extends Plugin {

	/**
	 * The handler compares calls against these reflected methods to spot listener registration. If
	 * either method is missing, class initialization fails with IllegalStateException.
	 */
	private static final Method ADD_LISTENER;

	private static final Method REMOVE_LISTENER;

	static {
		Class<?> clazz = PluginContext.class;
		try {
			ADD_LISTENER = clazz.getDeclaredMethod("addJive2chListener", Jive2chListener.class);
			REMOVE_LISTENER = clazz.getDeclaredMethod("removeJive2chListener", Jive2chListener.class);
		} catch ( NoSuchMethodException ex ){
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Wraps one listener. Methods declared on Object run directly on the calling thread. All other
	 * methods run on the AWT event thread through invokeAndWait, and the caller blocks until they
	 * finish. Any Throwable from the reflective call, including its InvocationTargetException
	 * wrapper, is stored and rethrown on the caller's thread.
	 */
	private static class AWTBridge implements InvocationHandler {

		private final Object obj;

		public AWTBridge(Object obj){
			this.obj = obj;
		}

		public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
			if ( method.getDeclaringClass().equals(Object.class) ){
				return method.invoke(this.obj, args);
			} else {
				// One-element arrays carry the result and the error out of the Runnable, since an
				// anonymous class can only capture final variables.
				final Object[] result = new Object[1];
				final Throwable[] ex = new Throwable[1];
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						try {
							result[0] = method.invoke(obj, args);
						} catch ( Throwable e ){
							ex[0] = e;
						}
					}
				});
				if ( ex[0] != null ) throw ex[0];
				return result[0];
			}
		}

	}

	private java.awt.Frame frame = null;

	private java.applet.Applet applet = null;

	/**
	 * Each entry is a pair of {original, proxy}. Removal must pass the same proxy that was added,
	 * so the pairing is kept.
	 */
	private final List<Jive2chListener[]> listener = new ArrayList<Jive2chListener[]>();

	public AppletPlugin(Composite parent) {
		super(parent, SWT.EMBEDDED);
	}

	@Override
	public void init(){
		Logger.getLogger(AppletPlugin.class.getName()).info(AppletPlugin.class.getClassLoader().toString());

		String className = getParameter("org.dorvarix.jive2ch.plugin.applet");
		try {
			// Loads and initializes the class through this.loader and builds it with its
			// no-argument constructor. Any failure, a wrong type included, becomes an
			// IllegalArgumentException that names the class.
			Class<?> clazz = Class.forName(className, true, this.loader);
			this.applet = (java.applet.Applet)clazz.newInstance();
		} catch ( Exception ex ){
			throw new IllegalArgumentException("アプレットを構築できません: " + className, ex);
		}
		// SWT_AWT.new_Frame needs the SWT.EMBEDDED style that the constructor passes.
		this.frame = SWT_AWT.new_Frame(this);
		this.frame.setLayout(new BorderLayout());
		this.frame.add("Center", this.applet);

		// The stub is set before init() so the applet can read parameters and its context during
		// init().
		this.applet.setStub(this.appletStub);
		this.applet.init();
	}

	@Override
	public void destroy(){
		// Before a successful init() the applet is null, and each lifecycle call does nothing.
		if ( this.applet != null ) this.applet.destroy();
	}

	@Override
	public void start(){
		if ( this.applet != null ) this.applet.start();
	}

	@Override
	public void stop(){
		if ( this.applet != null ) this.applet.stop();
	}

	/**
	 * Finds an existing proxy by identity, or creates and records a new one. Adding the same
	 * listener twice therefore passes the same proxy both times.
	 */
	private Jive2chListener getProxy(Jive2chListener l){
		for ( int i = 0; i < this.listener.size(); i++ ){
			if ( this.listener.get(i)[0] == l ) return this.listener.get(i)[1];
		}
		Jive2chListener proxy = (Jive2chListener) Proxy.newProxyInstance(
					getClass().getClassLoader(),
					new Class[]{Jive2chListener.class},
					new AWTBridge(l)
				);
		this.listener.add(new Jive2chListener[]{l, proxy});
		return proxy;
	}

	/**
	 * Drops the pair and returns its proxy. An unknown listener yields null, and that null is then
	 * passed on to removeJive2chListener.
	 */
	private Jive2chListener removeProxy(Jive2chListener l){
		for ( int i = 0; i < this.listener.size(); i++ ){
			if ( this.listener.get(i)[0] == l ) return this.listener.remove(i)[1];
		}
		return null;
	}

	/**
	 * Answers AppletContext calls through the plugin context. Other applets are found among the
	 * plugins that are AppletPlugins.
	 */
	private final AppletContext appletContext = new AppletContext(){
		public java.applet.Applet getApplet(String name){
			Plugin p = AppletPlugin.this.stub.getContext().getPlugin(name);
			if ( p instanceof AppletPlugin ){
				return ((AppletPlugin)p).applet;
			}
			return null;
		}
		public Enumeration<java.applet.Applet> getApplets(){
			List<java.applet.Applet> list = new ArrayList<java.applet.Applet>();
			Iterator<Plugin> it = AppletPlugin.this.stub.getContext().getPlugins();
			while ( it.hasNext() ){
				Plugin p = it.next();
				if ( p instanceof AppletPlugin ) list.add(((AppletPlugin)p).applet);
			}
			return Collections.enumeration(list);
		}
		public Image getImage(URL url){
			return Toolkit.getDefaultToolkit().createImage(url);
		}
		public AudioClip getAudioClip(URL url){
			return Applet.newAudioClip(url);
		}
		public Iterator<String> getStreamKeys(){
			return AppletPlugin.this.stub.getStreamKeys();
		}
		public InputStream getStream(String key){
			return AppletPlugin.this.stub.getStream(key);
		}
		public void setStream(String key, InputStream stream)
				throws IOException {
			AppletPlugin.this.stub.setStream(key, stream);
		}
		public void showDocument(final URL url){
			// Host calls are queued on the SWT display thread with asyncExec, so the applet's
			// thread does not wait for them.
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					AppletPlugin.this.stub.getContext().showDocument(url);
				}
			});
		}
		public void showDocument(final URL url, final String target){
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					AppletPlugin.this.stub.getContext().showDocument(url, target);
				}
			});
		}
		public void showStatus(final String status){
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					AppletPlugin.this.showStatus(status);
				}
			});
		}
	};

	/**
	 * After swapping listener arguments for their proxies, passes every method not declared by
	 * AppletContext to stub.getContext().
	 */
	private final InvocationHandler handler = new InvocationHandler(){
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// The called method's own exception is thrown on, not its reflection wrapper.
			try {
				if ( method.getDeclaringClass().equals(AppletContext.class) ){
					return method.invoke(AppletPlugin.this.appletContext, args);
				}
				if ( method.equals(ADD_LISTENER) ){
					// Replaces the argument in place, so the host registers the thread-switching
					// proxy and not the raw listener.
					args[0] = getProxy((Jive2chListener) args[0]);
				} else if ( method.equals(REMOVE_LISTENER) ){
					args[0] = removeProxy((Jive2chListener) args[0]);
				}
				return method.invoke(AppletPlugin.this.stub.getContext(), args);
			} catch ( InvocationTargetException ex ) {
				throw ex.getCause();
			}
		}
	};

	/**
	 * Implements both interfaces, so the applet can cast its AppletContext to PluginContext. It
	 * must stay declared after handler: field initializers run in order, and an earlier position
	 * would hand a null handler to newProxyInstance.
	 */
	private final AppletContext hybrid =
		(AppletContext)Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(),
					new Class[]{AppletContext.class, PluginContext.class},
					this.handler
				);

	private AppletStub appletStub = new AppletStub(){

		public boolean isActive(){
			return isPluginActive();
		}

		public String getParameter(String name){
			return AppletPlugin.this.getParameter(name);
		}

		public URL getCodeBase(){
			return AppletPlugin.this.getCodeBase();
		}

		public URL getDocumentBase(){
			// The document base is the same as the code base.
			return getCodeBase();
		}

		public AppletContext getAppletContext(){
			return hybrid;
		}

		public void appletResize(int width, int height){
			// Resize requests go to resize(), which does nothing unless a subclass overrides it.
			resize(width, height);
		}

	};

}
