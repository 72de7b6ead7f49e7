package org.dorvarix.jive2ch;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.dorvarix.jive2ch.gui.Jive2chFrame;

/**
 * プラットフォームごとの差異を隠蔽するためのインタフェースです。
 */
public class Platform {

	/**
	 * 標準ログ出力
	 */
	private static final Logger logger = Logger.getLogger(Platform.class.getName());

	/**
	 * システムの識別子です。
	 */
	public enum OS {
		WINDOWS, MACOSX, UNKNOWN
	}

	/**
	 * このアプリケーションセッションで使用するプラットフォームのデリゲートです。
	 */
	private static final Platform PLATFORM = createPlatform();

	/**
	 * メニューアクセレータに対応する修飾キーを表す値です。
	 */
	public static final int META = PLATFORM.getMenuAcceleratorModifier();

	/**
	 * デフォルトコンストラクタです。
	 */
	protected Platform(){
	}

	/**
	 * このアプリケーションセッションで使用するプラットフォームのデリゲートを返します。
	 *
	 * @return プラットフォーム
	 */
	public static final Platform getPlatform(){
		return PLATFORM;
	}

	/**
	 * このプラットフォームに適した形式でアプリケーション共通の機能を提供するようウィンドウを構築します。具体的には
	 * プラットフォーム依存のメニューの変更などが含まれます。
	 *
	 * @param frame アプリケーションのフレーム
	 */
	@SuppressWarnings("unused")
	public void setApplicationWindow(Jive2chFrame frame){
	}

	/**
	 * このプラットフォームの OS を識別する定数を返します。
	 *
	 * @return OS を識別する定数
	 */
	public OS getOS(){
		return OS.UNKNOWN;
	}

	/**
	 * 指定されたキーストロークの表記を決定します。以下に使用例を示します。
	 *
	 * <pre>
	 * SWT.SHIFT                    -- SHIFT
	 * SWT.SHIFT | SWT.CONTROL      -- CTRL+SHIFT
	 * SWT.COMMAND | 'A'            -- COMMAND+A
	 * 'A'                          -- A
	 * </pre>
	 *
	 * @param keyStroke キーストローク
	 * @return キーストロークを表す文字列
	 */
	public String getKeyStrokeLabel(int keyStroke){

		// 修飾キーの文字列を追加
		List<String> meta = getMetaKeyLabel(keyStroke & SWT.MODIFIER_MASK);

		// 通常キーの文字列を確定
		meta.add(String.valueOf((char)(keyStroke & 0xffff)));
		StringBuilder buffer = new StringBuilder();
		for(String k : meta){
			if(buffer.length() > 0) buffer.append('+');
			buffer.append(k);
		}
		return buffer.toString();

	}

	/**
	 * 指定された修飾キーを表す文字列を返します。
	 *
	 * @param keyStroke 修飾キー
	 * @return ラベルのリスト
	 */
	protected List<String> getMetaKeyLabel(int keyStroke){

		// 修飾キー以外のビットが含まれていないことを確認
		assert (keyStroke & SWT.MODIFIER_MASK) == keyStroke: "修飾キー以外のビットが含まれています";

		// 修飾キーの文字列を追加
		int[] code = new int[]{SWT.COMMAND, SWT.ALT, SWT.CONTROL, SWT.SHIFT};
		List<String> label = new ArrayList<String>();
		for(int i=0; i<code.length; i++){
			if((keyStroke & code[i]) != 0){
				label.add(getModifierKeyString(code[i]));
				// Known bits are cleared so that only unknown modifier bits remain for the hex
				// label below.
				keyStroke &= ~code[i];
			}
		}
		if(keyStroke != 0){
			label.add(String.format("%04X", keyStroke));
		}
		return label;
	}

	/**
	 * メニューアクセレーターの修飾キーを返します。メニューアクセレータキーは Macintosh では COMMAND に、
	 * それ以外のプラットフォームでは CTRL に対応します。
	 *
	 * @return メニューアクセレータキー
	 */
	protected int getMenuAcceleratorModifier(){
		return SWT.CONTROL;
	}

