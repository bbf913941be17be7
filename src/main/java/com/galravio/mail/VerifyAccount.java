/*
 * Gives JavaMail the user name and password fixed at construction each time a session asks for
 * authentication.
 */
package com.galravio.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 邮箱身份认证
 */
public class VerifyAccount extends Authenticator {
	private final String userName;
	private final String userPwd;

	public VerifyAccount(String userName, String userPwd) {
		this.userName = userName;
		this.userPwd = userPwd;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, userPwd);
	}
}
