/*
 * Registers plugin archives (".j2p" zip files that carry a plugin.xml) as PluginStub entries,
 * builds each one into a tab of an SWT CTabFolder, and runs their lifecycle. The constructor only
 * reads configurations from dir/lib. create(tab) must follow to build the tabs, init the plugins
 * and start the first one. setSelectedTabItem stops the previous stub and starts the chosen one,
 * and dispose stops and then destroys them all. The stubs list is keyed by plugin id, and a new
 * stub with a taken id uninstalls the old one. Failures gather in exceptions for
 * getSetupExceptions, and the PluginContext methods forward to the main frame.
 */
package org.dorvarix.jive2ch.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.event.Jive2chListener;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.XML;
import org.w3c.dom.Document;

/**
 * プラグイン機構を提供するマネージャクラスです。
 *
 */
public class PluginManager implements PluginContext {

	/** logger for this class */
	private static final Logger logger = Logger.getLogger(PluginManager.class.getName());

	/** プラグイン群の拡張子 */
	private static final String PLUGIN_EXT = ".j2p";

	/** プラグイン設定ディレクトリ */
	private final File dir;

	/** プラグイン本体ディレクトリ */
	private final File lib;

	/** 親フレーム */
	private final Jive2chFrame frame;

	/** プラグインの一覧 */
	private final List<PluginStub> stubs = Collections.synchronizedList(new ArrayList<PluginStub>());

	/** 最後に選択したプラグイン */
	private PluginStub currentStub = null;

	/** 処理中に発生した例外の一覧 */
	private List<Throwable> exceptions = new ArrayList<Throwable>();

	/**
	 * インスタンスを構築します。
	 *
	 * @param frame メインフレーム
	 * @param dir プラグイン格納ディレクトリ
	 */
	public PluginManager(Jive2chFrame frame, File dir) {
		logger.finer("プラグインマネージャを起動しています: " + dir);
		this.frame = frame;
		this.dir = dir;

		this.lib = new File(dir, "lib");
		// listFiles returns null when lib is missing or not a directory, hence the null test in
		// the loop condition.
		final File[] archive = lib.listFiles();
		for(int i = 0; (archive != null) && (i < archive.length); i++) {
			final File file = archive[i];
			if(file.isFile() && file.getName().endsWith(PLUGIN_EXT)) {
				try {
					// overwrite is true, so when two archives in lib declare the same id, the
					// later one listed uninstalls the earlier one, which also deletes the earlier
					// archive file.
					PluginStub stub = createPluginStub(file);
					this.addPluginStub(stub, true);
				} catch (IOException ex) {
					// One bad archive is skipped and recorded. This includes an IOException from
					// uninstalling a replaced stub. Loading continues with the next file.
					exceptions.add(ex);
					logger.log(Level.WARNING, "プラグインの構成に失敗しました: " + file, ex);
				}
			}
		}
	}

	/**
	 * プラグインをインストールします。
	 *
	 * @param tab プラグイン親タブ
	 * @param archive プラグインパッケージファイル
	 * @throws PluginException インストールに失敗した場合
	 */
	public void install(CTabFolder tab, File archive) throws PluginException {
		try {
			// A missing plugin.xml or unreadable zip surfaces here as IOException and leaves as
			// PluginException.
			PluginStub stub = createPluginStub(archive);
			// A stub with an existing id first uninstalls the old one, which stops it, disposes
			// its tab, drops it and deletes its archive.
			addPluginStub(stub, true);
			try {
				this.create(tab, stub);
			} catch (PluginException ex) {
				// A plugin that cannot be built is not kept: it has no tab and nothing in lib.
				this.stubs.remove(stub);
				throw ex;
			}
			// init failures are only logged and recorded, so installation still goes on to copy
			// the archive.
			this.init(stub);
			final File lib = new File(dir, "lib");
			File copy = new File(lib, archive.getName());
			// When a file of that name already sits in lib, the copy target comes from
			// IO.mktemp(copy) instead of that path.
			if(copy.isFile()) {
				copy = IO.mktemp(copy);
			}
			IO.copy(archive, copy);
			// The stub now points at the copy in lib, so a later uninstall deletes that copy and
			// not the file the user picked.
			stub.setArchive(copy);
			logger.info("プラグインをインストールしました");
		} catch (IOException ex) {
			throw new PluginException(ex);
		}
	}

