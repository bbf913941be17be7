/*
 * Holds one email's settings and text: server host and port, whether SMTP login is required,
 * account name and password, sender, recipient, subject and body. getProperties maps host, port
 * and the login flag onto the JavaMail keys; the other fields are read through getters when the
 * message is sent.
 */
package com.galravio.mail;

import java.util.Properties;

/**
 * 邮件信息：服务器、账户、收发地址、主题和正文
 */
public class MailBean {
	private String mailServerHost;
	/**
	 * A string, because Properties holds it as text; it is used unless setMailServerPort is
	 * called.
	 */
	private String mailServerPort = "25";
	private boolean validate = false;
	private String userName;
	private String userPwd;
	private String fromAddress;
	private String toAddress;
	private String mailTheme;
	private String mailContent;

	/**
	 * SMTP properties from host, port and validate; a new object on every call.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		// The host must be set first: Properties is a Hashtable, which rejects a null value with
		// NullPointerException.
		p.put("mail.smtp.host", mailServerHost);
		p.put("mail.smtp.port", mailServerPort);
		// Stored as the text "true" or "false"; it is "false" unless setValidate(true) was called.
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getMailTheme() {
		return mailTheme;
	}

	public void setMailTheme(String mailTheme) {
		this.mailTheme = mailTheme;
	}

	public String getMailContent() {
		return mailContent;
	}

	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}
}
