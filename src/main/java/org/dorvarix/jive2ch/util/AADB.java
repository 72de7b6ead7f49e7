/*
 * Manages a directory of .txt text files plus an index.xml properties file that maps each file
 * name to a display name and tags. The constructor loads the index, adopts or deletes unlisted
 * .txt files and builds one AA entry per index key. Renaming an entry or changing its tags sets
 * the shared modified flag, which save() checks before rewriting the index. Entry text and
 * thumbnail images are read lazily and cached until flush(), and getTags() turns the
 * slash-separated tag strings of all entries into a Tag tree.
 */
package org.dorvarix.jive2ch.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * AAデータベース
 */
public class AADB {

	private static final Logger logger = Logger.getLogger(AADB.class.getName());
	private static final String AA_INDEX = "index.xml";
	private static final String AA_EXT = ".txt";
	/**
	 * Holds both the index and every entry's file; index keys are file names relative to this
	 * directory.
	 */
	private final File dir;
	/**
	 * Every entry this database knows; save() writes one index key per element and delete()
	 * removes by identity.
	 */
	private final List<AA> aa = new ArrayList<AA>();
	/**
	 * save() writes nothing while this is false and clears it only after writing the index.
	 */
	private boolean modified = false;

	/**
	 * Create a instance.
	 * @param dir 
	 */
	public AADB(File dir) throws IOException {
		this.dir = dir;
		IO.mkdir(dir);

		// load index
		File file = new File(dir, AA_INDEX);
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// A missing index.xml leaves prop empty, so a new directory starts with only the
			// unlisted files found below.
			prop.loadFromXML(in);
		} catch ( FileNotFoundException ex ) {
			// ignored
		} finally {
			IO.close(in);
		}

		// list up AA file
		for ( File f : dir.listFiles() ) {
			String fileName = f.getName();
			if ( fileName.endsWith(AA_EXT) && ! prop.containsKey(fileName) ) {
				if ( f.length() == 0 ) {
					f.delete();
					logger.info("管理外のAAファイルを削除しました: " + fileName);
					continue;
				}
				logger.info("管理外のAAファイルを検出: " + fileName);
				String name = fileName.substring(0, fileName.length()-AA_EXT.length());
				prop.setProperty(fileName, name + "\\未分類");
			}
		}

