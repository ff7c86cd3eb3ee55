/*
 * Copies the storage XML event by event into an XmlSerializer, rewriting the one contact whose id
 * equals targetSipUri. That contact's display_name text and home_phone text are replaced, and
 * either one that is missing is appended before the contact closes. Every timestamp attribute gets
 * the current time plus device info, and the last one is kept for the upload. At end of document
 * the result is uploaded, and this thread waits on the manager's storageMonitor until
 * StorageUploadCallback sets answered. It then reports 200 or 300 to the listener.
 */
package org.belrito.iris.contacts;

import java.io.StringReader;
import java.io.StringWriter;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.TimeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import com.belrito.android.logging.Logger;

class ContactXmlFilterHandler extends DefaultHandler2 {

    final ContactStorageParseTask parseTask;
    final XmlSerializer serializer;
    final String targetSipUri;
    final StringWriter writer;
    public String lastTimestamp;
    /**
     * success and answered are written by StorageUploadCallback; answered is read and written only
     * under storageMonitor, and success is read after that wait.
     */
    boolean success = false;
    boolean answered = false;
    /**
     * Set just before the final listener call, so an exception thrown by that call does not
     * produce a second report.
     */
    boolean reported = false;
    /**
     * These flags scope the replacement to the target contact, and the *Written flags keep each
     * replaced value to a single text write.
     */
    boolean inTargetContact = false;
    boolean inDisplayName = false;
    boolean inHomePhone = false;
    boolean displayNameWritten = false;
    boolean homePhoneWritten = false;
    String communicationType = null;

    ContactXmlFilterHandler(final ContactStorageParseTask parseTask, final XmlSerializer serializer, final String targetSipUri, final StringWriter writer) {
        this.parseTask = parseTask;
        this.serializer = serializer;
        this.targetSipUri = targetSipUri;
        this.writer = writer;
    }

