package org.dorvarix.jive2ch.func;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.util.Debug;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.xml.Html;

/**
 * スキンの管理を行います。
 * 
 *
 */
public class SkinManager {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(SkinManager.class.getName());
	
	/** スキンファイルの拡張子  */
	private static final Set<String> EXT = new HashSet<String>();
	static {
		// Extensions are compared case-insensitively in getNames. getSkin only opens name +
		// ".xsl".
		EXT.add(".xsl");
		EXT.add(".zip");
	}
	
	/** 既定のインスタンス */
	private static SkinManager DEFAULT = null;
	
	/** スキンディレクトリ */
	private final File dir;
	
	/** スキンをキャッシュするマップ */
	private final Map<String, Skin> cache = new HashMap<String, Skin>();
	
	/**
	 * 新しいインスタンスを構築します。
	 * @param dir スキンディレクトリ
	 * @throws IOException IO エラーが発生した場合
	 */
	public SkinManager(File dir) throws IOException {
		this.dir = dir;
		
		// スキンディレクトリが存在しない場合は作成し、既定のスキンファイルを配置する
		if(!dir.exists()){
			dir.mkdirs();
		}
		File def = new File(dir, "default.xsl");
		// default.xsl is copied from the bundled resource whenever it is missing, so that skin is
		// always on disk after construction.
		if(!def.isFile()){
			URL url = Resource.getResource("default.xsl");
			IO.copy(url, def);
		}
	}
	
	/**
	 * スキンファイルが格納されているディレクトリからファイル名の一覧を取得します。
	 * @return スキンファイル名
	 * @throws IOException IO エラーが発生した場合
	 */
	public List<String> getNames() throws IOException {
		// Recreates the directory if it was deleted since construction.
		IO.mkdir(this.dir);
		List<String> skins = new ArrayList<String>();
		for(String f : this.dir.list()){
			if(new File(this.dir, f).isFile()){
				String basename = f, ext = "";
				// Splits at the last dot, e.g. "Dark.XSL" gives the name "Dark". Files with no dot
				// get extension "" and are not listed.
				int sep = f.lastIndexOf('.');
				if(sep >= 0){
					basename = f.substring(0, sep);
					ext = f.substring(sep);
				}
				if(EXT.contains(ext.toLowerCase())){
					skins.add(basename);
				}
			}
		}
		logger.finest("skins: " + skins);
		return skins;
	}
	
	/**
	 * 指定の名前の Skin を取得します。
	 * @param name スキン名
	 * @return Skin
	 */
	private Skin getSkin(String name){
		Skin skin = this.cache.get(name);
		// A cached skin is reused until its file's timestamp changes.
		if(skin != null && !skin.isExpires()){
			return skin;
		}
		skin = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		File file = null;
		try {
			// A missing file, such as a skin listed only as a .zip, gives the error skin, which
			// stays cached until the file appears.
			file = new File(this.dir, name + ".xsl");
			if(file.isFile()){
				// Compiler messages go to pw and are read back from sw for the error page.
				skin = new XsltSkin(file, pw);
			} else {
				skin = new ErrorSkin(file, "", new FileNotFoundException(file.toString()));
			}
			this.cache.put(name, skin);
		} catch (TransformerException ex) {
			// The error skin is not cached, so each call tries compiling again until the file
			// compiles.
			skin = new ErrorSkin(file, sw.toString(), ex);
		}
		return skin;
	}
	
	/**
	 * カレントに設定されているスキンを返します。
	 * @return Skin
	 */
	private Skin getCurrentSkin(){
		Config config = Config.getDefault();
		return getSkin(config.getSkinName());
	}

	/**
	 * スレ全体の HTML を取得します。
	 * @param thread スレッド
	 * @param param パラメータ
	 * @return HTML
	 * @throws IOException IO エラーが発生した場合
	 */
	public String getThreadHTML(Thread thread, Map<String,String> param) throws IOException {
		StringWriter sw = new StringWriter();
		convert(sw, thread, param, Pointer.EMPTY);
		return sw.toString();
	}
	
	/**
	 * スレ全体を変換して Writer に出力します。
	 * @param out 出力先
	 * @param thread スレッド
	 * @param param パラメータ
	 * @param displayPointer 表示ポインタ
	 * @throws IOException IO エラーが発生した場合
	 */
	public void convert(Writer out, Thread thread, Map<String,String> param, Pointer displayPointer) throws IOException {
		Config c = Config.getDefault();
		// Writes into the caller's map, e.g. a size of 14 gives "14px".
		param.put("font-size", c.getThreadFontSize().getSize() + "px");
		getCurrentSkin().convert(out, thread, param, displayPointer);
	}
	
	/**
	 * 指定のレスを変換します。
	 * @param list 表示対象のリスト
	 * @param param パラメータ
	 * @return HTML
	 * @throws IOException IO エラーが発生した場合
	 */
	public String getResponseHTML(List<Response> list, Map<String,String> param) throws IOException {
		Config c = Config.getDefault();
		if(c.isThumbnailEnabled()){
			param.put("thumb", "thumb");
		}
		Performance pfm = Performance.start();
		// One skin is fetched for the whole list, so every response uses the same skin.
		Skin skin = getCurrentSkin();
		StringWriter sw = new StringWriter();
		for(Response r : list){
			skin.convert(sw, r, param);
		}
		String html = sw.toString();
		pfm.mark(list.size() + " レス " + html.length() + " 文字の HTML 変換処理");
		Debug.dump("レス変換結果", "%s", html);
		return html;
	}
	
	/**
	 * 既定のマネージャをセットします。
	 * @param defaultManager 既定のSkinManager
	 */
	public static void setDefault(SkinManager defaultManager){
		// DEFAULT stays null until this is called.
		DEFAULT = defaultManager;
	}
	
	/**
	 * 既定のマネージャを返します。
	 * @return 既定の SkinManager
	 */
	public static SkinManager getDefault(){
		return DEFAULT;
	}
	
	/**
	 * エラー表示用のスキン
	 */
	private static class ErrorSkin extends Skin {

		private final String log;
		private final Throwable ex;
		
		public ErrorSkin(File file, String log, Throwable ex) {
			super(file);
			this.log = log;
			this.ex = ex;
		}
		
		/**
		 * Writes nothing, so responses render empty while the skin is in error.
		 */
		@Override
		public void convert(Writer out, Response res, Map<String, String> param) throws IOException {
		}
		
		@Override
		public void convert(Writer out, Thread thread, Map<String, String> param, Pointer displayPointer) throws IOException {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(this.log);
			this.ex.printStackTrace(pw);
			pw.flush();
			String msg = sw.toString();
			// "<" is escaped before newlines become <br/>, so the inserted tags stay intact.
			msg = msg.replace("<", "&lt;").replace("\n", "<br/>");
			out.write("<html>");
			out.write("<head>");
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
			out.write("<body>");
			// The heading shows the exception message, and the log and stack trace follow in the
			// pre block.
			out.write("<h1>" + Html.escape(this.ex.getMessage()) + "</h1>");
			out.write("File: " + Html.escape(getFile().toString()));
			out.write("<pre>" + msg + "</pre>");
			out.write("<div id=\"content\"></div>");
			out.write("</body>");
			out.write("</html>");
		}
		
	}
}
