/*
 * Config section that lists web links together with a display type and an on/off switch for the
 * whole group. Each Link carries its own enabled flag, target and optional call-settings data.
 */
package com.belrito.android.umslibrary.model;

import java.util.List;

/**
 * The config's web links. A type of "direct" puts each link straight into the menu; any other
 * type lists them on a support links page.
 */
public class LinkBean {

    private String type;
    private boolean enabled;
    private List<Link> links;

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * A null-safe count: a config without a links array gives 0 instead of throwing.
     */
    public int getLinkSize() {
        return links == null ? 0 : links.size();
    }

    /**
     * One web link. A call-settings link carries the services and parameters sent to its page.
     */
    public static class Link {

        private String url;
        private String target;
        /**
         * Each link has its own enabled flag, separate from the group-wide enabled in LinkBean.
         */
        private boolean enabled;
        /**
         * encode is only carried here; nothing in this class encodes the url.
         */
        private boolean encode;
        private String ref;
        private List<ServiceSettings> services;
        private List<CallSettingParameter> parameters;

        public String getUrl() {
            return url;
        }

        /**
         * The only setter, so the url can be replaced after decoding while every other link field
         * keeps its value from the config.
         */
        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isEncode() {
            return encode;
        }

        public String getRef() {
            return ref;
        }

        public List<ServiceSettings> getServices() {
            return services;
        }

        public List<CallSettingParameter> getParameters() {
            return parameters;
        }
    }
}
