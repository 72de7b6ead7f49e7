package org.dorvarix.jive2ch.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvarix.jive2ch.worker.AbortException;
import org.w3c.dom.Node;

/**
 * 入出力に関する各種ユーティリティ操作を提供するクラスです。
 */
public final class IO {

	/** ログ出力用クラス **/
	private static final Logger logger = Logger.getLogger(IO.class.getName());
	
	/** UTF-8 文字セット **/
	public static final Charset UTF8 = Charset.forName("UTF-8");

	/** SJIS 文字セット **/
	public static final Charset SJIS = Charset.forName("MS932");
	
	/**
	 * このオブジェクトは外部から新規に作成することは出来ません。
	 */
	private IO() {}

	/**
	 * I/O オブジェクトを close します。もし例外が発生した場合はログに記録します。
	 * @param obj 対象のオブジェクト (<code>null</code> 可)
	 */
	public static final void close(Closeable obj){
		// Failures are only logged, so this can sit in a finally block without hiding an exception
		// that is already propagating. A null argument does nothing.
		try {
			if( obj != null ){
				obj.close();
			}
		} catch (IOException ex) {
			logger.log(Level.WARNING, "クローズに失敗しました: " + obj, ex);
		}
	}

	/**
	 * I/O オブジェクトを close します。もし例外が発生した場合はログに記録します。
	 * @param obj 対象のオブジェクト (<code>null</code> 可)
	 */
	public static final void close(ZipFile obj){
		// Same contract as the Closeable overload, for ZipFile arguments.
		try {
			if( obj != null ){
				obj.close();
			}
		} catch (IOException ex) {
			logger.log(Level.WARNING, "クローズに失敗しました: " + obj, ex);
		}
	}
	
	/**
	 * 指定されたファイルを削除します。指定されたパスが存在しない場合は何もしません。
	 * @param file 削除対象のファイル
	 * @throws IOException
	 */
	public static void delete(File file) throws IOException {
		assert !file.exists() || file.isFile():
			file + " はファイルではありません";
		// A path that does not exist is not an error. A false result from File.delete becomes an
		// IOException so callers cannot overlook it.
		if( file.exists() ){
			if( ! file.delete() ){
				throw new IOException("ファイルの削除に失敗しました: " + file);
			}
			assert !file.isFile();
			logger.finer("ファイルが削除されました: " + file);
		}
	}

	/**
	 * ディレクトリを再帰で作成します。
	 * @param dir 作成先のディレクトリ
	 * @throws IOException
	 */
	public static void mkdir(File dir) throws IOException {

		// 既にディレクトリが存在する場合は復帰
		if( dir.isDirectory() ){
			return;
		}

		// 失敗した場合は例外をスローする
		if( ! dir.mkdirs() ){
			// mkdirs only reports false, so this checks for a plain file of that name to give a
			// clearer message.
			if( dir.isFile() ){ // 既にファイルが存在する
				throw new IOException("ディレクトリの作成に失敗しました: " + dir + " は既にファイルとして存在します");
			} else {
				throw new IOException("ディレクトリの作成に失敗しました: " + dir);
			}
		}

		assert dir.isDirectory();

	}

	/**
	 * 指定したディレクトリを再帰的に削除します。指定されたパスが存在しない場合は何もしません。
	 * @param dir 削除対象のディレクトリ
	 * @throws IOException
	 */
	public static void rmdir(File dir) throws IOException {
		assert !dir.exists() || dir.isDirectory():
			dir + " はファイルではありません";
		assert dir.getParentFile() != null;
		if( dir.exists() ){
			// The canonical path becomes the root that every entry must stay under, so a symbolic
			// link resolving elsewhere stops the deletion instead of being followed.
			rmdir(dir.getCanonicalFile(), dir);
			logger.finer("ディレクトリを削除しました: " + dir);
		} else {
			logger.finer("削除対象のディレクトリは存在しません: " + dir);
		}
	}