	/**
	 * 指定された修飾キーを表す文字列を返します。
	 *
	 * @param key 修飾キー
	 * @return ラベル
	 */
	protected String getModifierKeyString(int key){
		switch(key){
		case SWT.ALT:     return "ALT";
		case SWT.SHIFT:   return "SHIFT";
		case SWT.CONTROL: return "CTRL";
		case SWT.COMMAND: return "COMMAND";
		default: return String.format("%04X", key);
		}
	}

	/**
	 * 指定されたキーを文字列に変換します。
	 *
	 * @param key キー
	 * @return キーを表す文字列
	 */
	@SuppressWarnings("unused")
	protected String getKeyString(int key){
		switch(key){
		case '\b': return "BS";
		case '\r': return "CR";
		case '\n': return "LF";
		case SWT.ESC: return "ESC";
		default: return String.valueOf((char)key);
		}
	}

	/**
	 * プラットフォーム標準の方法でファイルを起動します。
	 *
	 * @param file ファイル
	 * @return 起動に失敗したと判断できた場合は false
	 */
	public boolean execute(File file){

		// 登録されているアプリケーションで起動を試みる
		String ext = "";
		int sep = file.getName().lastIndexOf('.');
		// The extension keeps its dot: "a.txt" gives ".txt". A name with no dot gives "".
		if(sep >= 0) ext = file.getName().substring(sep);
		Program prog = Program.findProgram(ext);
		// The Desktop fallback runs when no program is registered or the registered one did not
		// start.
		if(prog == null || !prog.execute(file.getAbsolutePath())){

			// リフレクションを使用して JSE 6 の Desktop まわりの処理をしてみる
			try {
				logger.finer("リフレクションを使用して JSE 6 Desktop の起動を試みています");
				// Desktop is looked up by name, so this class still loads on runtimes that lack
				// java.awt.Desktop.
				Class<?> clazz = Class.forName("java.awt.Desktop");
				Method method = clazz.getMethod("getDesktop");
				Object desktop = method.invoke(null);
				method = clazz.getMethod("open", File.class);
				method.invoke(desktop, file);
				logger.finer("Desktop からの起動に成功しました: "+file);
				return true;
			} catch(Exception ex){
				logger.finer("JSE 6 Desktop は利用できません: "+ex);
				return false;
			}

		// 起動に成功した場合
		} else {
			logger.finer("ファイルを起動しました: "+file);
			return true;
		}

	}

	/**
	 * 指定された URL をシステムの標準のブラウザを使用して開きます。このクラスでは何もせず false を返します。
	 *
	 * @param url URL
	 * @return 成功した場合は true、失敗した場合は false
	 */
	public boolean openURL(String url){
		return false;
	}

	/**
	 * データディレクトリのデフォルト値を返します。
	 *
	 * @see Repository
	 */
	public String getDefaultRepository(){
		return System.getProperty("user.home", ".")+File.separator+"Jive2ch";
	}

	/**
	 * プラットフォームに対して適したファクトリを構築して返します。
	 *
	 * @return Platform のファクトリ
	 */
	private static Platform createPlatform(){

		// プロパティファイルからプラットフォームクラス名を取得
		Platform platform = new Platform();
		String osname = System.getProperty("os.name");
		ResourceBundle res = ResourceBundle.getBundle("org.dorvarix.jive2ch.platform");
		Enumeration<String> en = res.getKeys();
		while(en.hasMoreElements()){
			String regex = en.nextElement();
			// Each key is a regular expression that must match all of os.name. The bundle's keys
			// come in no defined order, so overlapping patterns may pick either class.
			if(!osname.matches(regex)) continue;
			String className = res.getString(regex);
			try {
				platform = (Platform)Class.forName(className).newInstance();
			} catch(Exception ex){
				logger.log(Level.WARNING, "Platformインスタンスの構築に失敗: "+className, ex);
				// When a class fails to load, the remaining patterns are tried. If none succeeds,
				// the base Platform is used.
				continue;
			}

			// ファクトリを構築できた場合
			break;
		}
		logger.fine("プラットフォーム: "+platform.getClass().getCanonicalName());
		return platform;
	}

}
