/*
 * Gson deserializer that builds either a MessageBean or a Message from one server message object,
 * chosen only by the requested type. Both paths read fields through three helpers that turn a
 * missing or JSON-null field into null, 0 or false, so a partial object still yields an instance.
 * Only the MessageBean path reads "id", "time" and "updated"; only the Message path reads
 * "customType".
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Message;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a message of the messaging server (windowId, type, customType, from, to, body, msgStatus,
 * isSender, id, time, updated) as a Message or as a MessageBean, whichever is asked for.
 */
public class MessageTypeAdapter implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Throws if the element is not a JSON object, for example an array or a bare string.
        JsonObject o = json.getAsJsonObject();
        // An exact type match: MessageBean gets the bean, and any other requested type gets a
        // Message.
        if (typeOfT == MessageBean.class) {
            // The "from" value is passed twice, as from and as sender; toName, subject and thread
            // are passed as null.
            return new MessageBean(text(o, "id"), text(o, "windowId"), text(o, "type"), null,
                    text(o, "from"), text(o, "to"), text(o, "body"), text(o, "from"),
                    (int) number(o, "msgStatus"), flag(o, "isSender"), null, null,
                    number(o, "time"), number(o, "updated"));
        }
        // Only the fields set below are filled; "id", "time" and "updated" are not read for a
        // Message.
        Message message = new Message();
        message.setWindowId(text(o, "windowId"));
        message.setType(text(o, "type"));
        message.setCustomType(text(o, "customType"));
        message.setFrom(text(o, "from"));
        message.setTo(text(o, "to"));
        message.setBody(text(o, "body"));
        // The long is narrowed to int, so {"msgStatus":3} gives 3 and a missing field gives 0.
        message.setMsgStatus((int) number(o, "msgStatus"));
        message.setIsSender(flag(o, "isSender"));
        return message;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /**
     * A missing or null field reads as 0, so a message without "time" gets a createdTs of 0.
     */
    private static long number(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : 0;
    }

    private static boolean flag(JsonObject o, String name) {
        // True only when the field exists, is not null and reads as true; anything else is false.
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }
}
