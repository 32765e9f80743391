package com.selteria.etl.util;

import com.selteria.etl.config.GxXmlMailConfig;
import com.selteria.etl.config.IxConfig;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Document;

/**
 * Sends notifications by email, optionally with file attachments.
 */
public class GxEmailNotifier extends GxAbstractNotifier
{
    public static final String DOM_CONFIG = "dom_config";

    public static final String SMTP_HOST = "smtp_host";
    public static final String FROM = "from";

    protected String m_SmtpHost;
    protected String m_FromAddr;
    protected String m_ConfigFile;

    /**
     * Attachment size cap and head-or-tail choice passed to GxUtils.getFilePart. They default to
     * 102400 and 1, which are also the parseInt fallbacks.
     */
    protected int m_MaxFileLength;
    protected int m_HeadOrTail;

    public GxEmailNotifier() throws Throwable
    {
    }

    public void initialize(IxConfig config, String prefix) throws Throwable
    {
        super.initialize(config, prefix);

        m_SmtpHost = config.get(prefix + "." + SMTP_HOST, "localhost");
        m_FromAddr = config.get(prefix + "." + FROM, "notifier@etl.example");

        m_MaxFileLength = GxUtils.parseInt(
            config.get(prefix + ".max_length", "102400"),
            102400);

        m_HeadOrTail = GxUtils.parseInt(
            config.get(prefix + ".head_or_tail", "1"),
            1);

        // A DOM document under dom_config takes precedence over config_file, which defaults to
        // mail.xml.
        Document doc =  (Document)config.getObject(prefix + "." + DOM_CONFIG);

        if (doc != null)
        {
            m_MailConfig = new GxXmlMailConfig(doc);
        }
        else
        {
            m_ConfigFile = config.get(prefix + ".config_file", "mail.xml");
            m_MailConfig = new GxXmlMailConfig(m_ConfigFile);
        }
    }

    /**
     * Recipients and fileList are semicolon-separated. With no recipients, nothing is built or
     * sent.
     */
    protected synchronized void send(String recipients, String subject, String message, String fileList, boolean waitFor) throws Throwable
    {
        String[] recipientArr = GxUtils.decomposeWithSeparator(recipients, ";");

        if (recipientArr.length == 0)
        {
            return;
        }

        // prepare the message
        Properties props = new Properties();
        props.put("mail.smtp.host", m_SmtpHost);

        // A session of its own for each message, so each notifier's SMTP host is the one used.
        Session session = Session.getInstance(props, null);
        Message msg = new MimeMessage(session);

        // set recipients
        InternetAddress[] to = new InternetAddress[recipientArr.length];

        for (int i = 0; i < recipientArr.length; i++)
        {
            to[i] = new InternetAddress(recipientArr[i]);
        }

        msg.addRecipients(Message.RecipientType.TO, to);

        // set from address
        msg.setFrom(new InternetAddress(m_FromAddr));

        // set subject
        msg.setSubject(subject);

        String[] attachmentArr = GxUtils.decomposeWithSeparator(fileList, ";");

        if (attachmentArr == null || attachmentArr.length == 0)
        {
            msg.setContent(message, "text/plain");
        }
        else
        {
            String messageText = message;

            // all kinds of attachments
            MimeMultipart mp = new MimeMultipart();

            for (int i = 0; i < attachmentArr.length; i++)
            {
                String fileName = "";

                try
                {
                    fileName = attachmentArr[i];

                    // check if the file accessible
                    File file = new File(fileName);

                    // An unreadable file jumps to the catch, which appends an error line to the
                    // body instead of failing the whole message.
                    if (!file.canRead())
                    {
                        throw new Exception(); // cause an exception;
                    }
                    else
                    {
                        // attach the file to the message


                        // get the trimmed file
                        fileName = GxUtils.getFilePart(fileName, m_HeadOrTail,m_MaxFileLength);

                        // substitute the file to attach
                        file = new File(fileName);

                        // create a body part for the attachment
                        MimeBodyPart filePart = new MimeBodyPart();

                        // wrap the file as a DataHandler
                        FileDataSource fds = new FileDataSource(file);
                        // The attached file is the one returned by getFilePart, cut down to
                        // m_MaxFileLength, and its name is the one shown.
                        DataHandler dh = new DataHandler(fds);

                        // attach the file to the message in the multipart
                        filePart.setFileName(file.getName());
                        filePart.setDisposition(MimeBodyPart.ATTACHMENT);
                        filePart.setDescription("Attached file: " + file.getName());
                        filePart.setDataHandler(dh);

                        mp.addBodyPart(filePart);
                    }
                }
                catch (Throwable t)
                {
                    // an error occured, respond by a message in the body
                    messageText = messageText + "\n" + GxUtils.format("Error attaching file <%s>", fileName);
                }
            }

            // create a body part for the main text
            MimeBodyPart text = new MimeBodyPart();

            // attach the main text in the multipart
            text.setDisposition(MimeBodyPart.INLINE);

            // set the main text
            text.setContent(messageText, "text/plain");
            // The text part goes last, after the attachments, and carries any attachment error
            // lines.
            mp.addBodyPart(text);

            // add multipart attachments to a new message
            msg.setContent(mp);
        }

        // With waitFor, sending happens on this thread and errors propagate. Otherwise a new
        // thread sends, and its failures are only printed there. The running counter goes up
        // here, before any sender thread starts, so a waiting shutdown sees it.
        updateRunningNow(1);

        if (waitFor)
        {
            perform(msg);
        }
        else
        {
            // start a thread of execution
            synchronized(this)
            {
                Thread thread = new Thread(new Sender(msg));
                thread.start();
            }
        }
    }

    /**
     * send raises the running counter; it comes down here on success and on failure alike, so it
     * returns to its prior value.
     */
    protected void perform(Message message)
    {
        try
        {
            Transport.send(message);

            updateRunningNow(-1);
        }
        catch (Throwable t)
        {
            updateRunningNow(-1);

            t.printStackTrace();
            throw new GxEncapsulatedException(t);
        }
    }

    protected class Sender implements Runnable
    {
        protected Message m_Message;

        /**
         * Constructor takes the message to send.
         */
        public Sender(Message message)
        {
            m_Message = message;
        }


        /**
         * Sends the message in a separate thread.
         */
        public void run()
        {
            perform(m_Message);
        }
    }
}
