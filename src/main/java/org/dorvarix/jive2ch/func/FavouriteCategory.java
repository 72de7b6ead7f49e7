package org.dorvarix.jive2ch.func;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.util.IO;

/**
 * お気に入りを表すカテゴリです。
 */
public class FavouriteCategory extends Category {

	// ********************************************************************************
	// 定数
	
	/** 直列化のためのバージョン番号 */
	private static final long serialVersionUID = 1L;
	
	/** ロガー */
	private static final Logger logger = Logger.getLogger(FavouriteCategory.class.getName());

	// ********************************************************************************
	// コンストラクタ
	
	/**
	 * お気に入りカテゴリを構築します。
	 * 
	 * @param app 親となるアプリケーション
	 */
	public FavouriteCategory(Jive2ch app) {
		super(app, "お気に入り");
		setCollapseIcon(GUI.ICON_FAVOURITE);
		setExpandIcon(GUI.ICON_FAVOURITE);
		
		// お気に入りリストの作成
		File dir = getDirectory();
		try {
			// A mkdir failure is only logged; construction goes on.
			IO.mkdir(dir);
		} catch(IOException ex) {
			logger.log(Level.WARNING, "掲示板ディレクトリの作成に失敗しました: " + dir, ex);
		}

		// Each subdirectory becomes one group and plain files are skipped. The listing order does
		// not matter because getBoards sorts. A directory that could not be made lists nothing.
		File[] groups = dir.listFiles();
		if(groups != null) for(File d : groups) {
			if(!d.isDirectory()) continue;
			createGroup(d.getName());
		}
		
	}
	
	/**
	 * 配下の掲示板リストを名前順にソートして返します。
	 */
	@Override
	public List<Board> getBoards() {
		// The sort works on a copy, so the order kept by the superclass stays untouched.
		List<Board> list = new ArrayList<>(super.getBoards());
		Collections.sort(list, new Comparator<Board>(){
			@Override public int compare(Board o1, Board o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return list;
	}
	
	/**
	 * 指定された名前のお気に入りグループを作成します。
	 * @param name グループ名
	 * @return 作成したグループ
	 */
	public LocalBoard createGroup(String name) {
		// "_favourite" is the same server key that getDirectory uses.
		LocalBoard board = new LocalBoard(this, name, "_favourite", name);
		addBoard(board);
		return board;
	}
	
	/**
	 * 指定されたお気に入りグループを削除します。
	 * @param board 削除するグループ
	 * @throws IOException 削除に失敗した場合
	 */
	public void removeGroup(LocalBoard board) throws IOException {
		// Local data is deleted first; if that throws, the group stays in the list.
		board.deleteLocal();
		removeBoard(board);
	}
	
	/**
	 * お気に入りの格納ディレクトリを返します。
	 * @return 格納ディレクトリ
	 */
	public File getDirectory() {
		return getJive2ch().repository.getServerDirectory("_favourite");
	}
	
	/**
	 * 指定されたスレッドがお気に入りに登録されている場合に {@code true} を返します。
	 * @param thread スレッド
	 * @return 登録されている場合 {@code true}
	 */
	public boolean isFavourite(org.dorvarix.jive2ch.Thread thread) {
		if(thread == null) return false;
		for(Board b : getBoards()) {
			// Groups are added here only through createGroup, which always builds a LocalBoard.
			LocalBoard lb = (LocalBoard)b;
			if(lb.contains(thread)) return true;
		}
		return false;
	}
	
}
