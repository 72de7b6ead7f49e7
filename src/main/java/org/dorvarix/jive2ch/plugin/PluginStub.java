package org.dorvarix.jive2ch.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Composite;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.XML;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * プラグインのスタブクラスです。
 * 
 * コンテキストからプラグインインスタンスをロードし、開始、停止などの
 * ライフサイクル制御をプラグインに対して伝達します。
 * 
 */
public class PluginStub {

// ------------------------------------------------------- [static] ■

	/** このクラスのシリアルバージョン ID です。*/
	private final static long serialVersionUID = 1L;

	/** このクラスのロガーです。 */
	private final static Logger logger = Logger.getLogger(PluginStub.class.getName());

// ------------------------------------------------------- [private] ■

	/** プラグインコンテキストです。 */
	private final PluginContext context;

	/** プラグインの定義要素です。 */
	private final Element config;

	/** プラグインです。 */
	private Plugin plugin = null;

	/** プラグインの開始状態です。 */
	private boolean active = false;

	/**
	 * ストリームキーのインデックスファイルです。
	 */
	private final File streamKeys;

	/** このプラグインに対するアーカイブです。 */
	private File archive = null;

	/** このプラグインに対する一時ファイルの格納先です。 */
	private final File temp;

	/**
	 * 属性の一覧です。
	 */
	private final Map<String,Object> attribute = new HashMap<String,Object>();

// -------------------------------------------------------- [public] ■

	/**
	 * プラグインのスタブを構築します。
	 * 
	 * @param dir データ格納先のベースディレクトリ
	 */
	public PluginStub(PluginContext context, Element config, File dir, File arch) {
		this.context = context;
		this.config = config;
		this.archive = arch;

		// store dir
		this.streamKeys = new File(dir, "datastore"+File.separator+getId()+File.separator+".index"+File.separator);
		// Per-plugin temp directory, dir/tmp/<id>. It is also used as the default codebase and as
		// the class loader's extraction area.
		this.temp = new File(dir, "tmp"+File.separator+getId()+File.separator);

		// applet
		if( config.getTagName().equals("applet")) {
			String appletClassName = getAttr("code");
			// The ignorable ".class" suffix is dropped here too, as create() drops it from code.
			if(appletClassName != null) appletClassName = appletClassName.replaceFirst("\\.class$", "");

			// param要素挿入
			Element param = config.getOwnerDocument().createElement("param");
			// The applet class name is kept as a parameter for AppletPlugin. The param is inserted
			// first because getParameter() returns the first param whose name matches.
			param.setAttribute("name", "org.dorvarix.jive2ch.plugin.applet");
			param.setAttribute("value", appletClassName);
			config.insertBefore(param, config.getFirstChild());
			// From here on, create() loads AppletPlugin instead of the class named in the original
			// code attribute.
			config.setAttribute("code", AppletPlugin.class.getName());
		}
	}

	/**
	 * プラグインアーカイブファイルを取得します。
	 * @return　プラグインアーカイブファイル
	 */
	public File getArchive() {
		return archive;
	}

	/**
	 * プラグインアーカイブファイルを設定します。
	 * 
	 * @param file プラグインアーカイブファイル
	 */
	public void setArchive(File file) {
		this.archive = file;
	}

	/**
	 * プラグインのIDを取得します。
	 * @return プラグインID
	 */
	public String getId() {
		return getAttr("id");
	}

	/**
	 * プラグインの名称を取得します。
	 * @return プラグインの名称
	 */
	public String getTitle() {
		return getAttr("title");
	}

	/**
	 * プラグインをロードする際に使用するコードベースを取得します。
	 * @return コードベース
	 */
	public URL getCodeBase() {
		String uri = getAttr("codebase");
		try {
			if(uri != null) {
				try {
					URI u = new URI(uri);
					// A relative or missing codebase falls through to the temp directory URL
					// below.
					if(u.isAbsolute())
						return u.toURL();
				} catch(URISyntaxException ex) {
					logger.log(Level.WARNING, "codebase の URI が不正です: "+uri, ex);
				}
			}
			return temp.toURI().toURL();
		} catch(MalformedURLException ex) {
			logger.log(Level.WARNING, "codebase の URI が不正です: "+uri, ex);
			return null;
		}
	}

