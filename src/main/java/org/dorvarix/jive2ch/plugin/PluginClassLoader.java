/*
 * Builds a class loader from the libraries inside a plugin archive. Before the superclass is
 * built, the constructor deletes and recreates dir, expands the archive into it, and collects
 * every .jar and .zip file at the top level as a search URL. toString() lists those URLs.
 */
package org.dorvarix.jive2ch.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.util.IO;

class PluginClassLoader extends URLClassLoader {

	private static final Logger logger = Logger.getLogger(PluginClassLoader.class.getName());

	public PluginClassLoader(File archive, File dir) throws IOException {
		super(getLibrary(archive, dir));
	}

	/**
	 * Keeps URLClassLoader's permissions unchanged and only logs the code source location at
	 * finest level.
	 */
	protected PermissionCollection getPermissions(CodeSource codesource){
		PermissionCollection pc = super.getPermissions(codesource);
		logger.finest("location="+codesource.getLocation());
		return pc;
	}

	public String toString(){
		return Arrays.toString(super.getURLs());
	}

	private static URL[] getLibrary(File archive, File dir) throws IOException {
		// Clearing the directory first keeps files from an earlier expansion from being picked up.
		IO.rmdir(dir);
		IO.mkdir(dir);
		InputStream in = null;
		try {
			in = new FileInputStream(archive);
			IO.expand(in, dir);
		} finally {
			// Closes the stream whether or not the expansion succeeded.
			IO.close(in);
		}
		logger.finest("プラグインアーカイブを展開しました: "+dir);
		// A HashSet gives no fixed order, so the library search order does not follow file names.
		// Subdirectories are skipped, so libraries nested inside folders are not loaded.
		Set<URL> urls = new HashSet<URL>();
		for ( File f : dir.listFiles() ){
			if ( f.isDirectory() ) continue;
			if ( f.getName().endsWith(".jar") || f.getName().endsWith(".zip") ){
				URL u = f.toURI().toURL();
				urls.add(u);
				logger.finest("ライブラリ検出: "+f.getName() + " -> "+u);
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

}