	/**
	 * プラグインをアンインストールします。
	 *
	 * @param stub アンインストールするプラグイン
	 * @throws IOException アンインストールに失敗した場合
	 */
	public void uninstall(PluginStub stub) throws IOException {
		try {
			// Each teardown step catches its own failure, so a plugin that fails to stop or
			// destroy is still removed and its archive deleted.
			if(stub.isActive()) stub.stop();
		} catch(Exception ex) {
			logger.log(Level.WARNING, "プラグインの停止に失敗しました: " + stub, ex);
		}
		try {
			stub.destroy();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "プラグインの終了に失敗しました: " + stub, ex);
		}
		final CTabItem item = (CTabItem)stub.getAttribute("item");
		// A plugin replaced while the start still reads lib has no tab yet.
		if(item != null) item.dispose();
		logger.finest("タブをクローズしました");
		stub.cleanup();
		this.stubs.remove(stub);
		IO.delete(stub.getArchive());
		logger.info("プラグイン " + stub.getId() + " (" + stub.getTitle() + ") をアンインストールしました");
	}

	/**
	 * プラグインをタブアイテムと関連の付くオブジェクトとして登録します。
	 *
	 * @param item 関連付けるCTabItem
	 * @param stub 関連付けるPluginStub
	 */
	public void setCTabItem(CTabItem item, PluginStub stub) {
		// The tab's data leads back to the stub for setSelectedTabItem, and the "item" attribute
		// lets uninstall find the tab.
		item.setData(stub);
		stub.setAttribute("item", item);
		item.setControl(stub.getPlugin());
	}

	/**
	 * プラグイン構成スタブを生成します。
	 *
	 * @param archive プラグインアーカイブファイル
	 * @return プラグイン構成スタブ
	 * @throws IOException ファイルが存在しない場合
	 */
	private PluginStub createPluginStub(File archive) throws IOException {
		Document doc = readConfigureXML(archive);
		return new PluginStub(this, doc.getDocumentElement(), dir, archive);
	}

	/**
	 * プラグインをマネージャに登録します。
	 *
	 * @param stub 追加するプラグインスタブ
	 * @param overwrite 既に登録済みのプラグインを上書きしてよい場合
	 * @return 登録された場合は {@code true}
	 * @throws IOException 上書きの際アンインストールに失敗した場合
	 */
	private boolean addPluginStub(PluginStub stub, boolean overwrite) throws IOException {
		// Returns false only when overwrite is false and the id is already registered.
		final String id = stub.getId();
		final PluginStub old = this.getPluginStub(id);
		if(old == null) {
			this.stubs.add(stub);
			return true;
		}
		if(!overwrite) return false;

		uninstall(old);
		this.stubs.add(stub);
		return true;
	}

	/**
	 * 指定されたファイルがプラグインとして認識されるかチェックします。
	 *
	 * @param file チェック対象のファイル
	 * @param external 外部ファイルの場合は {@code true}
	 * @return プラグインの場合は {@code true}
	 */
	public boolean isPluginArchive(File file, boolean external) {

		try {

			// 外部からの場合libディレクトリ内はスキップ
			if(external && file.getCanonicalPath().startsWith(lib.getCanonicalPath())) return false;

		} catch(IOException ex) {
			return false;
		}

		if(file.isFile() && file.getName().endsWith(PLUGIN_EXT)) {
			try {
				// The file counts as a plugin only when the zip opens, has plugin.xml and XML.read
				// completes without IOException.
				readConfigureXML(file);
				return true;
			} catch(IOException ex) {
				logger.log(Level.FINE, "プラグイン構成の読み込みに失敗しました: "+file, ex);
			}
		} else {
			logger.finest("ファイルでないか.j2p拡張子を持ちません: "+file);
		}
		return false;
	}

	/**
	 * プラグイン初期化中に発生した例外一覧を返します。
	 * @return 初期化中に発生した例外一覧
	 */
	public List<Throwable> getSetupExceptions() {
		// Returns the live list, so later failures from install or create also appear in it.
		return this.exceptions;
	}

	/**
	 * プラグイン群の構築を行います。
	 *
	 * @param tab プラグイン親タブ
	 */
	public void create(CTabFolder tab) {
		// create plugins
		for(int i = 0; i < stubs.size(); i++) {
			PluginStub stub = stubs.get(i);
			try {
				this.create(tab, stub);
			} catch (Throwable ex) {
				// ThreadDeath is rethrown so a thread stop is not swallowed, while every other
				// Throwable, Errors included, is recorded.
				if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
				this.exceptions.add(ex);
				logger.log(Level.WARNING, "プラグインの構築に失敗しました: " + stub, ex);

				// Removing index i shifts the rest left, so i is stepped back. With [A, B, C],
				// when B fails at i=1, i becomes 0, then 1, which is now C.
				this.stubs.remove(i);
				i--;
			}
		}

		// init plugins
		for(PluginStub stub: stubs) {
			// init runs only after every tab is built, so during init getPlugin can return any
			// other surviving plugin.
			this.init(stub);
		}

		// set focus
		if(tab.getItemCount() > 0) {
			tab.setSelection(0);
			// setSelection alone does not run setSelectedTabItem, so it is called to start the
			// first plugin.
			setSelectedTabItem(tab.getItem(0));
		}

		// The tab's owner, PluginPanel, hands a chosen tab on to setSelectedTabItem.
	}

	/**
	 * プラグインの構築を行います。
	 *
	 * @param tab プラグインタブフォルダ
	 * @param stub プラグイン構成スタブ
	 */
	private Plugin create(CTabFolder tab, PluginStub stub) throws PluginException {
		// The plugin is built before any CTabItem, so a failing stub leaves no empty tab behind.
		final Plugin plugin = stub.create(tab);

		final CTabItem item = new CTabItem(tab, SWT.NONE);
		item.setToolTipText(stub.getTitle());
		this.setCTabItem(item, stub);

		if(stub.getIcon() != null) {
			URI uri = stub.getIcon();
			try {
				final URL codebase = stub.getCodeBase();
				if(!uri.isAbsolute() && codebase != null) {
					// A relative icon URI resolves against the code base, e.g. "icon.png" with
					// base file:/p/ gives file:/p/icon.png. The image is loaded at 16×16.
					uri = codebase.toURI().resolve(uri);
				}
				Image image = Resource.loadImage(item.getDisplay(), uri.toURL(), 16, 16);
				item.setImage(image);
			} catch(Exception ex) {
				// Any icon failure is recorded but not thrown, and the default icon below is used
				// instead.
				this.exceptions.add(ex);
				logger.warning("アイコン参照に失敗しました: " + uri);
			}
		}
		if(item.getImage() == null) {
			item.setImage(GUI.ICON_PLUGIN_DEFAULT);
		}

		return plugin;
	}

	/**
	 * プラグインの初期化処理を実行します。
	 *
	 * @param stub プラグインスタブ
	 */
	private void init(PluginStub stub) {
		// Stubs whose plugin was never built are not initialised.
		if(stub.getPlugin() != null) try {
			stub.init();
		} catch (Throwable ex) {
			if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
			this.exceptions.add(ex);
			logger.log(Level.WARNING, "プラグインの初期化に失敗しました: " + stub, ex);
		}
	}

	/**
	 * プラグイン群の終了を行います。
	 */
	public void dispose() {
		// Two passes: every active stub is stopped before any stub is destroyed.
		for(PluginStub stub: stubs) {
			try {
				if(stub.isActive()) stub.stop();
			} catch(Throwable ex) {
				if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
				logger.log(Level.WARNING, "プラグインの停止に失敗しました: " + stub, ex);
			}
		}
		for(PluginStub stub: stubs) {
			try {
				stub.destroy();
			} catch(Throwable ex) {
				if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
				logger.log(Level.WARNING, "プラグインの終了に失敗しました: " + stub, ex);
			}
		}
	}

	/**
	 * プラグインタブが現在表示されているタブ操作スタブを更新します。
	 *
	 * @param item 遷移先タブアイテム
	 */
	public void setSelectedTabItem(CTabItem item) {
		PluginStub stub = null;
		// A null item just stops the current stub and leaves none selected.
		if(item != null) {
			stub = (PluginStub)item.getData();
		}

		// stop current
		try {
			// The previous stub is stopped even when the same tab is chosen again, so reselecting
			// stops and restarts it.
			if(currentStub != null) currentStub.stop();
		} catch(Exception ex) {
			logger.log(Level.WARNING, "プラグインの停止に失敗しました", ex);
		}

		// update current
		currentStub = stub;

		// start new
		try {
			if(currentStub != null) currentStub.start();
		} catch(Exception ex) {
			logger.log(Level.WARNING, "プラグインの開始に失敗しました", ex);
		}
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#getPlugin(java.lang.String)
	 */
	@Override
	public Plugin getPlugin(String id) {
		PluginStub stub = this.getPluginStub(id);
		if(stub == null) return null;
		return stub.getPlugin();
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#getPlugins()
	 */
	@Override
	public Iterator<Plugin> getPlugins() {
		// A snapshot: later changes to stubs do not affect the iterator, and entries may be null
		// where a stub has no plugin yet.
		List<Plugin> list = new ArrayList<Plugin>();
		for(PluginStub stub: stubs) {
			list.add(stub.getPlugin());
		}
		return list.iterator();
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#showDocument(java.net.URL)
	 */
	@Override
	public void showDocument(URL url) {
		logger.finest("showDocument(" + url + ")");
		// A null target is passed to the frame.
		frame.show(url.toString(), null);
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#showDocument(java.net.URL, java.lang.String)
	 */
	@Override
	public void showDocument(URL url, String target) {
		logger.finest("showDocument(" + url + "," + target + ")");
		frame.show(url.toString(), target);
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#showStatus(java.lang.String)
	 */
	@Override
	public void showStatus(String status) {
		logger.finest("showStatus(" + status + ")");
		frame.setStatus(status);
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#addJive2chListener(org.dorvarix.jive2ch.event.Jive2chListener)
	 */
	@Override
	public void addJive2chListener(Jive2chListener listener) {
		frame.addJive2chListener(listener);
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.plugin.PluginContext#removeJive2chListener(org.dorvarix.jive2ch.event.Jive2chListener)
	 */
	@Override
	public void removeJive2chListener(Jive2chListener listener) {
		frame.removeJive2chListener(listener);
	}

	/**
	 * Linear search returning the first stub whose id equals the argument, or null if none match.
	 */
	private PluginStub getPluginStub(String id) {
		for(PluginStub stub: stubs) {
			if(stub.getId().equals(id)) return stub;
		}
		return null;
	}

	/**
	 * プラグイン構成を読み込みます。
	 *
	 * @param archive プラグインアーカイブファイル
	 * @return プラグイン構成
	 * @throws IOException I/O例外が発生した場合
	 */
	private static Document readConfigureXML(File archive) throws IOException {
		InputStream in = null;
		ZipFile zip = null;
		try {
			// A file that is not a zip fails here with ZipException, an IOException.
			zip = new ZipFile(archive);
			// plugin.xml must sit at the archive root.
			final ZipEntry entry = zip.getEntry("plugin.xml");
			if(entry == null) throw new IOException("プラグインアーカイブ " + archive + " に plugin.xml が含まれていません");
			in = zip.getInputStream(entry);
			return XML.read(in);
		} finally {
			// Both are closed whether parsing succeeds or throws, the stream before the zip that
			// owns it.
			IO.close(in);
			IO.close(zip);
		}
	}

}
