/*
 * Adapts the platform layer to Mac OS X. It keeps the repository under the user's Library folder
 * and hooks the About, Preferences and Quit menu items to the frame. It opens URLs through
 * FileManager, labels keys with Mac symbols and uses COMMAND as the menu accelerator.
 */
package org.dorvarix.jive2ch;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.apple.eio.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.Jive2chFrame;

/**
 * Mac OSX に対応したインタフェースを実装します。
 */
public class MacOSX extends Platform {

	/**
	 * 標準ログ出力
	 */
	private static final Logger logger = Logger.getLogger(MacOSX.class.getName());

	/**
	 * リポジトリパスは HOME/Library/Jive2ch を返します。
	 *
	 * @see Repository
	 */
	@Override
	public String getDefaultRepository(){
		// Falls back to the current directory when user.home is unset.
		return System.getProperty("user.home", ".")+File.separator+"Library"+File.separator+"Jive2ch";
	}

	/**
	 * Mac OSX のアプリケーション仕様に従い、指定されたウィンドウのメニューを設定します。
	 */
	@Override
	public void setApplicationWindow(final Jive2chFrame frame){
		final Application app = Application.getApplication();

		// メニュー項目の有効化
		app.addAboutMenuItem();
		app.addPreferencesMenuItem();
		app.setEnabledAboutMenu(true);
		app.setEnabledPreferencesMenu(true);
		app.addApplicationListener(new ApplicationAdapter(){
			@Override
			public void handleAbout(ApplicationEvent e){
				// The event is marked handled, then asyncExec queues showAbout on the display's UI
				// thread without waiting.
				e.setHandled(true);
				frame.getDisplay().asyncExec(new Runnable(){
					@Override
					public void run(){
						frame.showAbout();
					}
				});
			}
		});

		// イベントリスナの設定
		app.addApplicationListener(GUI.wrapSWTInvoke(new ApplicationAdapter(){
			@Override
			public void handlePreferences(ApplicationEvent e){
				frame.showPreference();
			}
			@Override
			public void handleQuit(ApplicationEvent e) {
				frame.exit();
			}
		}, ApplicationListener.class));
	}

	/**
	 * Mac OSX の標準機能を使用して URL をオープンします。
	 */
	@Override
	public boolean openURL(String url){
		try {
			FileManager.openURL(url);
		} catch(IOException ex){
			logger.log(Level.FINE, "URLのオープンに失敗しました: "+url, ex);
		}
		// Returns true even when FileManager throws; that failure is only logged at FINE level.
		return true;
	}

	/**
	 * 指定された修飾キーを表す文字列を返します。
	 */
	@Override
	protected String getModifierKeyString(int key){
		switch(key){
		case SWT.SHIFT:   return "\u21e7";
		case SWT.COMMAND: return "\u2318";
		default: return super.getModifierKeyString(key);
		}
	}

	/**
	 * Mac OSX の表記に従った形式でキーを表す文字列を構築して返します。
	 */
	@Override
	public String getKeyStrokeLabel(int keyStroke){

		// 修飾キーの文字列を追加
		List<String> meta = getMetaKeyLabel(keyStroke & SWT.MODIFIER_MASK);
		// Modifier labels are joined with no separator, and a single "+" is added only when any
		// exist. For example, COMMAND|SHIFT|'A' gives "⌘", "⇧", then "+" and "A", so "⌘⇧+A".
		if(meta.size() > 0) meta.add("+");

		// 通常キーの文字列を確定
		meta.add(String.valueOf((char)(keyStroke & 0xffff)));
		StringBuilder buffer = new StringBuilder();
		for(String k : meta) buffer.append(k);
		return buffer.toString();

	}

	/**
	 * このプラットフォームのシステム識別子 {@link org.dorvarix.jive2ch.Platform.OS#MACOSX} を返します。
	 *
	 * @see org.dorvarix.jive2ch.Platform.OS#MACOSX
	 */
	@Override
	public OS getOS(){
		return OS.MACOSX;
	}

	/**
	 * {@link SWT#COMMAND COMMAND} キーを返します。
	 */
	@Override
	protected int getMenuAcceleratorModifier(){
		return SWT.COMMAND;
	}

}