	/**
	 * プラグインのアイコンを取得します。
	 * @return プラグインアイコン
	 */
	public URI getIcon() {
		String uri = getAttr("icon");
		if(uri==null) {
			return null;
		}
		try {
			return new URI(uri);
		} catch(URISyntaxException ex) {
			logger.log(Level.WARNING, "URI構文が不正です: "+uri, ex);
			return null;
		}
	}

	/**
	 * このプラグインのインスタンスを構築します。
	 * 
	 * @param parent このプラグインの親要素
	 * @return 構築されたプラグインインスタンス
	 * @throws PluginException 初期化に失敗した場合
	 */
	public Plugin create(Composite parent) throws PluginException {
		// create() is meant to be called once per stub.
		assert this.plugin == null;
		assert parent != null;

		final String IGNOREABLE_SUFFIX = ".class";

		// create classloader
		ClassLoader loader = null;
		try {
			loader = new PluginClassLoader(archive, temp);
		} catch(IOException ex) {
			throw new PluginException("プラグインアーカイブの展開に失敗しました", ex);
		}

		// get class name
		String className = getAttr("code");
		if(className==null) throw new PluginException("プラグイン構成に code 属性が定義されていません");
		// For example, "com.example.Foo.class" becomes "com.example.Foo".
		if(className.endsWith(IGNOREABLE_SUFFIX)) {
			logger.config("プラグイン構成の code 属性に付属する "+IGNOREABLE_SUFFIX+" は無視されます");
			className = className.substring(0, className.length()-IGNOREABLE_SUFFIX.length());
		}

		// create default instance
		Class<?> clazz = null;
		try {
			// initialize=true runs the plugin class's static initializers now, inside the plugin
			// class loader.
			clazz = Class.forName(className, true, loader);
		} catch(ClassNotFoundException ex) {
			throw new PluginException("プラグインクラス "+className+" が見付かりません", ex);
		}
		if(!Plugin.class.isAssignableFrom(clazz)) {
			throw new PluginException("プラグイン構成ファイルで指定された "+clazz.getSimpleName()+" は " + Plugin.class.getSimpleName() + " のサブクラスではありません");
		}
		Constructor<?> constructor = null;
		try {
			constructor = clazz.getConstructor(Composite.class);
		} catch(NoSuchMethodException ex) {
			throw new PluginException(
					Composite.class.getSimpleName()+" を引数に持つ "+ clazz.getSimpleName() +" クラスのコンストラクタが定義されていません; "
							+ "コンストラクタ "+clazz.getSimpleName()+"("+Composite.class.getSimpleName()+") を定義"+"して下さい",
					ex);
		}
		
		// set context classloader
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {

			// create instance
			Thread.currentThread().setContextClassLoader(loader);
			this.plugin = (Plugin) constructor.newInstance(parent);

		} catch(InstantiationException ex) {
			throw new PluginException(className+" のインスタンス化に失敗しました", ex);

		} catch(IllegalAccessException ex) {
			throw new PluginException(className+" のコンストラクタにアクセスできません", ex);

		} catch(InvocationTargetException ex) {
			throw new PluginException(
					className+" のコンストラクタで例外が発生しました",
					ex.getTargetException() != null ? ex.getTargetException() : ex
			);

		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}

		// done
		plugin.setStub(this);
		return plugin;

	}

	/**
	 * プラグインを取得します。
	 * @return プラグイン
	 */
	public Plugin getPlugin() {
		return plugin;
	}

	/**
	 * プラグインの初期化通知を行います。
	 */
	public void init() {
		if(plugin != null) {
			plugin.init();
		}
	}

	/**
	 * このプラグインの破棄通知を行います。
	 */
	public void destroy() {
		if(plugin != null) {
			plugin.destroy();
		}
	}