	/**
	 * 指定したディレクトリを再帰的に削除します。
	 * @param root ルートディレクトリ (超えるとエラーとする)
	 * @param dir 対象のディレクトリ
	 * @throws IOException
	 */
	private static void rmdir(File root, File dir) throws IOException {
		assert root.getCanonicalPath().equals(root.getAbsolutePath());
		for( File f : dir.listFiles() ){
			// Entries are canonicalized too and must lie in the root folder itself, not in one
			// whose name begins with the root's. Throwing here leaves the entries already deleted
			// removed.
			if( ! f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ){
				throw new IOException("ファイル " + f + " は " + root + " の下ではありません");
			} else if( f.isDirectory() ){
				rmdir(root, f);
			} else if( f.isFile() ){
				delete(f);
			}
		}
		// The directory must be empty by now. An entry that is neither a file nor a directory
		// stays behind and makes this fail.
		if( ! dir.delete() ){
			throw new IOException("ディレクトリ " + dir + " を削除できません");
		}
		assert !dir.exists();
		logger.finer("ディレクトリが削除されました: " + dir);
	}

	/**
	 * ファイルの名前を変更します。もし新しい名前のファイルが既に存在した場合もファイルを上書きする形で名前変更を試みます。
	 * @param src 元のファイル
	 * @param dst 移動後のファイル
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public static void rename(File src, File dst) throws IOException {
		
		assert src.isFile():
			"ファイル " +  src.getName() + " は存在しないかファイルではありません";
		assert !dst.exists() || dst.isFile():
			dst.getName() + " はディレクトリです";
		
		// 一回目のリネーム (移動先にファイルが存在しない場合はリネーム成功)
		if( src.renameTo(dst) ){
			logger.finer("ファイルをリネームしました: " + src.getName() + " -> " + dst.getName());
			assert !src.isFile();
			return;
		}
		// File.renameTo can return false when dst already exists, so the second attempt first
		// moves dst aside.
		logger.finer("リネームに失敗しました (一回目): " + src.getName() + " -> " + dst.getName());
		
		// マスターファイルが存在する場合は一旦バックアップ
		if( dst.exists() ){
			
			// 移動先ファイルを一時ファイルとしてリネーム
			File temp = IO.mktemp(dst);
			// mktemp reserves a unique name by creating an empty file. It is removed so that dst
			// can be renamed onto that name.
			IO.delete(temp);
			if( dst.renameTo(temp) ){ // マスターを一時ファイルにリネーム
				logger.finer("マスターを一時ファイルをリネームしました: " + dst.getName() + " -> " + temp.getName());
				if( src.renameTo(dst) ){ // もう一回リネーム
					logger.finer("ファイルをリネームしました: " + src.getName() + " -> " + dst.getName());
					// The old content is deleted only after src is in place.
					IO.delete(temp);
					assert !src.isFile();
					return;
				} else { // リネーム失敗の場合は一時ファイルを元に戻す
					logger.finer("一時ファイルをマスターに戻しました: " + temp.getName() + " -> " + dst.getName());
					// Moves the old content back so dst keeps it, then falls through to the
					// exception.
					temp.renameTo(dst);
				}
			}
			
		}

		// ここまでの全ての処理で失敗した場合は例外を返す
		logger.warning("リネームに失敗しました: " + src.getName() + " -> " + dst.getName());
		throw new IOException(src.getAbsolutePath() + " -> " + dst.getName());

	}
	
	/**
	 * 指定したファイルのバックアップファイルとなる一時ファイルを作成します。
	 * @param file 対象となるファイル
	 * @return 新しい一時ファイル (作成済み)
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public static File mktemp(File file) throws IOException {
		
		// 第２引数にはファイル拡張子 (".~" のような文字列になる場合もあるため)
		logger.finest("mktemp(" + file + ")");
		String name = file.getName(); // 対象のファイル名
		String ext = "";
		int sep = name.lastIndexOf('.');
		if( sep >= 0 ){
			// The suffix keeps its dot. With no dot it stays "", which createTempFile uses as an
			// empty suffix rather than ".tmp".
			ext = name.substring(sep);
			name = name.substring(0, sep);
		}
		// File.createTempFile rejects a prefix under three characters, so it is padded: "a.txt"
		// gives "a__" and ".txt", and ".cfg" gives "___" and ".cfg".
		while( name.length() < 3 ){
			name += "_";
		}
		
		// 対象のディレクトリはデスティネーションと同じ場所とする (a bare name is in the current one)
		File dir = file.getAbsoluteFile().getParentFile();
		// The temporary file is created beside the target, so renames between them stay in one
		// directory.
		IO.mkdir(dir);
		File temp = File.createTempFile(name, ext, dir);
		logger.finest("テンポラリファイル作成: " + temp);
		return temp;
		
	}
	
	/**
	 * ファイルのコピーを行います。
	 * @param src コピー元ファイル
	 * @param dst コピー先ファイル
	 * @return コピーしたバイト数
	 * @throws IOException 入出力エラー
	 */
	public static long copy(File src, File dst) throws IOException {
		return copy(src.toURI().toURL(), dst);
	}

