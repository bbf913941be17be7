/*
 * Turns a MailBean into a JavaMail message and sends it over SMTP, either as plain text or as a
 * single-part HTML multipart. Both send methods follow the same path. They take the bean's
 * Properties and switch on STARTTLS. They build an authenticator only when the bean asks for
 * validation. Then they open a fresh Session, fill in from, to, subject and date, and call
 * Transport.send. Each method reports success as a boolean instead of throwing. The constructor
 * also installs StrictMode thread and VM policies, so creating a sender changes policy for the
 * calling thread and the process.
 */
package com.galravio.mail;

import android.os.Build;
import android.os.StrictMode;

import com.galravio.utils.LogSwitch;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {
	/**
	 * Simple class name, used as the log tag for send failures.
	 */
	private final String TAG = this.getClass().getSimpleName();

	public MailSender() {
		// StrictMode exists only from API 9 on, hence the version check. The VM policy is
		// process-wide, and a leaked SQLite object is then logged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().build());
		}
	}

	/**
	 * 以文本格式发送邮件
	 * 
	 * @param mailBean
	 *            :待发送的邮件的信息
	 */
	public boolean sendTextMail(MailBean mailBean) {
		boolean result = false;
		// 判断是否需要身份认证
		Properties pro = mailBean.getProperties();
		// Written into the Properties object the bean returns, so the bean's settings carry
		// STARTTLS after this call.
		pro.put("mail.smtp.starttls.enable", "true");
		// Stays null when the bean does not require validation, and the Session is then created
		// without an authenticator.
		VerifyAccount authenticator = null;
		if (mailBean.isValidate()) {
			// 如果需要身份认证
			authenticator = new VerifyAccount(mailBean.getUserName(),
					mailBean.getUserPwd());
		}

		// A session of its own, built from this bean's properties and authenticator.
		Session sendMailSession = Session.getInstance(pro, authenticator);
		// AddressException extends MessagingException, so a malformed from or to address also ends
		// in the catch and a false result.
		try {
			
			Message mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(mailBean.getFromAddress());
			mailMessage.setFrom(from);
			Address to = new InternetAddress(mailBean.getToAddress());
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			mailMessage.setSubject(mailBean.getMailTheme());
			mailMessage.setSentDate(new Date());
			mailMessage.setText(mailBean.getMailContent());
			// Transport.send connects, transmits and closes in one call, blocking the caller until
			// the server accepts or rejects the message.
			Transport.send(mailMessage);
			// Set only after send returns, so true means the SMTP exchange finished without an
			// exception.
			result = true;
		} catch (MessagingException e) {
			LogSwitch.e(TAG, "sendTextMail", "MessagingException", e);
		}
		// Exceptions other than MessagingException are not caught and propagate to the caller.
		return result;
	}

	/**
	 * 以HTML格式发送邮件
	 * 
	 * @param mailBean
	 *            :待发送的邮件信息
	 */
	public boolean sendHtmlMail(MailBean mailBean) {
		boolean result = false;
		// 判断是否需要身份认证
		Properties properties = mailBean.getProperties();
		// Same STARTTLS setup as the text path, so both formats negotiate the connection
		// identically.
		properties.put("mail.smtp.starttls.enable", "true");

		VerifyAccount authenticator = null;
		// 如果需要身份认证，则创建一个密码验证器
		if (mailBean.isValidate()) {
			authenticator = new VerifyAccount(mailBean.getUserName(),
					mailBean.getUserPwd());
		}

		Session sendMailSession = Session.getInstance(properties, authenticator);
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			Address from = new InternetAddress(mailBean.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.setFrom(from);
			// 创建邮件的接收者地址，并设置到邮件消息中
			Address to = new InternetAddress(mailBean.getToAddress());
			// Message.RecipientType.TO属性表示接收者的类型为TO
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.setSubject(mailBean.getMailTheme());
			// 设置邮件消息发送的时间
			mailMessage.setSentDate(new Date());
			// MimeMultipart类是一个容器类，包含MimeBodyPart类型的对象
			Multipart mainPart = new MimeMultipart();
			// 创建一个包含HTML内容的MimeBodyPart
			BodyPart html = new MimeBodyPart();
			// 设置HTML内容
			html.setContent(mailBean.getMailContent(), "text/html; charset=utf-8");
			// The multipart holds only this one HTML part, with its charset given explicitly as
			// UTF-8.
			mainPart.addBodyPart(html);
			// 将MimeMultipart对象设置为邮件内容
			mailMessage.setContent(mainPart);
			// 发送邮件
			Transport.send(mailMessage);
			result = true;
		} catch (MessagingException e) {
			LogSwitch.e(TAG, "sendHtmlMail", "MessagingException", e);
		}
		return result;
	}

}