	/**
	 * プラグイン開始イベントを発行します。
	 */
	public void start() {
		if(plugin != null) {
			// active is set before start() is called, so isActive() already returns true while the
			// plugin starts.
			active = true;
			plugin.start();
		}
	}

	/**
	 * プラグイン停止イベントを発行します。
	 */
	public void stop() {
		if(plugin != null) {
			active = false;
			plugin.stop();
		}
	}

	/**
	 * プラグインが開始されているか否かの状態を返却します。
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * プラグインに指定されたパラメータ値を取得します。実在しない場合には
	 * <code>null</code> を返却します。
	 * 
	 * @param name パラメータ名称
	 * @return パラメータ値
	 */
	public String getParameter(String name) {
		for(Node node : XML.evalList("param", config)) {
			Element param = (Element)node;
			if(param.getAttribute("name").equals(name)) {
				return param.getAttribute("value");
			}
		}
		return null;
	}

	/**
	 * プラグインコンテキストを取得します。
	 * 
	 * @return プラグインコンテキスト
	 */
	public PluginContext getContext() {
		return this.context;
	}

	/**
	 * このプラグインのストリームに格納されているキーの一覧を取得します。
	 * 読み込みに失敗した場合は空の一覧を返します。
	 * 
	 * @return キーの列挙
	 */
	public Iterator<String> getStreamKeys() {
		logger.finest("getStreamKeys()");

		// create output stream
		Set<String> keys = new HashSet<String>();
		FileChannel channel = null;
		try {

			// lock file (share)
			channel = new FileInputStream(streamKeys).getChannel();
			// A shared lock lets concurrent readers proceed but waits while setStream holds the
			// exclusive lock. Closing the channel releases it.
			channel.lock(0, Integer.MAX_VALUE, true); // shared read

			// load properties
			Properties prop = new Properties();
			prop.load(Channels.newInputStream(channel));

			// collect keys
			for(Object o : prop.keySet()) {
				keys.add((String)o);
			}
		} catch(FileNotFoundException ex) {
			// A missing index means nothing has been stored yet, so the result is empty rather
			// than an error.
			keys = Collections.emptySet();

		} catch(IOException ex) {
			logger.log(Level.WARNING, "ストリームファイルの参照に失敗しました", ex);
			keys = Collections.emptySet();

		} finally {
			IO.close(channel);
		}

		return keys.iterator();

	}

	/**
	 * このプラグインのストリームを取得します。ストリームが存在しない場合や
	 * 読み込みに失敗した場合は <code>null</code> を返します。
	 * 
	 * @param key ストリームキー
	 * @return 取得したストリーム値
	 */
	public InputStream getStream(String key) {
		logger.finest("getStream("+key+")");

		// search stream key
		String fileName = null;
		FileChannel channel = null;
		try {

			// lock file (share)
			channel = new FileInputStream(streamKeys).getChannel();
			channel.lock(0, Integer.MAX_VALUE, true); // shared read

			// load properties
			Properties prop = new Properties();
			prop.load(Channels.newInputStream(channel));
			fileName = prop.getProperty(key);

		} catch(FileNotFoundException ex) {
			return null;

		} catch(IOException ex) {
			return null;

		} finally {
			IO.close(channel);
		}

		// if not found
		if(fileName == null) {
			logger.fine("キー "+key+" に対するストリームが存在しません");
			return null;
		}

		// open store file
		File file = new File(streamKeys.getParentFile(), fileName);
		if(!file.isFile()) {
			logger.warning("キー "+key+" に対するファイル "+fileName+" が存在しません");
			return null;
		}

		// open stream
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch(IOException ex) {
			return null;
		}

	}

