package kd.bos.message.service.pa.message;

import kd.bos.message.api.EmailInfo;

/**
 * The SMTP settings of an email channel together with the email to send through it.
 * Immutable once built.
 */
public class EmailParameter {

    /**
     * Whether the SMTP server requires authentication.
     */
    private final boolean auth;

    /**
     * SMTP server address.
     */
    private final String smtpHost;

    /**
     * SMTP server port.
     */
    private final String smtpPort;

    /**
     * SMTP protocol: "smtp", "ssl" or "tls".
     */
    private final String smtpProtocol;

    /**
     * User name for SMTP authentication.
     */
    private final String username;

    /**
     * Password for SMTP authentication.
     */
    private final String password;

    /**
     * Sender address.
     */
    private final String fromAccount;

    /**
     * Sender display name.
     */
    private final String fromUsername;

    /**
     * Mail domain, sent as the EHLO name.
     */
    private final String domain;

    /**
     * The email to send.
     */
    private final EmailInfo info;

    public EmailParameter(boolean auth, String smtpHost, String smtpPort, String smtpProtocol, String username,
            String password, String fromAccount, String fromUsername, String domain, EmailInfo info) {
        this.auth = auth;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpProtocol = smtpProtocol;
        this.username = username;
        this.password = password;
        this.fromAccount = fromAccount;
        this.fromUsername = fromUsername;
        this.domain = domain;
        this.info = info;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpProtocol() {
        return smtpProtocol;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getDomain() {
        return domain;
    }

    public EmailInfo getInfo() {
        return info;
    }
}
