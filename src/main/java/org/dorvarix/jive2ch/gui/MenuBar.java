/*
 * Builds the application's SWT menu bar with File, View, Search, Feature and Help cascades, and
 * sends each item's selection to a method on the owning Jive2chFrame. Items that depend on what is
 * on screen start disabled. Jive2chAdapter listeners registered on the frame turn them on or off
 * when a thread or board is selected. The offline check item follows the "offlineMode" property of
 * Config.getDefault(). The skin submenu is not filled at construction; it is rebuilt from the skin
 * names each time its cascade item is armed, and the array holding those items is the class's only
 * changing state.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.event.Jive2chAdapter;
import org.dorvarix.jive2ch.event.Jive2chEvent;
import org.dorvarix.jive2ch.func.FavouriteCategory;

/**
 * Jive2ch のメニューバーを初期化します。
 */
public class MenuBar {

	/** 呼び出し元のフレーム */
	private final Jive2chFrame frame;
	
	/** スキン選択項目 */
	private MenuItem[] skins = null;
	

	/**
	 * 指定されたシェルを使用してメニューバーを初期化します。
	 * 
	 * @param parent シェル
	 * @param frame 呼び出し元のフレーム
	 */
	public MenuBar(Decorations parent, Jive2chFrame frame) {
		// The frame is stored before any menu is built because every listener created by the init
		// methods below calls into it when fired.
		this.frame = frame;
		// メニューバーを作成
		Menu menubar = new Menu(parent, SWT.BAR);
		// SWT appends cascade items in creation order, so the order of the init calls below fixes
		// the left-to-right order of File, View, Search, Feature and Help.
		parent.setMenuBar(menubar);
		// 各メニューの追加
		initFileMenu(menubar);
		initViewMenu(menubar);
		initSearchMenu(menubar);
		initFeatureMenu(menubar);
		initHelpMenu(menubar);
	}

