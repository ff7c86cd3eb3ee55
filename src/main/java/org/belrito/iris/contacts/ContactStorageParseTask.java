/*
 * Refreshes the remote contact storage, reads its locally held bytes and streams them through a
 * SAX parser into ContactXmlFilterHandler, which rewrites the target contact and uploads the
 * result. The handler reads this task's fields for the replacement values, the manager and the
 * listener. If an exception escapes setup or parsing, an error toast is posted on the manager's
 * handler and 300 is reported to the listener.
 */
package org.belrito.iris.contacts;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import com.belrito.android.logging.Logger;

class ContactStorageParseTask implements Runnable {

    /**
     * The handler reads these fields: contact supplies the id and display name, homePhone replaces
     * home_phone text, and a non-null contactXml is written raw just before the closing contacts
     * tag.
     */
    final ContactsManager manager;
    final Contact2 contact;
    final String homePhone;
    final String contactXml;
    final HttpErrorListener listener;

    ContactStorageParseTask(final ContactsManager manager, final Contact2 contact, final String homePhone, final String contactXml, final HttpErrorListener listener) {
        this.manager = manager;
        this.contact = contact;
        this.homePhone = homePhone;
        this.contactXml = contactXml;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Force update on ContactStorage
        HttpManager.getInstance().refreshContactStorage();

        // Get Live Contact Storage
        final byte[] readBytes = AppUtils.readContactStorage();
        final InputStreamReader in;
        try {
            // Set up new SAX
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace processing off, the handler gets each raw qualified name as
            // elementName, which is what its "contact", "display_name" and "communication"
            // comparisons check.
            spf.setFeature("http://xml.org/sax/features/namespaces", false);
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

            // Create the Parser
            final SAXParser sp = spf.newSAXParser();
            final String targetSipUri = contact.getSipUri();

            // Creates a new XmlSerializer
            final StringWriter writer = new StringWriter();
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);

            // Creates a new Handler object to handle the parsing calls
            final ContactXmlFilterHandler handler = new ContactXmlFilterHandler(this, serializer, targetSipUri, writer);

            in = new InputStreamReader(new ByteArrayInputStream(readBytes), StandardCharsets.UTF_8);

            // Parse the File
            final InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            sp.parse(source, handler);
        } catch (final Exception ex) {
            // A null read fails in the ByteArrayInputStream constructor and lands here, so the
            // parse message is logged only when there were bytes to parse.
            if (readBytes != null) {
                Logger.d("ContactsManager", "Unable to parse Contact Storage XML : " + "");
            }
            // The toast is posted to the manager's handler rather than shown from this parsing
            // thread.
            manager.handler.post(new ShowStorageErrorToast(this));
            // 300 is the failure code; ContactXmlFilterHandler reports 200 only after a successful
            // upload.
            listener.onRequestCompleted(300);
            Logger.e("ContactsManager", ex.getMessage(), ex);
        }
    }
}
