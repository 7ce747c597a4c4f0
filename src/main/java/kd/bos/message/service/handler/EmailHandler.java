/*
 * Builds a JavaMail session from an EmailParameter's SMTP settings and sends one HTML message to
 * all its receivers. send lets every failure propagate; sendTestEmail wraps it and turns an
 * exception into a result map with the stack trace and a hint picked by the kind of failure. Host,
 * port, addresses and domain are trimmed, and blank optional values are left out so JavaMail's own
 * defaults apply.
 */
package kd.bos.message.service.handler;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.sun.mail.util.MailConnectException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.pa.message.EmailParameter;
import kd.bos.message.utils.MessageUtils;

/**
 * Sends emails over SMTP with the settings of an email channel.
 */
public class EmailHandler {

    /**
     * Connection and read timeout, in milliseconds.
     */
    private static final String TIMEOUT = "10000";

    private static final String PROTOCOL_SSL = "ssl";

    private static final String PROTOCOL_TLS = "tls";

    private static final String UTF8 = "UTF-8";

    private EmailHandler() {
    }

    /**
     * Sends one HTML email to all receivers of the parameter's email info, as TO.
     */
    public static void send(EmailParameter p) throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        // Properties is a Hashtable, so a null host makes put throw NullPointerException before
        // anything is sent.
        props.put("mail.smtp.host", trim(p.getSmtpHost()));
        if (!isBlank(p.getSmtpPort())) {
            // Without a port JavaMail picks its own default.
            props.put("mail.smtp.port", trim(p.getSmtpPort()));
        }
        // "smtp", blank or an unknown value is plain SMTP.
        String protocol = trim(p.getSmtpProtocol());
        // Matching ignores case, so "SSL" also works; ssl opens an SSL connection from the start,
        // while tls upgrades a plain connection with STARTTLS.
        if (PROTOCOL_SSL.equalsIgnoreCase(protocol)) {
            props.put("mail.smtp.ssl.enable", "true");
        } else if (PROTOCOL_TLS.equalsIgnoreCase(protocol)) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        if (!isBlank(p.getDomain())) {
            // mail.smtp.localhost sets the name sent in EHLO; left unset, JavaMail derives it from
            // the local host.
            props.put("mail.smtp.localhost", trim(p.getDomain()));
        }
        // Both timeouts are 10 seconds, so a server that never answers fails the send instead of
        // blocking the caller.
        props.put("mail.smtp.connectiontimeout", TIMEOUT);
        props.put("mail.smtp.timeout", TIMEOUT);

        Authenticator authenticator = null;
        if (p.isAuth()) {
            props.put("mail.smtp.auth", "true");
            // Credentials go into final locals for the anonymous Authenticator; JavaMail asks for
            // them only because mail.smtp.auth is true.
            final String username = p.getUsername();
            final String password = p.getPassword();
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };
        }
        // A fresh session, so that no settings are shared with other channels.
        Session session = Session.getInstance(props, authenticator);

        EmailInfo info = p.getInfo();
        MimeMessage message = new MimeMessage(session);
        // A display name is encoded in UTF-8 so non-ASCII sender names survive in the header; a
        // malformed sender address throws AddressException.
        if (isBlank(p.getFromUsername())) {
            message.setFrom(new InternetAddress(trim(p.getFromAccount())));
        } else {
            message.setFrom(new InternetAddress(trim(p.getFromAccount()), p.getFromUsername(), UTF8));
        }
        List<Address> to = new ArrayList<>();
        if (info.getReceiver() != null) {
            for (String receiver : info.getReceiver()) {
                if (!isBlank(receiver)) {
                    to.add(new InternetAddress(trim(receiver)));
                }
            }
        }
        message.setRecipients(Message.RecipientType.TO, to.toArray(new Address[0]));
        message.setSubject(info.getTitle(), UTF8);
        // A null body is sent as empty HTML; the charset in the content type makes the body UTF-8.
        message.setContent(info.getContent() == null ? "" : info.getContent(), "text/html;charset=UTF-8");
        message.setSentDate(new Date());
        // Transport.send connects with the session settings, sends and closes; failures reach the
        // caller as MessagingException.
        Transport.send(message);
    }

    /**
     * Sends a test email. The answer holds "result" (Boolean); on failure also
     * "exceptionStacktrace" and "suggestTips".
     */
    public static Map<String, Object> sendTestEmail(EmailParameter parameter) {
        Map<String, Object> result = new HashMap<>();
        try {
            send(parameter);
            result.put("result", Boolean.TRUE);
        } catch (Exception e) {
            result.put("result", Boolean.FALSE);
            result.put("exceptionStacktrace", MessageUtils.getExceptionStacktrace(e));
            result.put("suggestTips", getSuggestTips(e));
        }
        return result;
    }

    /**
     * Returns what to check for the kind of failure.
     */
    private static String getSuggestTips(Exception e) {
        // The order decides the tip: connection problems first, then authentication, then refused
        // recipients, and a generic tip with the exception text last.
        if (hasCause(e, ConnectException.class, UnknownHostException.class, SocketTimeoutException.class,
                MailConnectException.class)) {
            return ResManager.loadKDString("无法连接邮件服务器，请检查SMTP服务器地址、端口、协议是否正确，以及网络是否通畅。",
                    "EmailHandler_0", "bos-message-formplugin");
        }
        if (hasCause(e, AuthenticationFailedException.class)) {
            return ResManager.loadKDString("邮件服务器身份验证失败，请检查用户名和密码（或授权码）是否正确，以及邮件服务器是否已开启SMTP身份验证。",
                    "EmailHandler_1", "bos-message-formplugin");
        }
        if (isReceiverRefused(e)) {
            return ResManager.loadKDString("接收邮箱地址无效或被邮件服务器拒收，请检查接收邮箱地址是否正确。",
                    "EmailHandler_2", "bos-message-formplugin");
        }
        // Falls back to the class name so the tip never reads "null".
        String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        return String.format(ResManager.loadKDString("邮件发送失败，请检查邮件渠道的配置是否正确。异常信息：%s",
                "EmailHandler_3", "bos-message-formplugin"), message);
    }

    /**
     * Whether the cause chain holds an exception of one of the given types.
     */
    private static boolean hasCause(Throwable e, Class<?>... types) {
        // Walks getCause until null, so an UnknownHostException wrapped in a MessagingException
        // still counts as a connection failure.
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (Class<?> type : types) {
                if (type.isInstance(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the server refused a recipient (the send names invalid addresses).
     */
    private static boolean isReceiverRefused(Exception e) {
        // Only a top-level SendFailedException is checked; one naming no invalid addresses is not
        // counted as refused.
        Address[] invalid = e instanceof SendFailedException ? ((SendFailedException) e).getInvalidAddresses() : null;
        return invalid != null && invalid.length > 0;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