	/**
	 * ファイルメニューの追加
	 */
	private void initFileMenu(Menu menubar) {
		// Platform.META is OR-ed with a key into each accelerator below; items without
		// setAccelerator are reachable only through their & mnemonic.
		final int meta = Platform.META;
		// ファイルメニュー
		MenuItem file = new MenuItem(menubar, SWT.CASCADE);
		Menu menu = new Menu(file);
		file.setText("ファイル");
		file.setMenu(menu);
		// 新規タブの作成
		{
			MenuItem newTab = new MenuItem(menu, SWT.PUSH);
			newTab.setText("新規タブ(&N)");
			newTab.setAccelerator(meta | 'N');
			newTab.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.openNewTab();
				}
			});
		}
		// セパレータ
		new MenuItem(menu, SWT.SEPARATOR);
		// 板一覧の更新
		{
			MenuItem updateBoard = new MenuItem(menu, SWT.PUSH);
			updateBoard.setText("掲示板一覧の更新(&B)...");
			updateBoard.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.updateBBSMenu("BBSメニューを更新します");
				}
			});
		}
		// 書き込み入力内容保存
		{
			MenuItem saveContribute = new MenuItem(menu, SWT.PUSH);
			saveContribute.setText("書き込み入力内容の仮保存(&S)");
			saveContribute.setAccelerator(meta | 'S');
			saveContribute.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.saveContribute();
				}
			});
		}
		// 書き込みログを開く
		{
			MenuItem openContributeLog = new MenuItem(menu, SWT.PUSH);
			openContributeLog.setText("書き込みログを開く(&K)...");
			openContributeLog.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.openContributeLog();
				}
			});
		}
		// セパレータ
		new MenuItem(menu, SWT.SEPARATOR);
		// 現在のスレッドを HTML で保存
		final MenuItem saveHtml = new MenuItem(menu, SWT.PUSH);
		saveHtml.setText("現在のスレッドをHTMLで保存(&H)...");
		saveHtml.setAccelerator(meta | SWT.SHIFT | 'S');
		saveHtml.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.saveCurrentThread(false);
			}
		});
		// Both thread-export items start disabled and are enabled only by the threadSelected
		// listener below once it reports a non-null thread; saveCurrentThread gets false for HTML
		// and true for the dat export.
		saveHtml.setEnabled(false);
		// 現在のスレッドの dat をエクスポート
		final MenuItem datExport = new MenuItem(menu, SWT.PUSH);
		datExport.setText("現在のスレッドのdatをエクスポート(&D)...");
		datExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.saveCurrentThread(true);
			}
		});
		datExport.setEnabled(false);
		// セパレータ
		new MenuItem(menu, SWT.SEPARATOR);
		// オフライン
		final MenuItem offlineMode = new MenuItem(menu, SWT.CHECK);
		offlineMode.setText("オフラインモード(&W)");
		// The check state is seeded from the frame's config at build time. Later changes arrive
		// through the Config.getDefault() listener at the end of this method, and a user toggle
		// passes the new check state straight to frame.setOffline.
		offlineMode.setSelection(frame.app.config.isOfflineMode());
		offlineMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.setOffline(offlineMode.getSelection());
			}
		});
		// Mac OS X 以外の場合のみセパレータと終了ボタンを表示する
		if( Platform.getPlatform().getOS() != Platform.OS.MACOSX)  {
			// セパレータ
			new MenuItem(menu, SWT.SEPARATOR);
			// 終了
			{
				MenuItem exit = new MenuItem(menu, SWT.PUSH);
				exit.setText("終了(&Q)");
				// The accelerator is META plus F4; the whole block is skipped on Mac OS X, where
				// the File menu then ends at the offline item.
				exit.setAccelerator(meta | SWT.F4);
				exit.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						frame.exit();
					}
				});
			}
		}
		// 表示状態に合わせてメニューを構成するリスナ
		frame.addJive2chListener(new Jive2chAdapter() {
			@Override
			public void threadSelected(Jive2chEvent e) {
				// A null thread disables both exports; any non-null thread enables them.
				saveHtml.setEnabled(e.getThread() != null);
				datExport.setEnabled(e.getThread() != null);
			}
		});
		// 設定変更を反映するリスナ
		Config.getDefault().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// Other property names are ignored; for offlineMode the new value is cast to
				// Boolean and unboxed into the check state, so the item mirrors changes made
				// outside this menu.
				if( e.getPropertyName().equals("offlineMode") ) {
					offlineMode.setSelection((Boolean)e.getNewValue());
				}
			}
		});
		
	}

	/**
	 * 表示メニューを初期化します。
	 * 
	 * @param menubar メニューバー
	 */
	private void initViewMenu(Menu menubar) {
		final int meta = Platform.META;
		// 表示メニュー
		MenuItem view = new MenuItem(menubar, SWT.CASCADE);
		Menu menu = new Menu(view);
		view.setText("表示");
		view.setMenu(menu);
		// スレッド一覧更新
		{
			MenuItem refreshThreads = new MenuItem(menu, SWT.PUSH);
			refreshThreads.setText("スレッド一覧の更新(&R)");
			// Shift+META+R refreshes the thread list, while META+R and ALT+META+R act on the open
			// thread; the boolean passed to refreshThreadContent is what separates a normal
			// refresh from the log-discarding one.
			refreshThreads.setAccelerator(meta |SWT.SHIFT | 'R');
			refreshThreads.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.refreshThreads();
				}
			});
		}
		// スレッドを更新
		final MenuItem refresh = new MenuItem(menu, SWT.PUSH);
		refresh.setText("スレッドの更新(&T)");
		refresh.setAccelerator(meta | 'R');
		refresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.refreshThreadContent(false);
			}
		});
		// Stays disabled until a threadSelected event carries a non-null thread; the listener at
		// the end of this method switches refresh and refreshForce together.
		refresh.setEnabled(false);
		final MenuItem refreshForce = new MenuItem(menu, SWT.PUSH);
		refreshForce.setText("ログを破棄して更新(&N)");
		refreshForce.setAccelerator(meta | SWT.ALT | 'R');
		refreshForce.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.refreshThreadContent(true);
			}
		});
		refreshForce.setEnabled(false);
		// セパレータ
		new MenuItem(menu, SWT.SEPARATOR);
		// ブラウザで開く
		{
			MenuItem showBrowser = new MenuItem(menu, SWT.PUSH);
			showBrowser.setText("アドレス欄のURLをブラウザで開く(&B)...");
			showBrowser.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.showBrowser();
				}
			});
		}
		// クリップボードのURLを開く
		{
			MenuItem openClipboardURL = new MenuItem(menu, SWT.PUSH);
			openClipboardURL.setText("クリップボードのURLを開く(&D)");
			openClipboardURL.setAccelerator(meta | 'D');
			openClipboardURL.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.openClipboardURL();
				}
			});
		}
		// レス番号をポップアップ
		{
			MenuItem popupSelectedResNo = new MenuItem(menu, SWT.PUSH);
			popupSelectedResNo.setText("選択範囲のレス番をポップアップ(&P)...");
			// F4 has no modifier here, while Exit uses META plus F4, so the two shortcuts differ
			// only by the modifier.
			popupSelectedResNo.setAccelerator(SWT.F4);
			popupSelectedResNo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.popupSelectedResNumber();
				}
			});
		}
		// セパレータ
		new MenuItem(menu, SWT.SEPARATOR);
		// サブメニュー：スキン
		{
			final MenuItem skin = new MenuItem(menu, SWT.CASCADE);
			final Menu skinMenu = new Menu(skin);
			skin.setText("スキンの切り替え(&S)");
			skin.setMenu(skinMenu);
			// Arm fires when the cascade item is highlighted, before its submenu opens, so
			// initSkinList rebuilds the list each time and picks up any change in the skin names
			// since the last time.
			skin.addArmListener(new ArmListener() {
				@Override
				public void widgetArmed(ArmEvent e) {
					initSkinList(skinMenu);
				}
			});
		}
		// サブメニュー：文字サイズ
		{
			MenuItem textSize = new MenuItem(menu, SWT.CASCADE);
			Menu textSizeMenu = new Menu(textSize);
			textSize.setText("レス表示欄の文字サイズ(&T)");
			textSize.setMenu(textSizeMenu);
			// One radio item is created per FontSize constant, in declaration order, for both the
			// thread-text and window submenus; the returned items are kept only in the local
			// array.
			GUI.FontSize[] fs = GUI.FontSize.values();
			MenuItem[] fontSize = new MenuItem[fs.length];
			for(int i=0; i<fs.length; i++) {
				fontSize[i] = initThreadFontSize(textSizeMenu, fs[i]);
			}
			// サブメニュー：ウィンドウの文字サイズ
			MenuItem winTextSize = new MenuItem(menu, SWT.CASCADE);
			Menu winTextSizeMenu = new Menu(textSize);
			winTextSize.setText("ウィンドウの文字サイズ(&W)");
			winTextSize.setMenu(winTextSizeMenu);
			fontSize = new MenuItem[fs.length];
			for(int i=0; i<fs.length; i++) {
				fontSize[i] = initWindowFontSize(winTextSizeMenu, fs[i]);
			}
		}
		// それぞれのコンポーネントのリスナ
		frame.addJive2chListener(new Jive2chAdapter() {
			@Override
			public void threadSelected(Jive2chEvent e) {
				refresh.setEnabled(e.getThread() != null);
				refreshForce.setEnabled(e.getThread() != null);
			}
		});
	}

	/**
	 * 検索メニュー
	 */
	private void initSearchMenu(Menu menubar) {
		final int meta = Platform.META;
		// 検索
		MenuItem search = new MenuItem(menubar, SWT.CASCADE);
		Menu menu = new Menu(search);
		search.setText("検索");
		search.setMenu(menu);
		// 選択スレ検索
		{
			MenuItem searchThread = new MenuItem(menu, SWT.PUSH);
			searchThread.setText("スレッド内の検索(&F)");
			searchThread.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.searchThreadContent();
				}
			});
		}
		// 種々の検索
		{
			MenuItem searchThreadList = new MenuItem(menu, SWT.PUSH);
			searchThreadList.setText("表示中のスレッド一覧から検索(&S)...");
			searchThreadList.setAccelerator(meta | 'F');
			searchThreadList.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.searchThreads();
				}
			});
			MenuItem searchThreadLog = new MenuItem(menu, SWT.PUSH);
			searchThreadLog.setText("既得ログから検索(&L)...");
			searchThreadLog.setAccelerator(meta | 'H');
			searchThreadLog.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.searchThreadLog();
				}
			});
			// セパレータ
			new MenuItem(menu, SWT.SEPARATOR);
			// 全掲示板からスレッドタイトルで検索
			MenuItem searchThreadTitle = new MenuItem(menu, SWT.PUSH);
			searchThreadTitle.setText("全板からスレッドタイトルで検索(&T)...");
			searchThreadTitle.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens a fixed external search page through frame.show with the "_blank"
					// target instead of searching local data.
					frame.show("http://is.2ch.net/", "_blank");
				}
			});
		}
	}

	/**
	 * 機能メニュー
	 */
	private void initFeatureMenu(Menu menubar) {
		final int meta = Platform.META;
		// 機能
		MenuItem feature = new MenuItem(menubar, SWT.CASCADE);
		Menu menu = new Menu(feature);
		feature.setText("機能");
		feature.setMenu(menu);
		// お気に入り
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("お気に入りグループを作成");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.createFavourite();
			}
		});
		final MenuItem delFav = new MenuItem(menu, SWT.PUSH);
		delFav.setText("お気に入りグループを削除");
		delFav.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.removeFavourite();
			}
		});
		// Starts disabled; the boardSelected listener at the end of this method is the only thing
		// that enables it.
		delFav.setEnabled(false);
		// セパレータ
		new MenuItem(menu, SWT.SEPARATOR);
		// AA 管理
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("AAの管理(&A)");
		item.setAccelerator(meta | SWT.SHIFT | 'A');
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.prefAA();
			}
		});
		// 次スレ検索
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("次スレ検索(&N)");
		item.setAccelerator(SWT.F11);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				frame.searchNextThread();
			}
		});
		// アプリケーション設定 (Mac OS X 以外で表示)
		if( Platform.getPlatform().getOS() != Platform.OS.MACOSX) {
			// Settings is added only when the OS is not Mac OS X; item is reused as a scratch
			// variable because no item is touched again after setup.
			item = new MenuItem(menu, SWT.PUSH);
			item.setText("設定...");
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					frame.showPreference();
				}
			});
		}
		// お気に入りの表示状態に合わせて UI を構成
		frame.addJive2chListener(new Jive2chAdapter() {
			@Override
			public void boardSelected(Jive2chEvent e) {
				// For example, a board chosen inside a FavouriteCategory enables deletion, while a
				// null board or any other category type disables it.
				delFav.setEnabled(e.getCategory() instanceof FavouriteCategory && e.getBoard() != null);
			}
		});
	}
	
	/**
	 * ヘルプメニュー
	 */
	private void initHelpMenu(Menu menubar) {
		// ヘルプメニュー
		MenuItem help = new MenuItem(menubar, SWT.CASCADE);
		Menu menu = new Menu(help);
		help.setText("ヘルプ");
		help.setMenu(menu);
		// バージョン情報
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Jive2ch について...");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The only Help entry; it has no accelerator and hands the work entirely to
				// frame.showAbout.
				frame.showAbout();
			}
		});
	}

	/**
	 * スキン一覧メニューを更新します。
	 * 
	 * @param menu 更新するサブメニュー
	 */
	private void initSkinList(Menu menu) {
		// 一旦破棄
		if( skins != null ) {
			// Items from the previous arm are disposed first, so repeated arming does not stack
			// duplicate entries in the submenu.
			for(MenuItem i : skins) i.dispose();
		}
		// Cleared before the lookup, so if getNames throws, the field holds no references to items
		// that were just disposed.
		skins = null;
		// 一覧を取得
		String current = this.frame.app.config.getSkinName();
		try {
			// 新規作成
			List<String> names = this.frame.app.skin.getNames();
			// Sorts the list returned by getNames in place, so names such as "b", "a" appear as a,
			// b.
			Collections.sort(names);
			skins = new MenuItem[names.size()];
			for(int i=0; i<names.size(); i++) {
				final String name = names.get(i);
				// Check items are set one by one; only the entry equal to current gets
				// setSelection(true), and nothing here unchecks others when the skin changes.
				skins[i] = new MenuItem(menu, SWT.CHECK);
				skins[i].setText(name);
				if( names.get(i).equals(current) ) {
					skins[i].setSelection(true);
				}
				skins[i].addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// name is the per-iteration final copy, so each item applies its own skin
						// when chosen.
						frame.setSkin(name);
					}
				});
			}
		} catch(IOException ex) {
			// An IOException from getNames leaves skins null and the freshly cleared submenu empty
			// before fatal is called.
			J2Component.fatal(ex);
		}
	}
	
	/**
	 * 表示テキスト文字サイズサブメニューの子メニューを追加します。
	 * 
	 * @param menu このメニューに追加する
	 * @param fs 文字サイズ
	 * @return 追加したメニュー項目
	 */
	private MenuItem initThreadFontSize(Menu menu, final GUI.FontSize fs) {
		// The label is the size's toString followed by its shortcut as a mnemonic; for example, a
		// toString of X with shortcut Y gives "X(&Y)".
		String label = fs.toString() + "(&" + fs.getShortcut() + ")";
		MenuItem item = new MenuItem(menu, SWT.RADIO);
		item.setText(label);
		// The FontSize is attached as widget data; nothing in this class reads it back.
		item.setData(fs);
		// Only the item equal to the configured thread font size starts selected; if none matches,
		// no radio in the group is checked.
		if( fs.equals(frame.app.config.getThreadFontSize()) ) {
			item.setSelection(true);
		}
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The radio item losing its selection reports too; only the chosen size redraws.
				if( ((MenuItem)e.widget).getSelection() ) frame.setThreadFontSize(fs);
			}
		});
		return item;
	}
	
	/**
	 * ウィンドウ文字サイズサブメニューの子メニューを追加します。
	 * 
	 * @param menu このメニューに追加する
	 * @param fs 文字サイズ
	 * @return 追加したメニュー項目
	 */
	private MenuItem initWindowFontSize(Menu menu, final GUI.FontSize fs) {
		String label = fs.toString() + "(&" + fs.getShortcut() + ")";
		MenuItem item = new MenuItem(menu, SWT.RADIO);
		item.setText(label);
		item.setData(fs);
		// Uses the same seeding as the thread submenu, but compares against the window font size
		// from the config.
		if( fs.equals(frame.app.config.getWindowFontSize()) ) {
			item.setSelection(true);
		}
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Calls setWindowFontSize with this item's own size for each selection event SWT
				// delivers to it.
				frame.setWindowFontSize(fs);
			}
		});
		return item;
	}

}