		// parse properties
		for ( Object key : prop.keySet() ) {
			String fileName = key.toString();
			String value = prop.getProperty(fileName);
			// parse(String) splits on single backslashes, so element 0 is the name and the rest
			// are tags.
			String[] elem = this.parse(value);
			String name = elem[0];
			List<String> tags = new ArrayList<String>(elem.length - 1);
			for ( int i = 1; i < elem.length; i++ ) {
				tags.add(elem[i]);
			}
			// save() drops empty tags, so an entry stored without tags gets this single empty tag,
			// which getTags() shows as a top-level Tag named ''.
			if ( tags.size() == 0 ) tags.add("");
			AA aa = new AA(new File(dir,fileName), name);
			// A new AA starts with an empty tag list and this list is never empty, so setTags
			// marks the database modified here.
			aa.setTags(tags);
			this.aa.add(aa);
		}

	}

	/**
	 * Get the tags.
	 * @return 
	 */
	public List<Tag> getTags() {
		Set<String> tags = new HashSet<String>();
		for ( AA aa : this.aa ) {
			tags.addAll(aa.getTags());
		}
		// Sorting puts 'a' before 'a/b', so a parent string is placed in the tree before its
		// longer children.
		List<String> t = new ArrayList<String>(tags);
		Collections.sort(t);
		return parse(t);
	}

	/**
	 * Get the AA by tag.
	 * @param tags
	 * @return
	 */
	public List<AA> getAA(String...tags) throws IOException {
		logger.finest("getAA(" + Arrays.toString(tags) + ")");

		List<AA> aa = new ArrayList<AA>();
		// Results are grouped by requested tag in argument order; an entry carrying two requested
		// tags is added once per tag.
		for ( String tag : tags ) {
			for ( AA a : this.aa ) {
				if ( a.getTags().contains(tag) ) {
					aa.add(a);
				}
			}
		}
		return aa;
	}

	/**
	 * delete the AA.
	 * @param aa
	 */
	public void delete(AA aa) {
		for ( int i = 0; i < this.aa.size(); i++ ) {
			// Matches by identity, so only the exact instance held here is deleted.
			if ( this.aa.get(i) == aa ) {
				aa.delete();
				this.aa.remove(i);
				this.setModified(true);
				logger.fine("AAを削除しました: " + aa.file.getName());
				return;
			}
		}
		logger.warning("指定されたAAが見付かりません: " + aa);
	}

	/**
	 * save the AA data-base.
	 * @throws IOException
	 */
	public void save() throws IOException {

		if ( ! this.modified ) {
			logger.finer("save(): AAデータベースは変更されていません");
			return;
		}

		// make properties
		Properties prop = new Properties();
		for ( AA aa : this.aa ) {
			String key = aa.file.getName();
			StringBuilder value = new StringBuilder();
			// Backslashes inside the name and tags are doubled and a single backslash separates
			// fields, e.g. name 'a\b' with tag 'x' is stored as 'a\\b\x', which parse(String)
			// reads back.
			value.append(aa.getName().replace("\\", "\\\\"));
			for ( String tag : aa.getTags() ) {
				// Empty tags, such as the placeholder added on load, are not written.
				if ( tag.length() > 0 ) {
					value.append('\\').append(tag.replace("\\", "\\\\"));
				}
			}
			prop.setProperty(key, value.toString());
		}

		// store to index.xml
		IO.mkdir(this.dir);
		File file = new File(this.dir, AA_INDEX);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new RollbackOutputStream(file));
			prop.storeToXML(out, "このファイルはAA管理用です。直接編集しないでください。", IO.UTF8.name());
		} finally {
			IO.close(out);
		}
		logger.finer("save(): AAデータベースを保存しました");
		// Reached only if writing did not throw, so a failed write leaves the database marked
		// modified.
		this.setModified(false);

	}

	/**
	 * 新しいAAを作成します。
	 * @return 
	 */
	public AA createAA() throws IOException {
		// createTempFile creates an empty file with a unique 'noname' name; if the index is not
		// saved and no text is written, the next load deletes it as an empty unlisted file.
		File file = File.createTempFile("noname", AA_EXT, dir);
		AA aa = new AA(file, "新規AA");
		aa.setTags(Arrays.asList("未分類"));
		this.aa.add(aa);
		this.setModified(true);
		return aa;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * 中身をキャッシュをフラッシュします。
	 */
	public void flush() {
		logger.finest("flush()");
		for ( AA aa : this.aa ) {
			aa.flush();
		}
	}

	/**
	 * Each tag string is split on '/' and its path walked from a top-level Tag, adding missing
	 * nodes; 'a/b' then 'a/b/c' give 'a' (canonical 'a'), 'b' ('a/b') and 'c' ('a/b/c').
	 */
	private List<Tag> parse(List<String> tags) {
		List<Tag> top = new ArrayList<Tag>();
		for ( int i = 0; i < tags.size(); i++ ) {
			String tag = tags.get(i);
			String[] elem = tag.split("/");
			create(top, elem, tag);
		}
		return top;
	}

	/**
	 * A top-level Tag's canonical name is always its own first segment.
	 */
	private Tag create(List<Tag> top, String[] child, String canName) {
		for ( Tag tag : top ) {
			if ( tag.getName().equals(child[0]) ) {
				return create(tag, child, canName);
			}
		}
		Tag t = new Tag(child[0], child[0]);
		top.add(t);
		return create(t, child, canName);
	}

	/**
	 * Nodes created here take the full string being added as canonical name, so a lone 'x/y/z'
	 * gives both 'y' and 'z' canonical 'x/y/z'.
	 */
	private Tag create(Tag tag, String[] child, String canName) {
		for ( int i = 1; i < child.length; i++ ) {
			Tag childTag = tag.getChild(child[i]);
			if ( childTag == null ) {
				childTag = new Tag(child[i], canName);
				tag.addChild(childTag);
			}
			tag = childTag;
		}
		return tag;
	}

	/**
	 * '\\' yields one backslash and a lone '\' ends a field; 'a\' gives ['a', ''], and an empty
	 * value gives one empty name.
	 */
	private String[] parse(String value) {
		StringBuilder buffer = new StringBuilder();
		List<String> elem = new ArrayList<String>();
		for ( int i = 0; i < value.length(); i++ ) {
			char ch = value.charAt(i);
			if ( ch == '\\' ) {
				if ( i + 1 < value.length() && value.charAt(i+1) == '\\' ) {
					buffer.append('\\');
					i++;
				} else {
					elem.add(buffer.toString());
					buffer.setLength(0);
				}
			} else {
				buffer.append(ch);
			}
		}
		elem.add(buffer.toString());
		return elem.toArray(new String[elem.size()]);
	}

	/**
	 * Order-insensitive: sizes must match and each element of tags1 must appear in tags2.
	 */
	public static boolean tagsEquals(List<String> tags1, List<String> tags2) {
		if ( tags1.size() != tags2.size() ) {
			return false;
		}
		for ( String tg : tags1 ) {
			if ( ! tags2.contains(tg) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This class represents a item of the AA text.
	 *
	 */
	public class AA {

		private File file = null;
		private String name = "";
		private List<String> tags = new ArrayList<String>();
		/**
		 * Caches filled by getImage() and getAA(); flush() clears both and disposes the SWT image.
		 */
		private Image image = null;
		private String aa = null;

		private AA(File file, String name) throws IOException {
			super();
			this.file = file;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) throws IOException {
			assert name != null;
			if ( name.equals(this.name) ) {
				logger.finer("setName(" + name + "): 名前は変更されていません");
				return;
			}
			this.name = name;
			logger.finer("setName(" + name + "): 名前が変更されました");

			// make new file
			String base = IO.safename(name, true);
			File dst = new File(AADB.this.dir, base + AA_EXT);
			// createNewFile fails if the name is taken; the fallback pads the base to three
			// characters, the minimum prefix File.createTempFile accepts, and gets a unique name.
			if ( ! dst.createNewFile() ) {
				while ( base.length() < 3 ) base += "_";
				dst = File.createTempFile(base, AA_EXT, AADB.this.dir);
			}

			// file rename
			if ( file.isFile() ) {
				IO.rename(file, dst);
				logger.finer("AAファイル名変更: " + file.getName() + " -> " + dst.getName());
			}
			this.file = dst;
			setModified(true);
		}

		public List<String> getTags() {
			return tags;
		}

		public void setTags(List<String> tags) {
			assert tags != null;
			if ( AADB.tagsEquals(this.tags, tags) ) {
				return;
			}
			this.tags = tags;
			AADB.this.setModified(true);
		}

		public String getAA() throws IOException {
			// A missing file returns a placeholder message that is not cached, so later calls try
			// the file again.
			if ( aa == null ) {
				Reader in = null;
				try {
					in = new FileReader(file);
					StringWriter sw = new StringWriter();
					IO.copy(in, sw);
					logger.finest("AAを読み込みました: " + file.getName());
					aa = sw.toString();
				} catch ( FileNotFoundException ex ) {
					// return default string
					return "(AAファイルが削除されています: " + file.getName() + ")";
				} finally {
					IO.close(in);
				}
			}
			return aa;
		}

		public void setAA(String aa) throws IOException {
			assert aa != null;
			// Compared with the cache, so while nothing is cached (never read, or after flush) the
			// file is always rewritten.
			if ( aa.equals(this.aa) ) {
				logger.finer("AAは変更されていません: " + file.getName());
				return;
			}
			Writer out = null;
			try {
				out = new FileWriter(file);
				out.write(aa);
			} finally {
				IO.close(out);
			}
			this.aa = aa;
			logger.finer("AAを保存しました: " + file.getName());
		}

		public Image getImage() throws IOException {
			if ( image == null ) {
				// For a missing file this draws the placeholder text; the SWT Image holds a native
				// resource that flush() releases.
				byte[] bin = AWT.getAAThumbnail(getAA());
				image = new Image(Display.getDefault(), new ByteArrayInputStream(bin));
			}
			return image;
		}

		public void flush() {
			this.aa = null;
			if ( this.image != null ) {
				this.image.dispose();
				this.image = null;
			}
		}

		@Override
		public String toString() {
			return getName();
		}

		private void delete() {
			try {
				// A failed deletion is only logged; the caches are released either way.
				IO.delete(file);
			} catch ( IOException ex ) {
				logger.warning("AAファイルの削除に失敗しました: " + file);
			}
			this.flush();
		}

	}



	/**
	 * This class represents a tag of AA.
	 *
	 */
	public static final class Tag {

		private final String name;
		private final String canonicalName;
		/**
		 * Created together on the first addChild: the list keeps insertion order, the map gives
		 * lookup by segment name.
		 */
		private List<Tag> child = null;
		private Map<String,Tag> childMap = null;

		/**
		 * Create a instance.
		 * @param name 
		 */
		Tag(String name, String canonicalName) {
			this.name = name;
			this.canonicalName = canonicalName;
		}

		/**
		 * Get the name.
		 * @return 
		 */
		public String getName() {
			return name;
		}

		/**
		 * Get the canonical name.
		 * @return 
		 */
		public String getCanonicalName() {
			return canonicalName;
		}

		/**
		 * Get the children.
		 * @return 
		 */
		public List<Tag> getChild() {
			if ( child == null ) return Collections.emptyList();
			return child;
		}

		/**
		 * Get the children by name.
		 * @param name
		 * @return
		 */
		public Tag getChild(String name) {
			return childMap != null ? childMap.get(name) : null;
		}

		/**
		 * Add child.
		 * @param c 
		 */
		void addChild(Tag c) {
			if ( child == null ) {
				child = new ArrayList<Tag>();
				childMap = new HashMap<String,Tag>();
			}
			child.add(c);
			childMap.put(c.getName(), c);
		}

		@Override
		public String toString() {
			return name;
		}
	}

}
