package org.dorvarix.jive2ch.func;

import java.net.URI;

/**
 * まちBBS に接続するスレッド取得サービスの実装を提供します。
 * 
 */
 class MachiBBSService extends Service {

	/** subject.txt の行パース (ファイル名はカンマまで、タイトルはカンマを含みうる) */
	private static final Service.Parser SUBJECT = new PatternParser("([^,]*),(.*)\\((\\d+)\\).*" , 1, 2, 3);
	
	/** dat ファイルのファイル名をパースする */
	private static final Service.Parser FILENAME = new PatternParser("(\\d+)\\.cgi" , 1);

	/**
	 * 新しいインスタンスを構築します。
	 */
	public MachiBBSService(){
		// Only http URIs on a host under machi.to are accepted.
		addAcceptPattern("http://[^/]*\\.machi\\.to/.*");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Parser getSubjectParser() {
		// SUBJECT reads "fileName,title(count)", and groups 1, 2 and 3 become file name, title and
		// response count.
		return SUBJECT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Parser getFileNameParser() {
		return FILENAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public URI getDataURI(URI uri) {
		// The common data URI names NNN.dat, but the thread files of Machi BBS are NNN.cgi.
		URI data = super.getDataURI(uri);
		if ( data == uri ) return uri;
		return data.resolve(data.getPath().replaceFirst("\\.dat$", ".cgi"));
	}

}
