/*
 * Builds plain-text diagnostic reports and mails them over SMTP on a background thread. The
 * reports cover the device, the network, upload statistics and the queue of UploadFiles rows. send
 * mails failures with exception and file details, while sendReport and sendManualReport mail the
 * queue summary. All three join getBaseInformation with getOfflineFileInformation and pass the
 * text to sendTO. CommonSingleton.isProduction selects both the PRODUCTION or STAGING subject
 * prefix and the recipient.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.activeandroid.query.Select;
import com.jaredrummler.android.device.DeviceName;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import restmodule.models.Session;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class SendEmail {
    public static final String TAG = "SendEmail";
    /** JVM properties naming the SMTP server mails go to; unset, the mail provider's host and port. */
    public static final String SMTP_HOST_PROPERTY = "zalrotia.smtp.host";
    public static final String SMTP_PORT_PROPERTY = "zalrotia.smtp.port";
    /** JVM properties holding the SMTP account mails are sent with; the app itself carries none. */
    public static final String SMTP_USER_PROPERTY = "zalrotia.smtp.user";
    public static final String SMTP_PASSWORD_PROPERTY = "zalrotia.smtp.password";

    /**
     * Severity of a report; its name is written into the report's first line, and SUCCESS makes
     * send skip the mail.
     */
    public enum Result {
        SUCCESS, FAILURE, CRITICAL
    }

    /**
     * Mails a report only for FAILURE or CRITICAL, with the file block left out when file is null;
     * the exception, if any, is printed in every case, SUCCESS included.
     */
    public static synchronized void send(Context ctx, Result result, String action, UploadFiles file, Exception ex) {
        if (result != Result.SUCCESS) {
            String basicInfo = getBaseInformation(ctx, result, action, ex);
            String fileInfo = getOfflineFileInformation(file);

            sendTO(ctx, result,
                    (CommonSingleton.getInstance().isProduction() ? "PRODUCTION" : "STAGING") + " Zalrotia Android Pro - Upload Error",
                    basicInfo + fileInfo, null);
        }
        if (ex != null) ex.printStackTrace();
    }

    /**
     * Returns the report head: a subject-like first line, a device block, the upload statistics
     * and, when ex is given, an exception block. A session email that is null or empty counts as
     * no user. Example: FAILURE, action "upload" and a stored email give "Zalrotia Debug - FAILURE
     * - " then the email and " - upload"; with no email, "no user auth" follows FAILURE directly.
     */
    public static synchronized String getBaseInformation(Context ctx, Result result, String action, Exception ex) {
        String email = null;
        Session session = SessionPrefs.getSession(ctx);
        if (session != null) {
            email = session.getEmail();
            if (email != null && email.isEmpty()) {
                email = null;
            }
        }

        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Stays false unless a network is active or connecting, so the type of a null NetworkInfo
        // is never read.
        boolean isMobile = false;
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if (isConnected) {
            isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String mobileOperator = manager.getNetworkOperatorName();

        email = (email == null ? "no user auth" : " - " + email);
        action = (action == null ? "" : " - " + action);
        String subject = "Zalrotia Debug - " + result.toString() + email + action;

        StringBuilder emailBuilder = new StringBuilder();

        emailBuilder.append(subject).append("\n\n\n")
                .append("\tDEVICE INFORMATION").append("\n\n")
                .append("Device ID: ").append(CommonUtils.getDeviceAppUUID(ctx)).append("\n")
                .append("Device: ").append(DeviceName.getDeviceName()).append("\n")
                .append("App version: ").append(CommonUtils.getAppName(ctx)).append(" ").append(CommonUtils.getAppInfo(ctx).versionName).append("\n")
                .append("WiFi: ").append(wifiManager.isWifiEnabled() ? "ON" : "OFF").append("\n")
                .append("Mobile: ").append(isMobile ? "ON" : "OFF").append("\n")
                .append("Is only WIFI: ").append(CommonSingleton.getInstance().getAppSetting().isWifiSync() ? "ON" : "OFF").append("\n")
                .append("Mobile operator: ").append(mobileOperator == null ? "none" : mobileOperator).append("\n")
                .append("\n\n\n");

        String statisticReport = OfflineUploadStatistic.buildStatisticReport();

        emailBuilder.append("\tUPLOAD STATISTIC\n\n").append(statisticReport).append("\n\n\n");


        if (ex != null) {
            emailBuilder.append("\tEXCEPTION INFORMATION").append("\n\n");
            // The message follows "Message:" on the same line, and the stack trace is appended
            // right after it.
            emailBuilder.append("Message:").append(ex.getMessage());
            // For a Retrofit error the server's response body is added after the stack trace; a
            // missing response or a body that is not a TypedByteArray lands in the catch, which
            // appends only the stack trace.
            if (ex instanceof RetrofitError) {
                try {
                    RetrofitError retrofitError = (RetrofitError) ex;
                    TypedByteArray body = (TypedByteArray) retrofitError.getResponse().getBody();
                    String errorMessage = new String(body.getBytes());
                    emailBuilder.append(Log.getStackTraceString(ex)).append("\n\n\n");
                    emailBuilder.append("\tSERVER RESPONSE ").append("\n\n");
                    emailBuilder.append(errorMessage).append("\n\n\n");
                } catch (Exception e) {
                    emailBuilder.append(Log.getStackTraceString(ex)).append("\n\n\n");
                }
            } else {
                emailBuilder.append(Log.getStackTraceString(ex)).append("\n\n\n");
            }
        }

        return emailBuilder.toString();
    }

    /**
     * Returns an optional block for one file, then the queue summary: counts of all, video and
     * photo rows from three queries, then the toString of queued rows in query order.
     */
    public static synchronized String getOfflineFileInformation(UploadFiles file) {
        StringBuilder offlineFileInfo = new StringBuilder();

        if (file != null) {
            offlineFileInfo.append("\tFILE INFORMATION").append("\n\n")
                    .append(file.toString()).append("\n\n\n");
        }

        offlineFileInfo.append("\tUPLOAD QUEUE").append("\n");

        List<UploadFiles> fileList = new Select().from(UploadFiles.class).execute();
        List<UploadFiles> videoFileList = new Select().from(UploadFiles.class).where("type = ?", UploadFiles.TYPE_VIDEO).execute();
        List<UploadFiles> photoFileList = new Select().from(UploadFiles.class).where("type = ?", UploadFiles.TYPE_PHOTO).execute();

        offlineFileInfo.append("Total file:")
                .append(fileList.size()).append("\n")
                .append("Video file:")
                .append(videoFileList.size()).append("\n")
                .append("Photo file:")
                .append(photoFileList.size()).append("\n\n");

        // count is checked after its post-increment, so the loop ends after the 19th row, when
        // count becomes 20; a queue of 5 rows lists all 5.
        int count = 1;
        for (UploadFiles uploadFile : fileList) {
            offlineFileInfo.append("\t\t\t").append("File:").append(count++).append("\n")
                    .append(uploadFile.toString()).append("\n");
            if (count == 20) break;
        }

        return offlineFileInfo.toString();
    }

    /**
     * Deletes every row with STATUS_UPLOAD_SUCCESS, then mails the summary only if rows remain; an
     * empty queue, or one holding only successful uploads, sends nothing.
     */
    public static void sendReport(Context ctx) {
        List<UploadFiles> fileList = new Select().from(UploadFiles.class).execute();
        if (!fileList.isEmpty()) {
            for (UploadFiles file : fileList) {
                if (file.getStatus() == UploadFiles.STATUS_UPLOAD_SUCCESS) {
                    file.delete();
                }
            }

            // Queried again because the deletions do not change the list already held.
            fileList = new Select().from(UploadFiles.class).execute();
            if (!fileList.isEmpty()) {
                String info = getBaseInformation(ctx, Result.SUCCESS, "File information", null) +
                        getOfflineFileInformation(null);

                String environment = CommonSingleton.getInstance().isProduction() ? "PRODUCTION" : "STAGING";
                sendTO(ctx, Result.SUCCESS, environment + " Zalrotia Android Pro - Upload daily report", info, null);
            }
        }
    }

    /**
     * Same mail as sendReport, but sent every time, with no deletion and even for an empty queue.
     */
    public static void sendManualReport(Context ctx) {
        String info = getBaseInformation(ctx, Result.SUCCESS, "File information", null) +
                getOfflineFileInformation(null);

        String environment = CommonSingleton.getInstance().isProduction() ? "PRODUCTION" : "STAGING";
        sendTO(ctx, Result.SUCCESS, environment + " Zalrotia Android Pro - Upload daily report", info, null);
    }


    /**
     * Sends from a new thread, so the call returns at once and failures are only logged. With an
     * existing attachFile the message holds only a file-name line and the file, and content is
     * left out. Otherwise the body is content, or a fixed success text when content is null.
     */
    public static synchronized void sendTO(final Context ctx, Result result, final String subject, final String content, final File attachFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The recipient is chosen at send time, and the sender address is set to the same
                // value.
                String to = "staging-alerts@mailer.example";
                if (CommonSingleton.getInstance().isProduction())
                    to = "sync-errors@mailer.example";

                // Sender's email ID needs to be mentioned
                String from = to;
                // Host and port fall back to these defaults when their system properties are
                // unset; port 587 is used with STARTTLS.
                String host = System.getProperty(SMTP_HOST_PROPERTY, "smtp.gmail.com");
                // Get system properties
                Properties properties = System.getProperties();
                // These settings are written into the process-wide system Properties object
                // itself, so they remain set after the thread ends.
                properties.setProperty("mail.transport.protocol", "smtp");
                properties.setProperty("mail.smtp.starttls.enable", "true");
                properties.setProperty("mail.smtp.host", host);
                properties.setProperty("mail.smtp.port", System.getProperty(SMTP_PORT_PROPERTY, "587"));
                properties.setProperty("mail.smtp.auth", "true");
                Authenticator auth = new SMTPAuthenticator();
                // Get the default Session object.
                javax.mail.Session session = javax.mail.Session.getDefaultInstance(properties, auth);
                try {
                    session.getTransport();
                    // Create a default MimeMessage object.
                    MimeMessage message = new MimeMessage(session);
                    // Set From: header field of the header.
                    message.setFrom(new InternetAddress(from));
                    // Set To: header field of the header.
                    message.addRecipient(Message.RecipientType.TO,
                            new InternetAddress(to));
                    // Set Subject: header field
                    message.setSubject(subject);
                    // Now set the actual message
                    String currContent = content == null ? "no information, operation is success" : content;
                    // A null or deleted file falls to the plain-text branch, so the mail still
                    // carries content.
                    if (attachFile != null && attachFile.exists()) {
                        // Create the message part
                        BodyPart messageBodyPart = new MimeBodyPart();
                        // Fill the message
                        messageBodyPart.setText("File name: " + attachFile.getName());
                        // Create a multipar message
                        Multipart multipart = new MimeMultipart();
                        // Set text message part
                        multipart.addBodyPart(messageBodyPart);
                        // Part two is attachment
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(attachFile);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(attachFile.getName());
                        multipart.addBodyPart(messageBodyPart);
                        // Send the complete message parts
                        message.setContent(multipart);
                    } else {
                        message.setText(currContent);
                    }
                    // Connects, authenticates and sends; a connection or authentication failure
                    // surfaces as the MessagingException logged below.
                    Transport.send(message);
                    Log.e(TAG, "SendMail: success");
                } catch (MessagingException mex) {
                    Log.e(TAG, "SendMail: failure, " + mex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Supplies the SMTP credentials from SMTP_USER_PROPERTY and SMTP_PASSWORD_PROPERTY whenever the
     * mail session asks for authentication.
     */
    private static class SMTPAuthenticator extends Authenticator {
        /**
         * An unset property is passed as null.
         */
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            String username = System.getProperty(SMTP_USER_PROPERTY);
            String password = System.getProperty(SMTP_PASSWORD_PROPERTY);
            return new PasswordAuthentication(username, password);
        }
    }

}
