/*
 * Lets the user browse, edit, add and delete entries of an AADB through a tag tree on the left and
 * a tab folder of editors on the right. Selecting a tag saves and closes every open tab, then
 * opens one tab per AA linked to that tag. Each tab holds its AA as data, and its name, tag and
 * body Text fields under the keys "name", "tags" and "text", which saveTab reads back. updateTree
 * rebuilds the tree from aadb.getTags() and keeps expanded and selected nodes by canonical name.
 * It runs whenever a save reports that tag links changed.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.util.AADB;
import org.dorvarix.jive2ch.util.AADB.AA;
import org.dorvarix.jive2ch.util.AADB.Tag;

/**
 * AAデータベースの管理用ダイアログボックスです.
 */
public class AAPrefDialog extends J2Dialog {

	private static final Logger logger = Logger.getLogger(AAPrefDialog.class.getName());

	private final AADB aadb;
	private final Tree tagTree;
	private final CTabFolder aaList;
	/**
	 * Assigned in createToolbar, which the constructor calls before any listener or openTabs can
	 * use it.
	 */
	private ToolItem delButton = null;

	/**
	 * インスタンスを生成します.
	 * @param parent 親コンポーネント
	 * @param aadb AAデータベース
	 */
	public AAPrefDialog(J2Component parent, AADB aadb) {
		super(parent, SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		// Makes the dialog shell slightly translucent, at 230 of a 0 to 255 alpha range.
		this.getShell().setAlpha(230);
		this.setDefaultClose(false);

		// ダイアログの設定
		this.aadb = aadb;

		Composite root = this.getMessagePane();
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		root.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.heightHint = 280;
		root.setLayoutData(gd);

		// The menu bar and toolbar must exist before the tab folder listener and openTabs run,
		// since both read delButton.
		this.createMenuBar(root);
		this.createToolbar(root);

		SashForm sash = new SashForm(root, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		// タグツリー
		this.tagTree = new Tree(sash, SWT.SINGLE|SWT.BORDER);
		// updateTree reads only tagTree and aadb, so it can run here before aaList is assigned.
		this.updateTree();
		this.tagTree.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				onSelectTag();
			}
		});

