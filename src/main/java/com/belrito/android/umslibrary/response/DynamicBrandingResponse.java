/*
 * Read-only nested types mirror the reply. The top level holds three URLs and one Branding, which
 * groups colour and text overrides in lists plus a single Image. Unlike the other replies in this
 * package, it does not extend UMSResponse, so it has no status and no isErrorResponse. Any part
 * may be null when the reply leaves it out, including branding itself.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * Branding served for the user's deployment: the service URLs and the colours, texts, logo and
 * input options that override the app's own.
 */
public class DynamicBrandingResponse {

    private String wdmUrl;
    private String xsiEndpointUrl;
    private String xsiActionsPath;
    private Branding branding;

    public String getWdmUrl() {
        return wdmUrl;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public Branding getBranding() {
        return branding;
    }

    /**
     * The lists are returned as held, so a missing list comes back null, not empty, and callers
     * must check before iterating.
     */
    public static class Branding {

        private List<Color> colors;
        private List<Text> text;
        private Image images;
        /**
         * Boxed so that absent and false stay distinct. When this is null, the getter below
         * returns the argument, so passing true gives true. Once the reply sets false, false is
         * returned whatever the argument.
         */
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public List<Text> getText() {
            return text;
        }

        public Image getImages() {
            return images;
        }

        /**
         * The branded setting, or the app's own when the branding sets none.
         */
        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    /**
     * A colour resource name and the hex value that replaces it.
     */
    public static class Color {

        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    /**
     * A string resource name, a language, and the text that replaces it in that language.
     */
    public static class Text {

        private String name;
        private String language;
        /**
         * The replacement text. Several Text entries can share a name while differing in language,
         * so lookups must match on both.
         */
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    /**
     * Where the branded logos are.
     */
    public static class Image {

        private String src;

        public String getSrc() {
            return src;
        }
    }
}