	/**
	 * プラグインのストリームを設定します。設定されるキーの長さは最長256文字です。
	 * 
	 * @param key ストリームキー
	 * @param stream ストリーム値
	 * @throws IOException 保存に失敗した場合、またはキーが長すぎる場合
	 */
	public void setStream(String key, InputStream stream) throws IOException {
		logger.finest("setStream("+key+","+stream+")");

		// lock file (exclusive)
		String fileName = null;
		FileChannel channel = null;
		try {

			// create property file
			if(!streamKeys.isFile()) {
				// The datastore/<id> directory must exist before the index file can be created in
				// it.
				IO.mkdir(streamKeys.getParentFile()); // create directory
				streamKeys.createNewFile();
			}

			// lock file (exclusive)
			channel = new RandomAccessFile(streamKeys, "rw").getChannel();
			// The exclusive lock is held across read, update and rewrite, so two concurrent
			// setStream calls cannot lose each other's index entries.
			channel.lock(0, Integer.MAX_VALUE, false);

			// load property
			Properties prop = new Properties();
			prop.load(Channels.newInputStream(channel));
			fileName = prop.getProperty(key);

			// key does not exist
			if(fileName == null) {

				// get file name
				File file = getStreamFile(key);
				if(file == null) {
					throw new IOException("キーの文字列長が長すぎます: "+key.length()+"文字; 256文字以内で指定してください");
				}

				// create file & update property
				file.createNewFile();
				fileName = file.getName();
				prop.setProperty(key, fileName);
				// The index is rewritten from offset 0 and truncated at the new end. This keeps
				// trailing bytes of the old content from surviving when the new text is shorter.
				channel.position(0);
				prop.store(Channels.newOutputStream(channel),"");
				channel.truncate(channel.position());
			}

		} finally {
			IO.close(channel);
		}

		// open store file
		File file = new File(streamKeys.getParentFile(), fileName);
		long length = 0;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The index lock was released when its channel closed above. This separate exclusive lock
			// guards only the data file, and opening it truncates any previous content.
			out.getChannel().lock(); // exclusive write
			length = IO.copy(stream, out);
		} finally {
			IO.close(out);
		}

		// log result
		logger.fine("プラグインのストリームを保存しました: "+key+" ("+length+"B)");

	}

	/**
	 * このプラグインの持つ資源をすべて削除します。
	 */
	public void cleanup() throws IOException {
		// temp is dir/tmp/<id>, so its grandparent is dir. The archive is expected to sit two
		// levels below the same dir.
		assert this.temp.getParentFile().getParentFile().equals(this.archive.getParentFile().getParentFile()) : this.temp.getParent()+" と "+this.archive.getParent();

		// delete resources
		IO.rmdir(temp);
		// Removes the whole datastore/<id> directory, including the index and every .sdt file.
		IO.rmdir(streamKeys.getParentFile());
		IO.delete(this.archive);

	}

	/**
	 * このプラグインに対して指定された属性を取得します。属性は揮発性のキーバリュー
	 * ペアであり、アプリケーションが終了した時点でデータが破棄されます。
	 * 
	 * @param name 属性名
	 * @return 属性値
	 */
	public Object getAttribute(String name) {
		return this.attribute.get(name);
	}

	/**
	 * このプラグインに対して属性を設定します。属性は揮発性のキーバリューペアであり、
	 * アプリケーションが終了した時点でデータが破棄されます。
	 * 
	 * @param name プラグイン内で一意な属性名
	 * @param value 属性値
	 */
	public void setAttribute(String name, Object value) {
		this.attribute.put(name, value);
	}

// -------------------------------------------------------- [private] ■

	/**
	 * 指定されたキーに対応するファイルを取得します。
	 * @param key ストリームキー
	 * @return ストリームファイル
	 */
	private File getStreamFile(String key) {

		// check key length
		if(key.length() > 256) {
			logger.finer("キーの文字列が長すぎます: "+key);
			return null;
		}

		// find new name
		final String fileName = IO.safename(key) + ".sdt";
		return new File(this.streamKeys.getParentFile(), fileName);

	}

	/**
	 * 指定された属性を取得します。
	 * @param name 属性名
	 * @return 属性値
	 */
	private String getAttr(String name) {
		// The absent check is needed because DOM getAttribute returns an empty string for a
		// missing attribute. Callers here rely on null instead.
		if(!config.hasAttribute(name)) {
			logger.finest(name+"="+null);
			return null;
		}
		String value = config.getAttribute(name);
		logger.finest(name+"="+value);
		return value;
	}

}