		// タブ
		Display display = sash.getDisplay();
		this.aaList = new CTabFolder(sash, SWT.TOP);
		this.aaList.setSelectionBackground(
				new Color[]{display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT),
						display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND)}, new int[]{90}, true);
		this.aaList.setSelectionForeground(display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND));
		this.aaList.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// With no tab selected the index is -1, which disables delete.
				int i = aaList.getSelectionIndex();
				delButton.setEnabled(i >= 0);
				CTabItem item = aaList.getSelection();
				// Moves keyboard focus to the name field that createView stored with the tab.
				if(item != null){
					((Control)item.getData("name")).setFocus();
				}
			}
		});

		// The initial split gives the tree 100 of 400 parts, a quarter of the width.
		sash.setWeights(new int[]{100, 300});
		new GUI.ResizeWeight(sash, 0, 1);

		this.setTitle("AAデータベース");
		this.setOptions(Option.OK);
		this.setDefaultOption(Option.OK);
		this.setDefaultOption(null);
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.gui.J2Dialog#close()
	 */
	@Override
	public void close() {

		// すべてのタブを閉じる
		this.closeAllTabs();
		// Closing all tabs first writes any edits into the AAs before the database is saved.
		try {
			this.app.aadb.save();
		} catch(IOException ex){
			fatal(ex);
		}

		super.close();
	}

	/**
	 * AAのツリー表示を更新します.
	 */
	private void updateTree(){
		// Selection and expansion are captured by canonical name before the items are disposed, so
		// the rebuilt tree can restore them on new TreeItem objects.
		TreeItem[] is = this.tagTree.getSelection();
		Set<String> selected = new HashSet<String>();
		for(int i=0;i<is.length;i++){
			selected.add(((Tag)is[i].getData()).getCanonicalName());
		}

		Set<String> expand = new HashSet<String>();
		// Every level is walked, so nested tags keep their expansion too.
		List<TreeItem> items = new ArrayList<TreeItem>(Arrays.asList(this.tagTree.getItems()));
		// The list grows while it is indexed, because each visited item appends its children. This
		// gives a breadth-first walk: with roots A and B, A's children are appended and checked
		// after B.
		for(int n = 0; n < items.size(); n++){
			TreeItem i = items.get(n);
			items.addAll(Arrays.asList(i.getItems()));
			if(i.getExpanded()){
				expand.add(((Tag)i.getData()).getCanonicalName());
			}
		}
		logger.finest("開かれているノード: " + expand);

		// Disposing a root item also removes its subtree, so only the top-level items are
		// disposed.
		for(TreeItem i : this.tagTree.getItems()){
			i.dispose();
		}
		List<Tag> tags = this.aadb.getTags();
		// Top-level tags are built here and their descendants by createAATreeItem. Both restore
		// expansion and selection from the captured sets.
		for(Tag t : tags){
			TreeItem item = new TreeItem(this.tagTree, SWT.NONE);
			item.setText(t.getName());
			item.setData(t);
			for(Tag c : t.getChild()){
				this.createAATreeItem(item, c, expand, selected);
			}
			if(expand.contains(t.getCanonicalName())){
				item.setExpanded(true);
			}
			if(selected.contains(t.getCanonicalName())){
				this.tagTree.setSelection(item);
			}
		}

	}

	/**
	 * ツリーの選択状態が変更されたときに実行されます.
	 */
	private void onSelectTag(){
		// Closing saves the edits from the old tabs. If any of them changed its tags, the tree is
		// rebuilt first, with the selection kept by canonical name, so the lookup below reads the
		// new tree.
		boolean tagChanged = this.closeAllTabs();
		if(tagChanged){
			this.updateTree();
		}
		TreeItem[] ti = this.tagTree.getSelection();
		if(ti==null || ti.length==0){
			return;
		} else {
			Tag tag = (Tag)ti[0].getData();
			try {
				// Opens one tab for each AA linked to the selected tag's canonical name.
				List<AA> aas = this.aadb.getAA(tag.getCanonicalName());
				this.openTabs(aas);
			} catch(IOException ex){
				fatal(ex);
			}
		}
	}

	/**
	 * 新しいAAを追加します.
	 */
	private void newAA(){
		try {
			// The new AA gets a default name and is linked to the selected tag, or to "未分類" when
			// nothing is selected. It is then shown in a tab, and the tree is rebuilt.
			AA aa = this.aadb.createAA();
			aa.setName("新規AA");
			List<String> tags = new ArrayList<String>();
			TreeItem[] ti = this.tagTree.getSelection();
			if(ti!=null && ti.length>0){
				String tag = ((Tag)ti[0].getData()).getCanonicalName();
				tags.add(tag);
			} else {
				tags.add("未分類");
			}
			aa.setTags(tags);
			this.openTabs(Arrays.asList(new AA[]{aa}));
			this.updateTree();
		} catch(IOException ex){
			fatal(ex);
		}
	}

	/**
	 * 選択されているタブのAAを削除します.
	 */
	private void deleteAA(){
		CTabItem item = this.aaList.getSelection();
		// The index is read before disposal so a neighbouring tab can be selected afterwards.
		int index = this.aaList.getSelectionIndex();
		if(item == null){
			return;
		}
		AA aa = (AA)item.getData();
		if(!this.confirm(aa.getName() + "を削除しますか?", "削除の確認")){
			return;
		}
		this.aadb.delete(aa);
		try {
			this.aadb.save();
		} catch(IOException ex){
			fatal(ex);
		}
		item.dispose();
		// After disposal, the following tab slides into the old index and is selected; otherwise
		// the last tab is chosen. For example, with 3 tabs, deleting index 2 leaves 2 items, so
		// index 1 is selected. Deleting the only tab selects nothing.
		if(this.aaList.getItemCount() > index){
			this.aaList.setSelection(index);
		} else if(this.aaList.getItemCount() > 0) {
			this.aaList.setSelection(this.aaList.getItemCount() - 1);
		}
		this.updateTree();
	}

	/**
	 * 指定されたAAを表示します.
	 * @param aas AA
	 */
	private void openTabs(List<AA> aas){
		// Only the first tab is selected. A setSelection call from code does not fire the folder's
		// selection listener, so delete is enabled here directly. An empty list opens nothing and
		// leaves delete as it was.
		for(int i=0;i<aas.size();i++){
			AA aa = aas.get(i);
			CTabItem item = this.createView(aa);
			if(i==0){
				this.aaList.setSelection(item);
				this.delButton.setEnabled(true);
			}
		}
	}

	/**
	 * すべてのタブを閉じます.
	 */
	private boolean closeAllTabs(){
		// saveTab is on the left of the || so it still runs for every tab after one has reported a
		// tag change.
		boolean tagChanged = false;
		for(int i=0;i<this.aaList.getItemCount();i++){
			tagChanged = saveTab(i) || tagChanged;
		}
		// Tabs are disposed only after all are saved, because saveTab finds them by index and
		// disposing would shift the indices.
		for(CTabItem t : this.aaList.getItems()){
			((AA)t.getData()).flush();
			t.dispose();
		}
		// No tab remains, so delete is disabled.
		this.delButton.setEnabled(false);
		try {
			this.aadb.save();
		} catch(IOException ex){
			fatal(ex);
		}
		return tagChanged;
	}

	/**
	 * 指定されたタブの内容を更新して保存します.このメソッドが実行されると、タブに表示されている内容が永続化レイヤに
	 * 保存されるとともに、フレーム上に表示されているタブのタイトルもAAの名前に合わせて変更されます.
	 * なお、永続化レイヤにAAを保存するだけであり、タグツリーの再描画等は行われません.
	 * @param index 対象のAAのタブのインデックス
	 * @return タグの紐付けを変更していたら真
	 */
	private boolean saveTab(int index){
		CTabItem t = this.aaList.getItem(index);
		AA aa = (AA)t.getData();
		Text text = (Text)t.getData("text");
		Text name = (Text)t.getData("name");
		Text tags = (Text)t.getData("tags");
		// Splits on commas and the spaces around them, so "a , b,c" becomes [a, b, c]. This
		// matches the ", " join in createView.
		List<String> ts = new ArrayList<String>(Arrays.asList(tags.getText().split("\\s*,\\s*")));
		List<String> src = aa.getTags();
		// The change check compares against the AA's tags before setTags replaces them.
		boolean tagChanged = !AADB.tagsEquals(ts, src);
		try {
			aa.setName(name.getText());
			aa.setTags(ts);
			aa.setAA(text.getText());
			this.aadb.save();
		} catch(IOException ex ){
			fatal(ex);
		}
		// The tab title follows the edited name.
		t.setText(name.getText());
		return tagChanged;
	}

	/**
	 * AA表示用のタブを生成します.
	 * @param aa AA
	 * @return 生成されたタブ
	 */
	private CTabItem createView(AA aa){

		Composite parent = new Composite(this.aaList, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);

		Label label = new Label(parent, SWT.NONE);
		label.setText("名前");

		Text name = new Text(parent, SWT.BORDER|SWT.SINGLE);
		name.setText(aa.getName());
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.setToolTipText("このAAの名前です.メニューを出したときに表示されます.");

		List<String> tg = aa.getTags();
		// Tags are sorted and joined with ", ", so [b, a] shows as "a, b", which saveTab splits
		// back apart.
		Collections.sort(tg);
		StringBuilder buffer = new StringBuilder();
		for(int i=0;i<tg.size();i++){
			if(i>0){
				buffer.append(", ");
			}
			buffer.append(tg.get(i));
		}
		label = new Label(parent, SWT.NONE);
		label.setText("タグ");
		Text tags = new Text(parent, SWT.BORDER|SWT.SINGLE);
		tags.setFont(GUI.deriveFontSize(tags, 0.9f));
		tags.setText(buffer.toString());
		tags.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tags.setToolTipText("このAAのタグです。コンマで区切って複数のタグを指定することが出来ます。スラッシュ'/'を使用すると階層化できます。");

		label = new Label(parent, SWT.NONE);
		label.setText("AA");
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		label.setLayoutData(gd);

		Text text = new Text(parent, SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.HORIZONTAL);
		text.setFont(GUI.getAAFont());
		try {
			text.setText(aa.getAA());
		} catch(IOException ex){
			fatal(ex);
		}
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		text.setToolTipText("アスキーアートの本文です.");


		// The content Composite is already parented to the folder, and setControl attaches it to
		// this tab. The keyed data entries are what saveTab and the selection listener read.
		CTabItem item = new CTabItem(this.aaList, SWT.NONE);
		item.setControl(parent);
		item.setData(aa);
		item.setData("name", name);
		item.setData("text", text);
		item.setData("tags", tags);
		String title = aa.getName();
		item.setText(title);

		return item;
	}

	/**
	 * ツリーにAAのタグを追加します.
	 * @param parent 親のツリーアイテム
	 * @param tag 対象のタグ
	 * @param expand 展開状態のタグの正規名
	 * @param selected 選択状態のタグの正規名
	 */
	private void createAATreeItem(TreeItem parent, Tag tag, Set<String> expand, Set<String> selected){
		TreeItem item = new TreeItem(parent, SWT.NONE);
		item.setText(tag.getName());
		item.setData(tag);
		// Children are built before this item's expansion is set, because an item with no children
		// cannot show as expanded.
		for(Tag c : tag.getChild()){
			this.createAATreeItem(item, c, expand ,selected);
		}
		if(expand.contains(tag.getCanonicalName())){
			item.setExpanded(true);
		}
		if(selected.contains(tag.getCanonicalName())){
			this.tagTree.setSelection(item);
		}
	}

	/**
	 * ツールバーを生成します.
	 * @param root ルートコンポーネント
	 */
	private void createToolbar(Composite root){
		ToolBar toolbar = new ToolBar(root, SWT.FLAT | SWT.HORIZONTAL | SWT.SHADOW_OUT);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolItem create = new ToolItem(toolbar, SWT.PUSH);
		create.setImage(Resource.loadImage(this.getDisplay(), "address-book-new.png"));
		create.setToolTipText("新しいAAを登録します");
		create.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				newAA();
			}
		});

		// Kept in a field so the tab folder listener, openTabs and closeAllTabs can toggle it. It
		// starts disabled because no tab is open yet.
		ToolItem del = this.delButton = new ToolItem(toolbar, SWT.PUSH);
		del.setImage(Resource.loadImage(this.getDisplay(), "user-trash.png"));
		del.setToolTipText("選択されているAAを削除します");
		del.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				deleteAA();
			}
		});
		del.setEnabled(false);
	}

	/**
	 * メニューを生成します。
	 * @param root ルートコンポーネント
	 */
	private void createMenuBar(Composite root){
		Menu menubar = new Menu(root.getShell(), SWT.BAR);
		root.getShell().setMenuBar(menubar);

		MenuItem item = new MenuItem(menubar, SWT.CASCADE);
		item.setText("編集");

		Menu menu = new Menu(menubar);
		item.setMenu(menu);

		item = new MenuItem(menu, SWT.PUSH);
		item.setText("保存(&S)");
		// Platform.META combined with 'S' gives the save shortcut.
		item.setAccelerator(Platform.META | 'S');
		item.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saves only the selected tab. The database is saved afterwards even when no tab
				// is selected.
				int i = aaList.getSelectionIndex();
				if(i >= 0){
					if(saveTab(i)){
						/*
						 * タグの紐付けが変更されていたら、
						 * ツリー表示を更新します。
						 */
						updateTree();
					}
				}
				try {
					aadb.save();
				} catch(IOException ex){
					fatal(ex);
				}
			}
		});
	}
}
