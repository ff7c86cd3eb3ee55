package org.belrito.iris.datamodel;

import java.io.Serializable;

/**
 * An entry of a list that PreferenceUtil stores as JSON under a user key. No field of it is read
 * or written anywhere, so it declares none.
 */
public class DataModel implements Serializable {
}
