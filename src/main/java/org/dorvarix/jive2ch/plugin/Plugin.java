/*
 * Base composite for plugins. Its stub, attached through the package-private setStub(), supplies
 * parameters, the code base, the active state and the host context. Subclasses override init,
 * start, stop and destroy, whose base versions do nothing.
 */
package org.dorvarix.jive2ch.plugin;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class Plugin extends Composite {

	/**
	 * Null until setStub() runs. Only getParameter() checks for this; the other accessors
	 * dereference the stub directly.
	 */
	PluginStub stub;

	/**
	 * Captured from the constructing thread's context class loader; AppletPlugin loads its applet
	 * class through it.
	 */
	final ClassLoader loader = Thread.currentThread().getContextClassLoader();

	public Plugin(Composite parent){
		this(parent, SWT.NONE);
	}

	public Plugin(Composite parent, int style){
		super(parent, style);
	}

	public boolean isPluginActive(){
		return this.stub.isActive();
	}

	public URL getCodeBase(){
		return this.stub.getCodeBase();
	}

	public PluginContext getPluginContext(){
		return this.stub.getContext();
	}

	public void resize(int width, int height){
	}

	public void showStatus(String status){
		this.stub.getContext().showStatus(status);
	}

	public void init(){
	}

	public void destroy(){
	}

	public void start(){
	}

	public void stop(){
	}

	public String getParameter(String name){
		verify();
		return this.stub.getParameter(name);
	}

	/**
	 * Throws if the host has not yet attached a stub, for example when a parameter is read before
	 * init().
	 */
	private void verify() throws IllegalStateException {
		if ( this.stub == null ) throw new IllegalStateException("プラグインのインスタンスはまだ初期化可能な状態ではありません; パラメータの参照などは init() メソッド以降に行って下さい");
	}

	void setStub(PluginStub stub){
		this.stub = stub;
	}
}