	/**
	 * ファイルダウンロードを行います。
	 * @param url コピー元 URL
	 * @param file 書き込み先ファイル
	 * @return ダウンロードしたバイト数
	 * @throws IOException 入出力エラー
	 */
	public static long copy(URL url, File file) throws IOException {
		
		// コンテンツのダウンロードと保存
		long length = 0L;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = url.openStream();
			out = new RollbackOutputStream(file);
			length = IO.copy(in, out);
		} finally {
			// Input is closed before output, and each close only logs its failure.
			IO.close(in);
			IO.close(out);
		}
		
		return length;

	}

	/**
	 * ストリームのコピーを行います。入力のストリームはクローズされません。
	 * @param in コピー元ストリーム (クローズされない)
	 * @param out コピー先ストリーム
	 * @return コピーしたバイト数
	 * @throws IOException 入出力エラー
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		long length = 0;
		// Reads until read returns -1. The total is a long, so copies beyond 2 GiB are counted.
		// out is neither flushed nor closed.
		byte[] buffer = new byte[1024];
		for(;;){
			int len = in.read(buffer);
			if( len < 0 ){
				break;
			}
			out.write(buffer, 0, len);
			length += len;
		}
		return length;
	}
	
	/**
	 * ROLLBACK を伴うストリームのコピーを行います。入力のストリームは自動的にクローズされません。
	 * 例外が発生した場合は出力ストリームが ROLLBACK されます。
	 * @param in コピー元ストリーム (クローズされない)
	 * @param out コピー先ストリーム
	 * @return コピーしたバイト数
	 * @throws IOException 入出力エラー
	 */
	public static long safeCopy(InputStream in, RollbackOutputStream out) throws IOException {
		long length = 0;
		// The flag tells the finally block whether copy threw. Rollback runs only then, and the
		// exception still propagates. out stays open.
		boolean success = false;
		try {
			length = IO.copy(in, out);
			success = true;
		} finally {
			if( ! success ){
				out.rollback();
			}
		}
		return length;
	}

	/**
	 * ストリームのコピーを行います。読み込み側のストリームはクローズされません。
	 * @param in コピー元ストリーム (クローズされない)
	 * @param out コピー先ストリーム
	 * @return コピーした文字数
	 * @throws IOException 入出力エラー
	 */
	public static long copy(Reader in, Writer out) throws IOException {
		long length = 0;
		char[] buffer = new char[1024];
		for(;;){
			int len = in.read(buffer);
			if( len < 0 ){
				break;
			}
			out.write(buffer, 0, len);
			length += len;
		}
		return length;
	}
	
	/**
	 * ファイルを圧縮します。これは gzip 圧縮を行います。
	 * @param src 元のファイル
	 * @param dst いきさきのファイル
	 * @throws IOException 入出力エラー
	 */
	public static void compress(File src, File dst) throws IOException {
		InputStream is = null;
		RollbackOutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new RollbackOutputStream(dst);
			GZIPOutputStream out = new GZIPOutputStream(os);
			IO.copy(is, out);
			// finish writes the gzip trailer before the file stream is closed.
			out.finish();
			os.close();
			// Clearing os marks success, so the finally block neither rolls back nor closes it a
			// second time.
			os = null;
		} finally {
			if( os != null ){
				os.rollback();
			}
			IO.close(is);
			IO.close(os);
		}
	}

	/**
	 * ファイルを伸長します。これは gzip 伸長を行います。
	 * @param src 元のファイル
	 * @param dst いきさきのファイル
	 * @throws IOException 入出力エラー
	 */
	public static void decompress(File src, File dst) throws IOException {
		InputStream is = null;
		RollbackOutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new RollbackOutputStream(dst);
			GZIPInputStream in = new GZIPInputStream(is);
			IO.copy(in, os);
			os.close();
			// Same success marker as in compress.
			os = null;
		} finally {
			if( os != null ){
				os.rollback();
			}
			IO.close(is);
			IO.close(os);
		}
	}

	/**
	 * リーダーより読み取り可能な全ての文字列を読み取ります。リーダーはクローズされます。
	 * @param in 読み取りもとのリーダー
	 * @return 読み取ったテキスト
	 * @throws IOException 入出力エラー
	 */
	public static String readFully(Reader in) throws IOException {
		try {
			// The reader is closed even when reading fails.
			StringWriter out = new StringWriter();
			copy(in, out);
			return out.toString();
		} finally {
			IO.close(in);
		}
	}

	/**
	 * ZIP 形式の圧縮ストリームを解凍します。入力のストリームはクローズされますが
	 * 解凍の途中で例外が発生した場合の補償処理は行われず、部分的にファイルが出力される可能性があります。
	 * @param in ZIP 圧縮形式のストリーム
	 * @param dir 解凍先のディレクトリ
	 * @throws IOException 入出力エラー
	 */
	public static void expand(InputStream in, File dir) throws IOException {
		
		// ディレクトリチェック
		dir = dir.getCanonicalFile(); // 展開先ディレクトリ

		// 対象ファイルをディレクトリに展開
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(in);
			for(;;){
				ZipEntry entry = zin.getNextEntry();
				if( entry == null ){
					break;
				}
				
				// 名前チェック
				File file = null; // 展開するファイル
				try {
					// normalize folds "." and "a/.." segments. A name that is not a valid URI,
					// such as one containing a space, is skipped like an unsafe one.
					String name = new URI(entry.getName()).normalize().toString();
					// Leading slashes are stripped so an absolute entry name resolves under dir.
					while( name.startsWith("/") || name.startsWith("\\") ){
						name = name.substring(1);
					}
					file = new File(dir, name).getCanonicalFile();
					// Path.startsWith compares whole name elements. Entries leaving dir, such as
					// "../x", are skipped rather than aborting the archive.
					if( ! file.toPath().startsWith(dir.toPath()) ){
						throw new URISyntaxException(name, "実ファイルが展開先ディレクトリより上位を参照しています: " + dir);
					}
				} catch (URISyntaxException ex) {
					logger.fine("不正なパス形式が含まれています: " + entry.getName());
					continue;
				}
	
				if( entry.isDirectory() ){
					IO.mkdir(file);
				} else {
					OutputStream out = null;
					try {
						// The folders of an entry come without entries of their own in many archives.
						IO.mkdir(file.getParentFile());
						out = new FileOutputStream(file);
						// Copies only up to the end of the current entry, and zin stays open for
						// the next one.
						IO.copy(zin, out);
					} finally {
						IO.close(out);
					}
				}
	
			}
		} finally {
			// Closing zin also closes in.
			IO.close(zin);
		}

	}
	
	/**
	 * 指定された XML ノードをストリームに出力します。
	 * @param out 出力ストリーム
	 * @param xml XML ノード
	 * @throws IOException 入出力エラー
	 */
	public static final void write(OutputStream out, Node xml) throws IOException {
		try {
			Source src = new DOMSource(xml);
			Result rs = new StreamResult(out);
			TransformerFactory f = TransformerFactory.newInstance();
			Transformer t = f.newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(src, rs);
		} catch (TransformerException ex) {
			logger.log(Level.SEVERE, "XML の出力に失敗しました", ex);
			// Logged as SEVERE, then rethrown as an IOException carrying ex.toString().
			throw new IOException(ex.toString());
		}
	}

	/**
	 * スレッドキャンセルを監視します。
	 * @throws AbortException キャンセルが発生した場合
	 */
	public static void checkCancel() throws AbortException {
		// Thread.interrupted clears the flag, so one interruption raises AbortException only once.
		if( Thread.interrupted() ){
			logger.finer("処理のキャンセルを検出しました");
			throw new AbortException();
		}
	}
	
	/**
	 * 安全なファイル名に変換します。ファイル名の中に日本語など多バイト文字を含むことが出来ません。
	 * @param str 変換前の名前
	 * @return 変換後の名前
	 * @see #safename(String, boolean)
	 */
	public static String safename(String str){
		return safename(str, false);
	}

	/**
	 * 安全なファイル名に変換します。何らかの特殊文字がファイル名に含まれている場合
	 * アンダースコアと文字コードの 16 進数 4 桁で置換されます。
	 * @param str 変換前の名前
	 * @param jp true の場合は日本語文字を置換しません
	 * @return 変換後の名前
	 */
	public static String safename(String str, boolean jp){
		final StringBuilder buffer = new StringBuilder();
		// The limit is checked before each character, so the result can reach 260: 255 characters
		// plus a five-character escape.
		for( int i = 0 ; i < str.length() && buffer.length() < 256 ; i++ ){
			char ch = str.charAt(i);
			if( ch == '_' ){
				// Doubling literal underscores keeps them apart from escapes. For example, "a_b"
				// becomes "a__b", a space becomes "_0020", and with jp false "あ" becomes "_3042".
				buffer.append("__");
			} else if( Character.isDefined(ch) && isSafeCharacter(ch, jp) ){
				buffer.append(ch);
			} else {
				buffer.append('_').append(String.format("%04X", (int)ch));
			}
		}
		return buffer.toString();
	}
	
	/**
	 * 安全なファイル名に出来るかチェックします。
	 * @param ch 対象文字
	 * @param jp 多バイト文字を許可する場合 true
	 * @return 安全な文字の場合 true
	 */
	private static boolean isSafeCharacter(char ch, boolean jp){

		// ファイル名として不適切な文字
		if( ch == File.separatorChar || ch == File.pathSeparatorChar ){
			return false;
		}
		
		// ASCII 文字、一部記号文字
		if( ch <= 0xff ){
			// Every character up to 0xFF outside this list is escaped, Latin-1 letters included.
			return
				( ch >= '0' && ch <= '9' )
				|| ( ch >= 'a' && ch <= 'z' )
				|| ( ch >= 'A' && ch <= 'Z' )
				|| ch == '.' || ch == '-' || ch == '_' || ch == '$' || ch == '!' || ch == '=' || ch == '(' || ch == ')'
				;
		} 
		
		// 多バイト文字は日本環境の場合のみ
		if( ! jp ){
			// Above 0xFF only jp decides, and with jp true every defined character passes.
			return false;
		}
		
		// 不正を示す文字ではない場合は適合
		return true;
		
	}

	/**
	 * 引数で指定された例外をラップし、もし IOException 型なら直接 throw し、RuntimeException 型ならそのまま throw し、
	 * それ以外の場合は IOException 型でラップした例外をスローします。
	 * <pre>
	 * try {
	 * 	: ( 省略 )
	 * } catch( Exception ex ){
	 * 	IO.wrapThrow(ex);
	 * } finally {
	 * 	: ( 省略 )
	 * }
	 * </pre>
	 * このメソッドは処理の途中で復帰することはありません。
	 * @param ex ラップ対象の例外
	 * @throws IOException IOException における例外
	 */
	public static IOException wrapThrow(Exception ex) throws IOException {
		// Never returns. The IOException return type lets callers write "throw IO.wrapThrow(ex);"
		// so the compiler sees the path end. Other checked exceptions become the cause.
		if( ex instanceof IOException ){
			throw (IOException)ex;
		} else if( ex instanceof RuntimeException ){
			throw (RuntimeException)ex;
		} else {
			IOException e = new IOException();
			e.initCause(ex);
			throw e;
		}
	}

	/**
	 * 指定したファイルの拡張子を変更します。現在のファイル名に拡張子が含まれている場合は
	 * 一旦拡張子を削除してから文字列を付加します。
	 * @param file 対象のファイル
	 * @param ext 新しい拡張子
	 * @return 新しいファイル (実ファイルは変更されない)
	 */
	public static File changeExtension(File file, String ext) {
		String fileName = file.getName();
		String base = fileName;
		// ext must carry its own dot: "a.txt" with ".gz" gives "a.gz", and "README" gives
		// "README.gz". Only the File object changes.
		int sep = fileName.lastIndexOf('.');
		if( sep >= 0 ){
			base = fileName.substring(0, sep);
		}
		return new File(file.getParentFile(), base + ext);
	}

}
