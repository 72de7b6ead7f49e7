package org.dorvarix.jive2ch;

import java.io.Serializable;

/**
 * 書き込み内容 (名前、メール、本文) を表す Bean です。書き込み仮保存のため XMLEncoder で保存できます。
 */
public class Kakiko implements Serializable {

	/** serial version uid */
	private static final long serialVersionUID = 1L;

	/** 名前 */
	private String name = "";

	/** メール */
	private String mail = "";

	/** 本文 */
	private String content = "";

	/**
	 * XMLDecoder のための空の書き込みを構築します。
	 */
	public Kakiko() {
	}

	/**
	 * @param name 名前
	 * @param mail メール
	 * @param content 本文
	 */
	public Kakiko(String name, String mail, String content) {
		this.name = name;
		this.mail = mail;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