    /**
     * Returning an empty source makes any entity reference the parser resolves through this method
     * expand to no text.
     */
    @Override
    public InputSource resolveEntity(final String name, final String publicId, final String baseURI, final String systemId) {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        try {
            serializer.startDocument("UTF-8", true);
        } catch (final Exception ex) {
            Logger.e("ContactsManager", ex.getMessage(), ex);
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String elementName, final Attributes attributes) {
        try {
            // Write ElementName
            serializer.startTag("", elementName);

            // Determine if contact is Target Contact
            if ("contact".equalsIgnoreCase(elementName)) {
                // The id must match exactly, while the element name itself is compared ignoring
                // case.
                final String id = attributes.getValue("id");
                if (targetSipUri.equals(id)) {
                    inTargetContact = true;
                }
            }
            // Only a lower-case display_name opens replacement here, although endElement matches
            // the closing tag ignoring case.
            if (inTargetContact && "display_name".equals(elementName)) {
                inDisplayName = true;
                displayNameWritten = false;
            }
            // Write Attributes
            for (int i = 0; i < attributes.getLength(); i++) {
                final String attrName = attributes.getQName(i);
                String attrValue = attributes.getValue(i);

                // Change the Timestamp for eTag
                if ("timestamp".equalsIgnoreCase(attrName)) {
                    // Every timestamp attribute in the document is rewritten, not only the target
                    // contact's; lastTimestamp keeps the last one and is sent with the upload.
                    attrValue = TimeUtils.getCurrentTimestamp() + " " + AppUtils.getDeviceInfo();
                    lastTimestamp = attrValue;
                }

                // Check for communication - home_phone
                if (inTargetContact && "type".equalsIgnoreCase(attrName) && "home_phone".equalsIgnoreCase(attrValue)) {
                    communicationType = "home_phone";
                    inHomePhone = true;
                    homePhoneWritten = false;
                }

                serializer.attribute("", attrName, attrValue);
            }
        } catch (final Exception ex) {
            Logger.e("ContactsManager", ex.getMessage(), ex);
        }
    }

    @Override
    public void characters(final char[] characters, final int start, final int length) {
        try {
            // SAX may split one text node into several calls; only the first chunk is replaced,
            // and later chunks of a replaced value are dropped.
            String value = new String(characters, start, length);

            // If value needs to be changed for this field
            if (inDisplayName) {
                // Example: text "Old Name" delivered as "Old " then "Name" gives one write of the
                // new display name, and the second chunk returns here.
                if (displayNameWritten) {
                    return;
                }
                value = parseTask.contact.getDisplayName();
                displayNameWritten = true;
            }
            // When both flags are set, the home phone overrides the display name.
            if (inHomePhone) {
                if (homePhoneWritten) {
                    return;
                }
                value = parseTask.homePhone;
                homePhoneWritten = true;
            }
            serializer.text(value);
        } catch (final Exception ex) {
            Logger.e("ContactsManager", ex.getMessage(), ex);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String elementName) {
        try {
            // Write Ending tag elements
            if ("contact".equalsIgnoreCase(elementName)) {
                if (inTargetContact) {
                    inTargetContact = false;
                    // If the target contact had no display_name, nothing set displayNameWritten
                    // and a new element is added here as the contact's last child, before its own
                    // end tag at the bottom.
                    if (!inDisplayName && !displayNameWritten) {
                        // Create the entry
                        serializer.startTag("", "display_name");
                        serializer.text(parseTask.contact.getDisplayName());
                        serializer.endTag("", "display_name");
                    }
                    if (!inHomePhone && !homePhoneWritten) {
                        // Create the Entry
                        serializer.startTag("", "communication");
                        serializer.attribute("", "type", "home_phone");
                        serializer.text(parseTask.homePhone);
                        serializer.endTag("", "communication");
                    }
                }
            } else if (inTargetContact && "display_name".equalsIgnoreCase(elementName)) {
                // Covers an empty element: characters was never called, so the replacement text is
                // written before the end tag.
                if (!displayNameWritten) {
                    serializer.text(parseTask.contact.getDisplayName());
                    displayNameWritten = true;
                }
                inDisplayName = false;
            } else if (inTargetContact && "communication".equalsIgnoreCase(elementName)) {
                // The text is added only if the element was a home_phone communication that had no
                // text, so the replacement value is written once.
                if (!homePhoneWritten && "home_phone".equalsIgnoreCase(communicationType)) {
                    serializer.text(parseTask.homePhone);
                    homePhoneWritten = true;
                }
                inHomePhone = false;
                communicationType = null;
            } else if ("contacts".equals(elementName)) {
                // Append local contact to end of file
                if (parseTask.contactXml != null) {
                    // The flush moves all buffered serializer output into writer before the raw
                    // contactXml, so the appended XML lands inside contacts before its end tag.
                    serializer.flush();
                    writer.write(parseTask.contactXml);
                }
            }
            serializer.endTag("", elementName);
        } catch (final Exception ex) {
            Logger.e("ContactsManager", ex.getMessage(), ex);
        }
    }

    @Override
    public void endDocument() {
        try {
            // Finish the update
            serializer.endDocument();
            serializer.flush();

            // The same string is the upload body and, after a successful upload, the callback's
            // new local copy.
            final String sb = writer.toString();

            final CallLogDatabase cdb = ((IrisApp) parseTask.manager.context.getApplicationContext()).getDatabase();

            // Upload the Contact to Storage
            HttpManager.getInstance().setContactStorage(lastTimestamp, sb, new StorageUploadCallback(this, cdb, sb));

            // Block
            synchronized (parseTask.manager.storageMonitor) {
                // Waits until StorageUploadCallback has answered, also when it did so before this.
                while (!answered) {
                    // The loop also covers a callback that finished before this thread waited,
                    // since answered is checked first, and it covers spurious wakeups; wait
                    // releases the monitor so the callback can enter.
                    parseTask.manager.storageMonitor.wait();
                }
            }
            if (!success) {
                parseTask.manager.handler.post(new ShowStorageErrorToastTask(this));
            }
            // reported is set before the listener is called, so an exception thrown there does not
            // make the catch below report again.
            reported = true;
            parseTask.listener.onRequestCompleted(success ? 200 : 300);
        } catch (final Exception ex) {
            Logger.e("ContactsManager", ex.getMessage(), ex);
            // A failure before the final report, such as an interrupted wait, still gives the
            // listener exactly one 300.
            if (!reported) {
                parseTask.listener.onRequestCompleted(300);
            }
        }
    }
}
