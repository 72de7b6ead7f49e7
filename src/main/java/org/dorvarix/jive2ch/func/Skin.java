package org.dorvarix.jive2ch.func;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.util.Pointer;

/**
 * スキンのインターフェイスを定義します。
 * 
 */
public abstract class Skin {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(Skin.class.getName());
	
	/** スキンファイル */
	private final File file;
	
	/** 前回の更新日 */
	private final long lastModified;
	
	/**
	 * 新しいインスタンスを構築します。
	 * @param file ファイル
	 */
	protected Skin(File file){
		assert(file != null);
		this.file = file;
		// The timestamp is taken at load, and isExpires compares later timestamps against it.
		this.lastModified = file.lastModified();
	}
	
	/**
	 * スキンが期限切れの場合 true を返します。
	 * @return スキンが期限切れの場合 true
	 */
	public boolean isExpires(){
		// Any difference counts, including an older timestamp or a deleted file (lastModified then
		// returns 0), so the skin gets reloaded.
		if(this.lastModified != this.file.lastModified()){
			logger.info("スキンの更新を検出しました: " + this.file.getName());
			return true;
		}
		return false;
	}
	
	/**
	 * スキンファイルを返します。
	 * @return スキンファイル
	 */
	public File getFile(){
		return this.file;
	}
	
	/**
	 * レスを変換して書式に出力します。
	 * @param out 出力先
	 * @param param パラメータ
	 * @param res レス
	 */
	public abstract void convert(Writer out, Response res, Map<String, String> param) throws IOException; 

	/**
	 * スレを変換して書式に出力します。
	 * @param out 出力先
	 * @param thread スレッド
	 * @param param パラメータ
	 * @param displayPointer 表示領域
	 */
	public abstract void convert(Writer out, Thread thread, Map<String, String> param, Pointer displayPointer) throws IOException; 

}
